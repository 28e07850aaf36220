/*
 * Requests a verification code for the phone on the IO dispatcher, then passes the outcome to
 * onDone.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCodeAndReport(phone: String, onDone: (ok: Boolean, message: String, retryAfter: Int) -> Unit) {
    val result = withContext(Dispatchers.IO) { Api.sendCode(phone) }
    // Missing JSON keys fall back to a fixed default text and a retry of 60; a failure always
    // reports 0.
    when (result) {
        is ApiResult.Ok -> onDone(true, result.data.optString("message", "验证码已发送"), result.data.optInt("retry_after", 60))
        is ApiResult.Err -> onDone(false, result.message, 0)
    }
}
