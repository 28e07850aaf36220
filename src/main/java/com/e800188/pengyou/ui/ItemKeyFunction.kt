/*
 * Adapts a per-item key function to an index-based one; an index outside items throws.
 */
package com.e800188.pengyou.ui

import com.e800188.pengyou.data.FeedItem

class ItemKeyFunction(
    val key: (FeedItem) -> Any,
    val items: List<FeedItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
