/*
 * Tests of the members tab: the stats header, paging through the list, and a member's detail
 * screen with its private-message form.
 */
package com.e800188.pengyou

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MembersTest : AppTest() {
    @Test fun statsCountTheStandInAndTheListPagesAndOpensDetail() {
        // The format gives 11-digit phones 13700000001 to 13700000021. With 老王 that makes 22
        // accounts, all joined today, and after two logouts 20 still hold a token. So 22 appears
        // twice (total and today) and 20 appears once (online).
        val tokens = (1..21).map { signUp("1370000%04d".format(it), "会员$it") }
        Api.logout(tokens[0])
        Api.logout(tokens[1])
        launchSignedIn(signUp("13900000001", "老王"))
        tap("会员")
        waitUntil { vm.members.size == 20 }
        rule.onAllNodesWithText("22").assertCountEquals(2)
        rule.onAllNodesWithText("20").assertCountEquals(1)
        scrollTo("加载更多会员")
        tap("加载更多会员")
        waitUntil { vm.members.size == 22 }
        rule.onAllNodesWithText("加载更多会员").assertCountEquals(0)
        scrollTo("会员1")
        tap("会员1")
        waitFor("会员资料")
    }

    @Test fun memberDetailShowsTheProfileAndSendsAMessage() {
        val friend = signUp("13900000002", "小红")
        Api.updateProfile(friend, mapOf("sex" to "female", "city" to "上海", "description" to "喜欢爬山"))
        launchSignedIn(signUp("13900000001", "老王"))
        tap("会员")
        waitFor("小红")
        tap("小红")
        waitFor("喜欢爬山")
        waitFor("女 · ", substring = true)
        type(0, "你好，小红")
        tap("发送私信")
        waitUntil { ShadowToast.getTextOfLatestToast() == "私信已发送" }
        val inbox = (Api.inbox(friend, 1) as ApiResult.Ok).data.getJSONArray("messages")
        assertEquals("你好，小红", inbox.getJSONObject(0).getString("message"))
    }
}
