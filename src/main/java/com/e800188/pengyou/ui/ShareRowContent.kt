/*
 * Draws the tappable prompt row that opens the post composer, with the profile avatar, a muted
 * hint filling the spare width and an edit icon. A tap writes to two MutableState holders owned by
 * the caller. It clears the draft and sets the composer flag, and the caller's UI reacts to those
 * states.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.e800188.pengyou.AppViewModel

class ShareRowContent(
    private val draft: MutableState<String>,
    private val showComposer: MutableState<Boolean>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Because clickable comes before padding, the whole row, including its 14dp padding,
            // is the touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Start a fresh post in the composer
                        draft.value = ""
                        showComposer.value = true
                    }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                val profile = vm.profile
                // With no profile, the avatar source is null and the literal fallback string is
                // used as the name.
                BrandAvatar(profile?.avatar, profile?.displayName ?: "我", size = 40)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the hint all the width left after the avatar, the 12dp spacer
                // and the 20dp icon, which pushes the icon to the right edge.
                Text(
                    text = "分享此刻的想法…",
                    modifier = Modifier.weight(1f),
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null contentDescription marks the icon as decorative, since the row's click
                // already carries the action.
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = brandPink,
                )
            }
        }
    }
}
