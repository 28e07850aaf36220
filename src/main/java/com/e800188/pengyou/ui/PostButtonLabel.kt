/*
 * Labels the post button, showing the busy text while the shared posting flag is true and the
 * plain label otherwise, both in brand pink.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PostButtonLabel(
    private val posting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text(if (posting.value) "发布中…" else "发布", color = brandPink)
        }
    }
}
