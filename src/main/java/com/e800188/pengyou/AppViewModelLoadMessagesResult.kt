/*
 * Fetches the token's inbox, always asking Api.inbox for page 1 only.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestMessages(currentToken: String): ApiResult<JSONObject> = Api.inbox(currentToken, 1)
