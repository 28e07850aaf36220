/*
 * Sends a private message on the IO dispatcher and reports either a fixed success text or the
 * error message.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The callback comes first here, unlike in sendCodeAndReport.
 */
internal suspend fun sendMessageAndReport(onDone: (Boolean, String) -> Unit, currentToken: String, recipient: Int, text: String) {
    val result = withContext(Dispatchers.IO) { Api.sendMessage(currentToken, recipient, text) }
    when (result) {
        is ApiResult.Ok -> onDone(true, "私信已发送")
        is ApiResult.Err -> onDone(false, result.message)
    }
}
