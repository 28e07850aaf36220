/*
 * Builds the signed-in main screen: a Scaffold whose bottom bar sets vm.tab and whose body shows
 * the tab for that index, plus shared pieces such as cards, the profile summary line and menu
 * rows. Each list tab reads its list, loading flag and error from AppViewModel, and asks it to
 * load when it enters composition with an empty list. The view model owns all data, while drafts
 * and dialog flags live in remembered local state that is dropped when the tab leaves composition.
 * Posting and sign-out go through the view model, and posting reports its result through
 * vm.showToast.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel
import com.e800188.pengyou.data.MessageItem
import com.e800188.pengyou.data.Profile

/** 主界面：底部四个标签（动态 / 会员 / 私信 / 我的），由 vm.tab 决定。 */
@Composable
fun MainScaffold(vm: AppViewModel) {
    Scaffold(
        containerColor = pageBg,
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                TabItem(vm, 0, "动态", Icons.Default.Home)
                TabItem(vm, 1, "会员", Icons.Default.Face)
                // Only the messages tab passes a badge; an unread count of zero leaves the icon
                // without a number.
                TabItem(vm, 2, "私信", Icons.Default.Email, badge = vm.unreadCount)
                TabItem(vm, 3, "我的", Icons.Default.AccountCircle)
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Any tab value other than 0, 1 or 2 shows the Me tab, so the indexes given to TabItem
            // above must stay in step with these branches.
            when (vm.tab) {
                0 -> FeedTab(vm)
                1 -> MembersTab(vm)
                2 -> MessagesTab(vm)
                else -> MeTab(vm)
            }
        }
    }
}

/**
 * One bottom-bar entry. It is selected when vm.tab equals index, and tapping it writes index to
 * vm.tab, which recomposes the scaffold body. A badge count above zero shows as a number; zero or
 * below shows nothing.
 */
@Composable
private fun RowScope.TabItem(vm: AppViewModel, index: Int, label: String, icon: ImageVector, badge: Int = 0) {
    NavigationBarItem(
        selected = vm.tab == index,
        onClick = { vm.tab = index },
        icon = {
            BadgedBox(badge = { if (badge > 0) Badge { Text("$badge") } }) { Icon(icon, contentDescription = null) }
        },
        label = { Text(label) },
        colors = NavigationBarItemDefaults.colors(selectedIconColor = brandPink, selectedTextColor = brandPink, indicatorColor = Color(0xFFFFE9F0)),
    )
}

/**
 * Full-width, centred error text in the theme's error colour, placed by each list tab above its
 * items.
 */
@Composable
private fun ErrorLine(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(20.dp), textAlign = TextAlign.Center)
}

/**
 * Centred progress row, shown by the list tabs only while their list is empty and still loading.
 */
@Composable
private fun Spinner() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = brandPink) }
}

/** 页面上的白色圆角卡片。 */
@Composable
fun WhiteCard(content: @Composable ColumnScope.() -> Unit) {
    // Every card fills the width with 16dp side margins and 6dp above and below, so callers pass
    // only the content.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content,
    )
}

/** 资料摘要（性别 · 年龄 · 城市…），空的部分略去。 */
@Composable
fun ProfileLine(vararg parts: String?, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    // Drops null and blank parts before joining. For example, ("A", null, "  ", "B") gives "A ·
    // B". When nothing is left, no Text is emitted at all.
    val line = parts.filterNotNull().filter { it.isNotBlank() }
    if (line.isNotEmpty()) Text(line.joinToString(" · "), color = muted, style = style)
}

// --- 动态 ---
@Composable
private fun FeedTab(vm: AppViewModel) {
    // The draft, the dialog flag and the posting flag are remembered only while this tab is
    // composed, so switching tabs discards an unsent draft and closes the dialog.
    val draft = remember { mutableStateOf("") }
    val showComposer = remember { mutableStateOf(false) }
    val posting = remember { mutableStateOf(false) }
    // Runs each time the tab enters composition but fetches only when the feed is empty. Pages
    // already loaded therefore survive tab switches, while an empty feed is fetched again on every
    // return.
    LaunchedEffect(Unit) { if (vm.feed.isEmpty()) vm.loadFeed(true) }
    // Read once into a local, so the item count and the key lookups below use the same list during
    // this pass.
    val feed = vm.feed
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
        item { SectionHeader("动态", "朋友们的新鲜事") }
        // ShareRowContent returns card content that is invoked with this card's ColumnScope. It
        // receives the same draft and showComposer state that drive the dialog below.
        item { WhiteCard { ShareRowContent(draft, showComposer, vm)(this) } }
        // The error line shows above the posts even when earlier items are still listed.
        vm.feedError?.let { item { ErrorLine(it) } }
        if (feed.isEmpty()) {
            // With an empty feed, a spinner shows while loading. Otherwise the empty state shows
            // only when there is no error, so a failed first load shows just the error line.
            item { if (vm.feedLoading) Spinner() else if (vm.feedError == null) EmptyState("还没有动态", "发一条，让朋友们认识你") }
        } else {
            // Rows are addressed by index into feed, with keys taken from each item's id.
            // FeedItemContent draws each row and is given the list and the view model.
            items(feed.size, ItemKeyFunction({ it.id }, feed), ItemContentTypeFunction(NullItemKey, feed)) { FeedItemContent(feed, vm)(this, it) }
            // The load-more footer appears only after at least one post.
            item { LoadMoreFooter(vm)(this) }
        }
    }
    if (showComposer.value) {
        AlertDialog(
            onDismissRequest = { if (!posting.value) showComposer.value = false },
            title = { Text("发布动态") },
            text = {
                OutlinedTextField(
                    draft.value, { if (it.length <= 1000) draft.value = it }, Modifier.fillMaxWidth(),
                    placeholder = { Text("说点什么吧…") }, minLines = 3, shape = RoundedCornerShape(14.dp),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        posting.value = true
                        vm.postWall(draft.value.trim()) { ok, msg ->
                            posting.value = false
                            // On failure the dialog stays open with the draft kept for another
                            // try. In either case the message returned by postWall is shown as a
                            // toast.
                            if (ok) showComposer.value = false
                            vm.showToast(msg)
                        }
                    },
                    enabled = draft.value.isNotBlank() && !posting.value,
                ) { PostButtonLabel(posting)(this) }
            },
            dismissButton = { TextButton(onClick = { showComposer.value = false }) { Text("取消", color = muted) } },
        )
    }
}

// --- 会员 ---
@Composable
private fun MembersTab(vm: AppViewModel) {
    // Loads the first page only when no members are held yet, the same rule the feed tab uses.
    LaunchedEffect(Unit) { if (vm.members.isEmpty()) vm.loadMembers(true) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
        item { SectionHeader("会员", "认识新朋友") }
        item {
            // stats may be null before it loads; each StatCell then shows a dash instead of a
            // number.
            val stats = vm.stats
            WhiteCard {
                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    StatCell("会员总数", stats?.totalMembers)
                    StatCell("在线", stats?.onlineMembers)
                    StatCell("今日加入", stats?.todayJoined)
                }
            }
        }
        // As on the feed, the error shows above any members already listed.
        vm.membersError?.let { item { ErrorLine(it) } }
        if (vm.members.isEmpty()) {
            item { if (vm.membersLoading) Spinner() else if (vm.membersError == null) EmptyState("还没有会员", "稍后再来看看") }
        }
        // Rows are keyed by member id, and tapping a row hands only that id to vm.openMember.
        items(vm.members, key = { it.id }) { member -> MemberRow(member) { vm.openMember(member.id) } }
        // The button depends only on membersHasMore and calls loadMembers with its default
        // argument, unlike the first-page call above.
        if (vm.membersHasMore) {
            item { TextButton(onClick = { vm.loadMembers() }, modifier = Modifier.fillMaxWidth()) { Text("加载更多会员", color = brandPink) } }
        }
    }
}

/**
 * A null value, such as before stats arrive, shows an en dash rather than zero.
 */
@Composable
private fun StatCell(label: String, value: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value?.toString() ?: "–", color = brandPink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The whole row is one click target. ProfileLine skips a missing age or city, and a small coloured
 * dot appears only for members marked online.
 */
@Composable
private fun MemberRow(member: Profile, onClick: () -> Unit) {
    WhiteCard {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandAvatar(member.avatar, member.displayName, size = 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(member.displayName, color = ink, fontWeight = FontWeight.SemiBold)
                ProfileLine(sexLabel(member.sex), member.age?.let { "${it}岁" }, member.city, style = MaterialTheme.typography.bodySmall)
            }
            if (member.online) Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF20C997)))
        }
    }
}

// --- 私信 ---
@Composable
private fun MessagesTab(vm: AppViewModel) {
    // loadMessages takes no argument here. It runs only while the message list is empty.
    LaunchedEffect(Unit) { if (vm.messages.isEmpty()) vm.loadMessages() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
        // The subtitle shows the unread count only when it is positive and passes null otherwise.
        item { SectionHeader("私信", if (vm.unreadCount > 0) "${vm.unreadCount} 条未读" else null) }
        vm.messagesError?.let { item { ErrorLine(it) } }
        if (vm.messages.isEmpty()) {
            item { if (vm.messagesLoading) Spinner() else if (vm.messagesError == null) EmptyState("还没有私信", "去会员页打个招呼吧") }
        }
        // Rows are keyed by message id, and a tap hands the whole message item to vm.openMessage.
        items(vm.messages, key = { it.id }) { message -> MessageRow(message) { vm.openMessage(message) } }
    }
}

/**
 * Unread messages show the name in bold and an extra unread label. The title is cut to a single
 * line.
 */
@Composable
private fun MessageRow(message: MessageItem, onClick: () -> Unit) {
    WhiteCard {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandAvatar(message.other.avatar, message.other.displayName, size = 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(message.other.displayName, color = ink, fontWeight = if (message.unread) FontWeight.Bold else FontWeight.SemiBold)
                Text(message.title, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(prettyTime(message.createdAt), color = muted, style = MaterialTheme.typography.bodySmall)
                if (message.unread) Text("未读", color = brandPink, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// --- 我的 ---
@Composable
private fun MeTab(vm: AppViewModel) {
    // Both dialog flags are local, so leaving the tab closes whichever dialog is open.
    val showAbout = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    // profile may be null before it loads. The header then falls back to placeholder text for the
    // name and passes a null avatar with "我" as the avatar name.
    val profile = vm.profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandAvatar(profile?.avatar, profile?.displayName ?: "我", size = 64)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(profile?.displayName ?: "朋友网用户", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // sexLabel is applied only when sex is present, whereas MemberRow passes
                // member.sex to it directly.
                ProfileLine(profile?.sex?.let(::sexLabel), profile?.age?.let { "${it}岁" }, profile?.city)
            }
        }
        // The menu content receives the showAbout flag that the about dialog below reads.
        WhiteCard { MeScreenMenuContent(vm, showAbout) }
        Spacer(Modifier.height(6.dp))
        WhiteCard { MeScreenLogoutContent(showLogout) }
    }
    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = { showAbout.value = false },
            title = { Text("关于朋友网") },
            text = { Text("朋友网：认识新朋友，分享此刻的生活。") },
            confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text("知道了", color = brandPink) } },
        )
    }
    if (showLogout.value) {
        AlertDialog(
            onDismissRequest = { showLogout.value = false },
            title = { Text("确定退出？") },
            text = { Text("退出后需要重新验证手机号登录。") },
            confirmButton = { TextButton(onClick = { showLogout.value = false; vm.signOut() }) { Text("退出", color = Color(0xFFD64550)) } },
            dismissButton = { TextButton(onClick = { showLogout.value = false }) { Text("取消", color = muted) } },
        )
    }
}

/**
 * Public, so other screens can build menus from it. The whole padded row is the click target.
 */
@Composable
fun MenuRow(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = brandPink)
        Spacer(Modifier.width(12.dp))
        Text(label, color = ink, fontSize = 15.sp)
    }
}
