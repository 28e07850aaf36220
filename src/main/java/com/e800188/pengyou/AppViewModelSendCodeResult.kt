/*
 * Requests a login code for phone via Api.sendCode and returns its result as is.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

fun AppViewModel.sendCodeResult(phone: String): ApiResult<JSONObject> = Api.sendCode(phone)
