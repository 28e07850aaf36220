/*
 * Fetches the profile for the given token by delegating directly to Api.me.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestProfile(currentToken: String): ApiResult<JSONObject> = Api.me(currentToken)
