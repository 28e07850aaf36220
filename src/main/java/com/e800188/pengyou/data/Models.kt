/*
 * Converts org.json objects into the app's data classes, reading fields only through opt and
 * isNull calls so absent keys yield defaults rather than exceptions. Feed and message parsing hand
 * their nested member object to toMemberLite.
 */
package com.e800188.pengyou.data

import org.json.JSONObject

/**
 * Missing fields become "" or 0, and so does a JSON null city, description or display_name;
 * displayName falls back to username when blank.
 */
fun JSONObject.toMemberLite(): MemberLite {
    // An absent, blank or literal "null" avatar string becomes Kotlin null.
    return MemberLite(
        id = optInt("id"),
        username = optString("username"),
        displayName = (if (isNull("display_name")) "" else optString("display_name")).ifBlank { optString("username") },
        avatar = optString("avatar").takeIf { it.isNotBlank() && it != "null" },
        sex = optString("sex"),
    )
}

/**
 * Uses the same display-name and avatar rules as toMemberLite; age is null only when the key is
 * absent or JSON null, otherwise it is optInt's value.
 */
fun JSONObject.toProfile(): Profile {
    return Profile(
        id = optInt("id"),
        username = optString("username"),
        displayName = (if (isNull("display_name")) "" else optString("display_name")).ifBlank { optString("username") },
        sex = optString("sex"),
        age = if (isNull("age")) null else optInt("age"),
        city = if (isNull("city")) "" else optString("city"),
        country = optString("country"),
        description = if (isNull("description")) "" else optString("description"),
        avatar = optString("avatar").takeIf { it.isNotBlank() && it != "null" },
        online = optBoolean("online"),
        birthDate = optString("birth_date"),
    )
}

/**
 * A missing or non-object author becomes a placeholder member with id 0 and a fixed display name.
 */
fun JSONObject.toFeedItem(): FeedItem {
    return FeedItem(
        id = optInt("id"),
        post = optString("post"),
        createdAt = optString("created_at"),
        author = optJSONObject("author")?.toMemberLite() ?: MemberLite(0, "", "神秘用户", null, ""),
    )
}

/**
 * Uses the same placeholder rule as toFeedItem, applied to the other field.
 */
fun JSONObject.toMessageItem(): MessageItem {
    return MessageItem(
        id = optInt("id"),
        direction = optString("direction"),
        title = optString("title"),
        message = optString("message"),
        createdAt = optString("created_at"),
        unread = optBoolean("unread"),
        other = optJSONObject("other")?.toMemberLite() ?: MemberLite(0, "", "朋友网用户", null, ""),
    )
}
