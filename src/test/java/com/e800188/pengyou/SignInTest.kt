/*
 * Tests of start-up and phone-code login. They cover which screen a launch opens with no token, a
 * valid token or a rejected one, and the code request with its rate limit. They also cover a wrong
 * code followed by the right one, a restart that reuses the stored session, and retry after a
 * network failure.
 */
package com.e800188.pengyou

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test fun launchWithoutTokenOpensLogin() {
        launch()
        rule.onNodeWithText("手机号登录").assertIsDisplayed()
    }

    @Test fun requestCodeCountsDownOrShowsTheServerError() {
        Api.sendCode("13800000002") // a second code within a minute is refused
        launch()
        // Ten digits are too few for a phone number, so the code button stays disabled.
        type(0, "1380000000")
        rule.onNodeWithText("获取验证码").assertIsNotEnabled()
        type(0, "13800000002")
        tap("获取验证码")
        waitFor("发送太频繁，请稍后再试")
        type(0, "13800000001")
        tap("获取验证码")
        waitFor("验证码已发送至 +86 13800000001")
        rule.onNodeWithText("s 后重发", substring = true).assertIsDisplayed()
        assertNotNull(stub.codeFor("13800000001"))
    }

    @Test fun loginOpensMainWithListsLoadedAndSurvivesARestart() {
        val friend = signUp("13900000002", "小红")
        Api.postWall(friend, "大家好")
        val me = signUp("13900000001", "老王")
        Api.sendMessage(friend, idOf(me), "你好")
        launch()
        type(0, "13900000001")
        tap("获取验证码")
        waitFor("验证码已发送", substring = true)
        type(1, if (stub.codeFor("13900000001") == "000000") "111111" else "000000")
        tap("登录 / 注册")
        waitFor("验证码错误")
        type(1, stub.codeFor("13900000001")!!)
        tap("登录 / 注册")
        waitFor("大家好")
        waitUntil { vm.members.size == 2 && vm.unreadCount == 1 }

        // A second launch without logging in must return to the main screen, using the stored
        // token and cached profile.
        launch()
        waitFor("大家好")
        waitUntil { vm.members.size == 2 && vm.unreadCount == 1 }
        assertEquals("老王", vm.profile?.displayName)
        assertNotNull(Session(context).cachedProfileJson)
    }

    @Test fun storedTokenBootsToMainOrSetupAndARejectedOneToLogin() {
        launchSignedIn(signUp("13900000001", "老王"))
        launch(signUp("13900000002", "", birthDate = ""))
        waitFor("完善个人资料")
        launch("no-such-token")
        waitFor("手机号登录")
        assertNull(Session(context).token)
    }

    @Test fun bootErrorShowsRetryThatWorksOnceTheServerAnswers() {
        val token = signUp("13900000001", "老王")
        pointAtNothing()
        launch(token)
        waitFor("网络异常，请稍后重试。")
        pointAt(port)
        tap("重试")
        waitFor("分享此刻的想法…")
    }
}
