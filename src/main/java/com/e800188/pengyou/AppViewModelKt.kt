@file:JvmName("AppViewModelKt")

package com.e800188.pengyou

import com.e800188.pengyou.data.FeedItem
import com.e800188.pengyou.data.MessageItem
import com.e800188.pengyou.data.Profile
import com.e800188.pengyou.data.toFeedItem
import com.e800188.pengyou.data.toMessageItem
import com.e800188.pengyou.data.toProfile

import org.json.JSONArray

// Entries that fail to parse are skipped rather than failing the whole list.
internal fun JSONArray?.toFeedItems(): List<FeedItem> {
    // A null array gives an empty list, the same as an empty array.
    if (this == null) return emptyList()
    // Non-object elements are also skipped because getJSONObject throws inside runCatching, so the
    // result can be shorter than length().
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toFeedItem() }.getOrNull() }
}

internal fun JSONArray?.toProfiles(): List<Profile> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toProfile() }.getOrNull() }
}

internal fun JSONArray?.toMessages(): List<MessageItem> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toMessageItem() }.getOrNull() }
}
