/*
 * Adapts a per-item content-type function to an index-based one by looking up items[index] first.
 */
package com.e800188.pengyou.ui

import com.e800188.pengyou.data.FeedItem

class ItemContentTypeFunction(
    val contentType: (FeedItem) -> Any?,
    val items: List<FeedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
