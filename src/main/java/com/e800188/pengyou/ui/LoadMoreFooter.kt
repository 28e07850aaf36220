/*
 * Draws the feed list footer. While the view model reports more entries, it shows a full-width
 * button that asks for the next page. Otherwise it shows a centred, muted end-of-list label.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.e800188.pengyou.AppViewModel

class LoadMoreFooter(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            if (vm.feedHasMore) {
                TextButton(
                    onClick = { vm.loadFeed(reset = false) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("…别急，再搜索一点…") }
            } else {
                // The 18dp vertical padding separates the end label from the last card and from
                // the list edge.
                Text(
                    text = "— 已经到底啦 —",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 18.dp),
                    color = Color(0xFFB9B2C1),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
