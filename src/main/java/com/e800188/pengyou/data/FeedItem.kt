/*
 * A feed post with its text, timestamp string and author summary.
 */
package com.e800188.pengyou.data

data class FeedItem(
    val id: Int,
    val post: String,
    val createdAt: String,
    val author: MemberLite,
)
