/*
 * Renders one feed post as a white card with the author's avatar and name, the post time through
 * prettyTime, and the post body. The avatar and the name both call the same onAuthorClick. The
 * caller decides ownership through isSelfAuthor, and only then does a delete button appear.
 * onDelete is passed straight through, so any confirmation or removal happens in the caller.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.e800188.pengyou.data.FeedItem

/** 一条动态：作者（可点）、时间、正文；自己的动态可删除。 */
@Composable
fun FeedCard(item: FeedItem, isSelfAuthor: Boolean, onAuthorClick: () -> Unit, onDelete: () -> Unit) {
    WhiteCard {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandAvatar(item.author.avatar, item.author.displayName, size = 40, modifier = Modifier.clickable(onClick = onAuthorClick))
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the name and time the leftover width, which pushes the optional
                // delete button to the right edge of the row.
                Column(Modifier.weight(1f)) {
                    Text(item.author.displayName, color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onAuthorClick))
                    Text(prettyTime(item.createdAt), color = muted, style = MaterialTheme.typography.bodySmall)
                }
                if (isSelfAuthor) TextButton(onClick = onDelete) { Text("删除", color = muted) }
            }
            Spacer(Modifier.height(10.dp))
            Text(item.post, color = ink, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
