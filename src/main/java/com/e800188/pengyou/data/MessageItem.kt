/*
 * One message, with direction, read state and the other member's summary.
 */
package com.e800188.pengyou.data

data class MessageItem(
    val id: Int,
    val direction: String,
    val title: String,
    val message: String,
    val createdAt: String,
    val unread: Boolean,
    val other: MemberLite,
)
