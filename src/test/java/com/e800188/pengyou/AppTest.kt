package com.e800188.pengyou

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.Session
import com.e800188.pengyou.stub.ApiStandIn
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

    /** Starts MainActivity anew, first storing [token] in the session as an earlier sign-in would. */
    protected fun launch(token: String? = null) {
        scenario?.close()
        if (token != null) Session(context).token = token
        scenario = ActivityScenario.launch(MainActivity::class.java)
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

    /** Types into the index-th text field on screen. */
    protected fun type(index: Int, text: String) { rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text) }

    protected fun tap(text: String) { rule.onNodeWithText(text).performClick() }

    protected fun waitUntil(condition: () -> Boolean) = try { rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() } } catch (e: Throwable) { java.io.File("/tmp/debug.txt").appendText("DEBUG " + vm.route + " feed=" + vm.feed + " err=" + vm.feedError + " loading=" + vm.feedLoading + "\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 30) + "\n"); throw e }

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
