/*
 * Draws one full-width tappable row with an exit icon and a red label. Tapping it only sets the
 * caller-owned showLogout flag to true, so any confirmation or actual logout is left to the code
 * that reads that state.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MeScreenLogoutContent(showLogout: MutableState<Boolean>) {
    // The clickable modifier comes before padding, so the whole padded area (18 dp horizontal, 16
    // dp vertical) is the tap target and shows the ripple. Swapping the two would shrink the
    // target to the bare content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showLogout.value = true }
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the text beside it already names the action for
        // accessibility. The tint matches the label colour.
        Icon(Icons.Default.ExitToApp, null, tint = Color(0xFFD64550))
        Spacer(Modifier.width(12.dp))
        Text("退出登录", color = Color(0xFFD64550), fontSize = 15.sp)
    }
}
