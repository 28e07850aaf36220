/*
 * Checks that opening an unread inbox message shows its sender, marks it read on the server, and
 * lowers the unread count shown in the list.
 */
package com.e800188.pengyou

import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessagesTest : AppTest() {
    @Test fun openingAnUnreadMessageShowsItAndMarksItRead() {
        val friend = signUp("13900000002", "小红")
        val me = signUp("13900000001", "老王")
        Api.sendMessage(friend, idOf(me), "周末一起爬山吗")
        Api.sendMessage(friend, idOf(me), "记得带水")
        launchSignedIn(me)
        tap("私信")
        waitFor("2 条未读")
        tap("周末一起爬山吗")
        waitFor("小红")
        waitUntil { vm.unreadCount == 1 }
        assertEquals(1, (Api.inbox(me, 1) as ApiResult.Ok).data.getInt("unread"))
        Espresso.pressBack()
        waitFor("1 条未读")
    }
}
