package com.e800188.pengyou

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.Session
import com.e800188.pengyou.stub.ApiStandIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper

/** Each test gets a fresh API stand-in on 127.0.0.1 and drives MainActivity through its screens. */
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    protected val stub = ApiStandIn()
    protected var port = 0
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startStandIn() {
        port = stub.start()
        pointAt(port)
        // The lifecycle library keeps the first Application in a static factory; each Robolectric test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stopStandIn() { scenario?.close(); stub.stop() }

    protected fun pointAt(port: Int) { System.setProperty("pengyou.api", "http://127.0.0.1:$port") }

    /** Points the app at a closed port, so requests fail as with no network. */
    protected fun pointAtNothing() = pointAt(ServerSocket(0).use { it.localPort })

    /** Starts MainActivity anew, first storing [token] in the session as an earlier sign-in would. */
    protected fun launch(token: String? = null) {
        scenario?.close()
        if (token != null) Session(context).token = token
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts MainActivity with [token] stored and waits for the feed tab. */
    protected fun launchSignedIn(token: String) {
        launch(token)
        waitFor("分享此刻的想法…")
    }

    protected val vm: AppViewModel
        get() {
            lateinit var model: AppViewModel
            scenario!!.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            return model
        }

    /** Signs a member up on the stand-in through the app's Api and returns the token. */
    protected fun signUp(phone: String, name: String, birthDate: String = "1990-05-01"): String {
        Api.sendCode(phone)
        val token = (Api.login(phone, stub.codeFor(phone)!!, "test") as ApiResult.Ok).data.getString("token")
        if (birthDate.isNotEmpty()) Api.updateProfile(token, mapOf("first_name" to name, "birth_date" to birthDate))
        return token
    }

    protected fun idOf(token: String) = (Api.me(token) as ApiResult.Ok).data.getJSONObject("profile").getInt("id")

    protected fun scrollTo(text: String) { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }

    /** Types into the index-th text field on screen. */
    protected fun type(index: Int, text: String) { rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text) }

    /** Taps the node with [text], scrolled into view first where it sits in a scrolling container. */
    protected fun tap(text: String) {
        val node = rule.onNodeWithText(text)
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    protected fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    protected fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in on the Login screen with the code the stand-in printed. */
    protected fun logInThroughScreen(phone: String) {
        type(0, phone)
        tap("获取验证码")
        waitFor("验证码已发送", substring = true)
        type(1, stub.codeFor(phone)!!)
        tap("登录 / 注册")
    }
}
