/*
 * Member counts: total, currently online and joined today.
 */
package com.e800188.pengyou.data

data class Stats(
    val totalMembers: Int,
    val onlineMembers: Int,
    val todayJoined: Int,
)
