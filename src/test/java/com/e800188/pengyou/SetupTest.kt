/*
 * Tests of the first-run profile setup, reached by logging in with a new phone whose account has
 * no birth date. Each test then reads the saved profile back from the server using the token the
 * app stored.
 */
package com.e800188.pengyou

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class SetupTest : AppTest() {
    private fun storedProfile() = (Api.me(Session(context).token!!) as ApiResult.Ok).data.getJSONObject("profile")

    private fun openSetupWithAName() {
        launch()
        logInThroughScreen("13900000001")
        waitFor("完善个人资料")
        type(0, "阿明")
    }

    @Test fun setupSavesTheProfileAndEntersMain() {
        openSetupWithAName()
        tap("女")
        rule.onNodeWithText("进入朋友网").assertIsNotEnabled()
        tap("出生日期")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so 4 is May and the stored date reads 1990-05-01.
        picker.updateDate(1990, 4, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        type(1, "深圳")
        tap("进入朋友网")
        waitFor("分享此刻的想法…")
        val profile = storedProfile()
        assertEquals("阿明", profile.getString("display_name"))
        assertEquals("female", profile.getString("sex"))
        assertEquals("1990-05-01", profile.getString("birth_date"))
        assertEquals("深圳", profile.getString("city"))
    }

    @Test fun skipEntersMainWithoutSaving() {
        openSetupWithAName()
        // Skipping saves nothing, so even the typed name 阿明 never reaches the server and both
        // fields stay blank.
        tap("跳过")
        waitFor("分享此刻的想法…")
        val profile = storedProfile()
        assertEquals("", profile.getString("display_name"))
        assertEquals("", profile.getString("birth_date"))
    }
}
