/*
 * Logs the token out remotely on the IO dispatcher and ignores the call's result.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signOutRemote(currentToken: String) {
    withContext(Dispatchers.IO) {
        Api.logout(currentToken)
    }
}
