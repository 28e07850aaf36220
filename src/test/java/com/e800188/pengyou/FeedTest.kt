/*
 * Drives the feed tab end to end against the local API server that the base class starts. The
 * tests cover paging with the footer, the empty and error states, posting and deleting, and
 * tapping author names. Members and posts are created through Api before launch, so the first feed
 * load already sees them.
 */
package com.e800188.pengyou

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FeedTest : AppTest() {
    @Test fun footerLoadsTheNextPageUntilTheEndMarker() {
        val friend = signUp("13900000002", "小红")
        // Twenty-one posts is more than one page, so the footer has to fetch the rest before the
        // feed holds all of them.
        repeat(21) { Api.postWall(friend, "帖子 ${it + 1}") }
        launch(signUp("13900000001", "老王"))
        waitFor("帖子 21")
        scrollTo("…别急，再搜索一点…")
        tap("…别急，再搜索一点…")
        waitUntil { vm.feed.size == 21 }
        scrollTo("帖子 1")
        scrollTo("— 已经到底啦 —")
    }

    @Test fun emptyFeedShowsEmptyStateAndAFailedLoadItsError() {
        launch(signUp("13900000001", "老王"))
        waitFor("还没有动态")
        // The feed has already loaded empty. Pointing at a closed port makes the reload fail, and
        // that reload runs because the tab re-enters composition with an empty feed.
        pointAtNothing()
        tap("会员")
        tap("动态")
        waitFor("网络异常，请稍后重试。")
    }

    @Test fun postGoesToTheTopAndOnlyOwnPostsDelete() {
        Api.postWall(signUp("13900000002", "小红"), "朋友的动态")
        launch(signUp("13900000001", "老王"))
        waitFor("朋友的动态")
        tap("分享此刻的想法…")
        type(0, "今天天气很好")
        tap("发布")
        waitFor("今天天气很好")
        assertEquals("今天天气很好", vm.feed.first().post)
        // Only the signed-in member's own post offers delete, so exactly one delete button shows.
        rule.onAllNodesWithText("删除").assertCountEquals(1)
        tap("删除")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已删除" }
        rule.onAllNodesWithText("今天天气很好").assertCountEquals(0)
        // MainActivity clears vm.toast once the toast has been shown.
        assertNull(vm.toast)
        val items = (Api.feed(1) as ApiResult.Ok).data.getJSONArray("items")
        // On the server, only the friend's post remains after the delete.
        assertEquals(1, items.length())
    }

    @Test fun authorNameOpensMemberDetailOrTheMeTab() {
        Api.postWall(signUp("13900000002", "小红"), "朋友的动态")
        val me = signUp("13900000001", "老王")
        Api.postWall(me, "我的动态")
        launch(me)
        waitFor("我的动态")
        tap("小红")
        waitFor("会员资料")
        Espresso.pressBack()
        waitFor("我的动态")
        tap("老王")
        waitFor("编辑资料")
        // Tapping one's own name switches to the Me tab, index 3, instead of opening member
        // detail.
        assertEquals(3, vm.tab)
        assertFalse(vm.route == Route.MemberDetail)
    }
}
