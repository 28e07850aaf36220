/*
 * Shows the message held in vm.selectedMessage under a back bar that calls vm.goBack(). The other
 * party's avatar, name and time come first, followed by the title and the full body. With no
 * selected message, only the back bar is drawn. This screen loads nothing and changes no state; it
 * only renders what the view model already holds.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel

/** 私信详情：发信人、标题、正文、时间。 */
@Composable
fun MessageDetailScreen(vm: AppViewModel) {
    val message = vm.selectedMessage
    Column(Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState())) {
        BackBar("私信") { vm.goBack() }
        // A null message leaves just the back bar, so the user can still leave the screen.
        if (message == null) return@Column
        Column(Modifier.padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandAvatar(message.other.avatar, message.other.displayName, size = 44)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(message.other.displayName, color = ink, fontWeight = FontWeight.SemiBold)
                    Text(prettyTime(message.createdAt), color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(message.title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // The body is not truncated; the outer verticalScroll lets a long message be read in
            // full.
            Text(message.message, color = ink, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
