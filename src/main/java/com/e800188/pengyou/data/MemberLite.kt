/*
 * A short member summary; only avatar may be null.
 */
package com.e800188.pengyou.data

data class MemberLite(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatar: String?,
    val sex: String,
)
