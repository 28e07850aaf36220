/*
 * Holds the app's screen state as Compose snapshot state and updates it from network calls. Each
 * public action launches a coroutine in viewModelScope, runs its request on Dispatchers.IO, then
 * writes the result back to these properties so the UI recomposes. The token and cached profile
 * JSON read from Session set the first route and profile. boot or login then fetches the profile
 * and chooses Setup or Main, and only Main loads the feed, members and messages. An unauthorized
 * or expired-token error from boot or loadMessages wipes the session-derived state through
 * clearSession and returns to Login.
 */
package com.e800188.pengyou

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.FeedItem
import com.e800188.pengyou.data.MessageItem
import com.e800188.pengyou.data.Profile
import com.e800188.pengyou.data.Session
import com.e800188.pengyou.data.Stats
import com.e800188.pengyou.data.toFeedItem
import com.e800188.pengyou.data.toMessageItem
import com.e800188.pengyou.data.toProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val session = Session(app)
    // 读取会话中缓存的资料 JSON，解析失败时为 null
    private val cachedProfile: Profile? = session.cachedProfileJson
        ?.let { runCatching { JSONObject(it).toProfile() }.getOrNull() }

    /**
     * A non-blank stored token starts at Booting, and init then calls boot. A null or blank token
     * starts at Login and sends no request.
     */
    var route by mutableStateOf(if (session.token.isNullOrBlank()) Route.Login else Route.Booting)
    var tab by mutableStateOf(0)
    /**
     * Read from Session once here. login and clearSession later keep this property and the stored
     * value in step.
     */
    var token by mutableStateOf(session.token)
        private set
    var profile by mutableStateOf(cachedProfile)
        private set
    var bootLoading by mutableStateOf(false)
        private set
    var bootError by mutableStateOf<String?>(null)
        private set
    var toast by mutableStateOf<String?>(null)

    var feed by mutableStateOf<List<FeedItem>>(emptyList())
        private set
    var feedPage by mutableStateOf(1)
        private set
    var feedLoading by mutableStateOf(false)
        private set
    var feedError by mutableStateOf<String?>(null)
        private set
    var feedHasMore by mutableStateOf(false)
        private set

    var members by mutableStateOf<List<Profile>>(emptyList())
        private set
    var membersPage by mutableStateOf(1)
        private set
    var membersLoading by mutableStateOf(false)
        private set
    var membersError by mutableStateOf<String?>(null)
        private set
    var membersHasMore by mutableStateOf(false)
        private set
    var stats by mutableStateOf<Stats?>(null)
        private set

    var messages by mutableStateOf<List<MessageItem>>(emptyList())
        private set
    var messagesLoading by mutableStateOf(false)
        private set
    var messagesError by mutableStateOf<String?>(null)
        private set
    var unreadCount by mutableStateOf(0)
        private set

    var selectedMember by mutableStateOf<Profile?>(null)
        private set
    var selectedMemberLoading by mutableStateOf(false)
        private set
    var selectedMessage by mutableStateOf<MessageItem?>(null)
        private set

    init {
        // Uses the same non-blank check as the initial route, so Booting is shown only when boot
        // will actually run.
        if (session.token.isNullOrBlank().not()) boot()
    }

    fun boot() {
        // Only a null token stops here, before any loading flag is set.
        val activeToken = token ?: return
        bootLoading = true
        bootError = null
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestProfile(activeToken) }) {
                is ApiResult.Ok -> {
                    applyProfile(result.data.optJSONObject("profile"))
                    bootLoading = false
                    // A null or blank birthDate sends the user to Setup, and the feed, members and
                    // message loads are skipped until finishSetup. loadStats runs on either route.
                    route = if (profile?.birthDate.isNullOrBlank()) Route.Setup else Route.Main
                    if (route == Route.Main) {
                        loadFeed(true)
                        loadMembers(true)
                        loadMessages()
                    }
                    loadStats()
                }
                is ApiResult.Err -> {
                    bootLoading = false
                    // Only these two codes end the session. Any other failure keeps the token and
                    // shows bootError, so boot can be called again.
                    if (result.code == "unauthorized" || result.code == "token_expired") {
                        clearSession()
                        route = Route.Login
                    } else {
                        bootError = result.message
                    }
                }
            }
        }
    }

    fun sendCode(phone: String, onDone: (Boolean, String, Int) -> Unit) {
        viewModelScope.launch {
            sendCodeAndReport(phone, onDone)
        }
    }

    fun login(phone: String, code: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Joins the non-blank parts with one space. For example, manufacturer "A" and model
            // "B2" give "A B2".
            val deviceName = listOf(
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL,
            ).filter { it.isNotBlank() }.joinToString(" ")
            when (val result = withContext(Dispatchers.IO) { submitLogin(phone, code, deviceName) }) {
                is ApiResult.Ok -> {
                    val data = result.data
                    token = data.optString("token")
                    // The token goes into the state and into Session before applyProfile runs, so
                    // a later boot can reuse it.
                    session.token = token
                    applyProfile(data.optJSONObject("profile"))
                    // Here the server's needs_profile flag picks Setup, whereas boot checks
                    // birthDate locally. A missing flag reads as false and leads to Main.
                    route = if (data.optBoolean("needs_profile")) Route.Setup else Route.Main
                    if (route == Route.Main) {
                        loadFeed(true)
                        loadMembers(true)
                        loadMessages()
                    }
                    // Falls back to the given default text when the response has no "message"
                    // field.
                    onDone(true, data.optString("message", "登录成功"))
                }
                is ApiResult.Err -> onDone(false, result.message)
            }
        }
    }

    fun signOut() {
        // The remote sign-out gets the token captured before clearSession nulls it. Local state is
        // cleared at once, without waiting for the request's result.
        token?.let { activeToken ->
            viewModelScope.launch {
                signOutRemote(activeToken)
            }
        }
        clearSession()
        route = Route.Login
        tab = 0
    }

    fun goBack() {
        route = when (route) {
            // Edit and detail screens return to Main. Setup maps to itself, so back cannot leave
            // profile setup, and every other route stays unchanged.
            Route.EditProfile, Route.MemberDetail, Route.MessageDetail -> Route.Main
            Route.Setup -> Route.Setup
            else -> route
        }
    }

    fun finishSetup() {
        route = Route.Main
        loadFeed(true)
        loadMembers(true)
        loadMessages()
    }

    fun updateProfile(fields: Map<String, Any?>, onDone: (Boolean, String) -> Unit) {
        // With no token, onDone is called synchronously with a failure and no coroutine starts.
        val activeToken = token ?: run {
            onDone(false, "请先登录。")
            return
        }
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { updateProfileRequest(activeToken, fields) }) {
                is ApiResult.Ok -> {
                    applyProfile(result.data.optJSONObject("profile"))
                    onDone(true, "资料已保存")
                }
                is ApiResult.Err -> onDone(false, result.message)
            }
        }
    }

    /**
     * With reset, page 1 is requested and the list is replaced; otherwise the next page is
     * appended. For example, feedPage 2 with reset false requests page 3, and feedPage becomes 3
     * only on success. On error the page and list stay as they were, so the next call asks for the
     * same page again.
     */
    fun loadFeed(reset: Boolean = false) {
        // A call made while a request is in flight is dropped, reset included, so a refresh during
        // a load-more does nothing.
        if (feedLoading) return
        val nextPage = if (reset) 1 else feedPage + 1
        feedLoading = true
        feedError = null
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestFeed(nextPage) }) {
                is ApiResult.Ok -> {
                    val data = result.data
                    val incoming = data.optJSONArray("items").toFeedItems()
                    feed = if (reset) incoming else feed + incoming
                    feedPage = nextPage
                    feedHasMore = data.optBoolean("has_more")
                }
                is ApiResult.Err -> feedError = result.message
            }
            // Cleared after both outcomes so the guard above lets the next call through.
            feedLoading = false
        }
    }

    fun postWall(text: String, onDone: (Boolean, String) -> Unit) {
        val activeToken = token ?: run {
            onDone(false, "请先登录。")
            return
        }
        viewModelScope.launch {
            // Calls the three-argument postWall with the token captured above, inside the launched
            // coroutine.
            postWall(activeToken, text, onDone)
        }
    }

    fun deleteWall(id: Int) {
        val activeToken = token ?: return
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestDeleteWall(activeToken, id) }) {
                is ApiResult.Ok -> {
                    // The deleted entry is removed locally by id instead of reloading, so feedPage
                    // and feedHasMore are unchanged.
                    feed = feed.filterNot { it.id == id }
                    toast = "已删除"
                }
                is ApiResult.Err -> toast = result.message
            }
        }
    }

    /**
     * Paging works as in loadFeed, but reads the "members" array and uses membersPage.
     */
    fun loadMembers(reset: Boolean = false) {
        if (membersLoading) return
        val nextPage = if (reset) 1 else membersPage + 1
        membersLoading = true
        membersError = null
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestMembers(nextPage) }) {
                is ApiResult.Ok -> {
                    val data = result.data
                    val incoming = data.optJSONArray("members").toProfiles()
                    members = if (reset) incoming else members + incoming
                    membersPage = nextPage
                    membersHasMore = data.optBoolean("has_more")
                }
                is ApiResult.Err -> membersError = result.message
            }
            membersLoading = false
        }
        // Runs on every call that passes the guard, as a separate coroutine, so stats refresh
        // alongside the member page.
        loadStats()
    }

    /**
     * There is no loading guard, so overlapping calls each launch a request. A failure is ignored
     * and keeps the previous stats, and missing fields read as 0 through optInt.
     */
    fun loadStats() {
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestStats() }) {
                is ApiResult.Ok -> {
                    val data = result.data
                    stats = Stats(
                        data.optInt("total_members"),
                        data.optInt("online_members"),
                        data.optInt("today_joined"),
                    )
                }
                is ApiResult.Err -> Unit
            }
        }
    }

    fun openMember(id: Int) {
        // Shows the copy from the loaded list at once, or null if the member is not on a loaded
        // page, then replaces it with the fetched profile. On error the list copy stays and a
        // toast is shown.
        selectedMember = members.firstOrNull { it.id == id }
        selectedMemberLoading = true
        route = Route.MemberDetail
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestMember(id) }) {
                is ApiResult.Ok -> result.data.optJSONObject("profile")?.let { selectedMember = it.toProfile() }
                is ApiResult.Err -> toast = result.message
            }
            selectedMemberLoading = false
        }
    }

    fun loadMessages() {
        // Messages are not paged. Each success replaces the whole list and takes the unread count
        // from the server.
        val activeToken = token ?: return
        if (messagesLoading) return
        messagesLoading = true
        messagesError = null
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestMessages(activeToken) }) {
                is ApiResult.Ok -> {
                    val data = result.data
                    messages = data.optJSONArray("messages").toMessages()
                    unreadCount = data.optInt("unread")
                }
                is ApiResult.Err -> {
                    messagesError = result.message
                    // Unlike boot, the error text is kept in messagesError even when the session
                    // is ended.
                    if (result.code == "unauthorized" || result.code == "token_expired") {
                        clearSession()
                        route = Route.Login
                    }
                }
            }
            messagesLoading = false
        }
    }

    fun openMessage(item: MessageItem) {
        selectedMessage = item
        // The route changes before the token and unread checks, so the detail opens even without a
        // token. Only unread messages send a read request.
        route = Route.MessageDetail
        val activeToken = token ?: return
        if (!item.unread) return
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { requestMessageRead(activeToken, item) }) {
                is ApiResult.Ok -> {
                    result.data.optJSONObject("message")?.let { selectedMessage = it.toMessageItem() }
                    // Marks the message read locally by id and recounts from the loaded list, so
                    // unreadCount no longer uses the server's "unread" value. For example, with 3
                    // unread loaded, opening one gives 2.
                    messages = messages.map { msg ->
                        if (msg.id == item.id) msg.copy(unread = false) else msg
                    }
                    unreadCount = messages.count { it.unread }
                }
                is ApiResult.Err -> Unit
            }
        }
    }

    fun sendMessage(recipient: Int, text: String, onDone: (Boolean, String) -> Unit) {
        // Same token guard as updateProfile: without a token, onDone fails synchronously.
        val activeToken = token ?: run {
            onDone(false, "请先登录。")
            return
        }
        viewModelScope.launch {
            sendMessageAndReport(onDone, activeToken, recipient, text)
        }
    }

    fun showToast(message: String) {
        toast = message
    }

    private fun applyProfile(json: JSONObject?) {
        // A response without a "profile" object leaves both the cache and the current profile
        // unchanged.
        if (json == null) return
        // 把资料 JSON 存入会话缓存
        session.cachedProfileJson = json.toString()
        profile = json.toProfile()
    }

    /**
     * Empties the lists and sets both pages back to 1. stats, selectedMember, selectedMessage, the
     * loading flags and tab are not reset here; signOut resets tab itself.
     */
    private fun clearSession() {
        token = null
        session.clear()
        profile = null
        feed = emptyList()
        members = emptyList()
        messages = emptyList()
        unreadCount = 0
        feedPage = 1
        membersPage = 1
    }
}

// Entries that fail to parse are skipped rather than failing the whole list.
internal fun JSONArray?.toFeedItems(): List<FeedItem> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toFeedItem() }.getOrNull() }
}

/**
 * Member entries follow the same skip-on-failure rule as feed items. A null array gives an empty
 * list.
 */
internal fun JSONArray?.toProfiles(): List<Profile> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toProfile() }.getOrNull() }
}

internal fun JSONArray?.toMessages(): List<MessageItem> {
    // Message entries follow the same rule, and a missing "messages" array gives an empty list.
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { runCatching { getJSONObject(it).toMessageItem() }.getOrNull() }
}
