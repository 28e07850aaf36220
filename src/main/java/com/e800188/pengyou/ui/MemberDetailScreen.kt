/*
 * Shows one member taken from vm.selectedMember, under a back bar, with a box for sending a
 * private message. While there is no member, the screen shows a spinner if
 * vm.selectedMemberLoading is true and a not-found state otherwise. While a member is present and
 * loading continues, a small spinner marks that details are still arriving. Sending calls
 * vm.sendMessage with the member id and reports the outcome through vm.showToast. BackBar, which
 * the message detail screen also uses, returns through vm.goBack().
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel

/** 会员资料：先显示列表里的信息，详情到达后替换；可发私信。 */
@Composable
fun MemberDetailScreen(vm: AppViewModel) {
    val member = vm.selectedMember
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // imePadding keeps the field and button clear of the keyboard, and the scroll lets the whole
    // column be reached while the keyboard is up.
    Column(Modifier.fillMaxSize().background(pageBg).imePadding().verticalScroll(rememberScrollState())) {
        BackBar("会员资料") { vm.goBack() }
        Column(Modifier.padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (member == null) {
                if (vm.selectedMemberLoading) CircularProgressIndicator(color = brandPink)
                else EmptyState("找不到该会员", "TA 可能已经离开朋友网")
                // Returning early from the inner column skips the profile and the message form, so
                // nothing can be sent while no member is known.
                return@Column
            }
            BrandAvatar(member.avatar, member.displayName, size = 84)
            Spacer(Modifier.height(12.dp))
            Text(member.displayName, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // ProfileLine drops blank or null parts, so a member without an age, for example,
            // shows only the remaining parts.
            ProfileLine(sexLabel(member.sex), member.age?.let { "${it}岁" }, member.city, countryLabel(member.country))
            Text(if (member.online) "在线" else "离线", color = if (member.online) Color(0xFF20C997) else muted, style = MaterialTheme.typography.bodySmall)
            // A small inline spinner that appears next to data already on screen while details are
            // still loading.
            if (vm.selectedMemberLoading) CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), color = brandPink, strokeWidth = 2.dp)
            if (member.description.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(member.description, color = ink, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                text.value, { if (it.length <= 1000) text.value = it }, Modifier.fillMaxWidth(),
                label = { Text("私信") }, minLines = 3, shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(14.dp))
            GradientButton("发送私信", onClick = {
                sending.value = true
                vm.sendMessage(member.id, text.value.trim()) { ok, msg ->
                    sending.value = false
                    if (ok) text.value = ""
                    vm.showToast(msg)
                }
            }, enabled = text.value.isNotBlank(), loading = sending.value)
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** 详情页顶部：返回箭头与标题。 */
@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Going back happens only through onBack. The 18dp icon sits inside the IconButton's touch
        // area and has no content description.
        IconButton(onClick = onBack) { AppIcon(AppIcons.ArrowBack, design = LucideDesign, color = ink, modifier = Modifier.size(18.dp)) }
        Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
