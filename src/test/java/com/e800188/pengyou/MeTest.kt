package com.e800188.pengyou

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.Session
import com.e800188.pengyou.data.toMemberLite
import com.e800188.pengyou.data.toProfile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MeTest : AppTest() {
    @Test fun menuRowsOpenTheirScreensAndSignOutAsksFirst() {
        val me = signUp("13900000001", "老王")
        launchSignedIn(me)
        tap("我的")
        waitFor("老王")
        tap("编辑资料")
        waitFor("保存")
        Espresso.pressBack()
        tap("我的主页")
        waitFor("会员资料")
        Espresso.pressBack()
        tap("关于朋友网")
        tap("知道了")
        // Signing out asks for confirmation first, so 取消 must leave the user signed in; the row is
        // then tapped again and confirmed with 退出.
        tap("退出登录")
        tap("取消")
        tap("退出登录")
        tap("退出")
        waitFor("手机号登录")
        // Signing out clears the stored token and cached profile locally and also ends the token
        // on the server, so Api.me now fails with unauthorized.
        assertNull(Session(context).token)
        assertNull(Session(context).cachedProfileJson)
        assertEquals("unauthorized", (Api.me(me) as ApiResult.Err).code)
    }

    @Test fun editProfileSavesOrShowsTheServerError() {
        val me = signUp("13900000001", "老王")
        launchSignedIn(me)
        tap("我的")
        tap("编辑资料")
        waitFor("老王")
        type(0, " ")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        type(0, "老王")
        type(1, "杭州")
        type(2, "爱喝茶")
        tap("保存")
        waitUntil { ShadowToast.getTextOfLatestToast() == "资料已保存" }
        val profile = (Api.me(me) as ApiResult.Ok).data.getJSONObject("profile")
        assertEquals("杭州", profile.getString("city"))
        assertEquals("爱喝茶", profile.getString("description"))
        tap("编辑资料")
        Api.logout(me)
        tap("保存")
        waitFor("登录已失效，请重新登录")
        rule.onAllNodes(hasClickAction())[0].performScrollTo().performClick() // the back arrow
        waitFor("关于朋友网")
        assertTrue(vm.route == Route.Main)
    }

    @Test fun jsonNullsReadAsBlankAndTheNameFallsBackToTheUsername() {
        val json = JSONObject("""{"username": "user7", "display_name": null, "city": null, "description": null}""")
        val profile = json.toProfile()
        assertEquals(listOf("user7", "", ""), listOf(profile.displayName, profile.city, profile.description))
        assertEquals("user7", json.toMemberLite().displayName)
    }
}
