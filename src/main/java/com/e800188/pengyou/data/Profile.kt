/*
 * A full member profile; only age and avatar may be null.
 */
package com.e800188.pengyou.data

data class Profile(
    val id: Int,
    val username: String,
    val displayName: String,
    val sex: String,
    val age: Int?,
    val city: String,
    val country: String,
    val description: String,
    val avatar: String?,
    val online: Boolean,
    val birthDate: String,
)
