/*
 * Shows one feed entry in a lazy list by looking up the item at the given index and handing it to
 * FeedCard. Author taps and deletion are routed back to the view model.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.e800188.pengyou.AppViewModel
import com.e800188.pengyou.data.FeedItem

class FeedItemContent(
    val items: List<FeedItem>,
    val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Index must lie within items, or the lookup throws.
            val item = items[index]
            val profile = vm.profile
            // With no profile loaded, the left side is null, so the author counts as self only if
            // the author id is also null.
            val isSelf = profile?.id == item.author.id
            FeedCard(
                item = item,
                isSelfAuthor = isSelf,
                onAuthorClick = {
                    // Own posts switch to tab 3 instead of opening the member page
                    val myId = vm.profile?.id
                    if (myId != null && item.author.id == myId) {
                        vm.tab = 3
                    } else {
                        vm.openMember(item.author.id)
                    }
                },
                onDelete = { vm.deleteWall(item.id) },
            )
        }
    }
}
