/*
 * Submits phone, code and device to Api.login and returns its result unchanged.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.submitLogin(phone: String, code: String, device: String): ApiResult<JSONObject> = Api.login(phone, code, device)
