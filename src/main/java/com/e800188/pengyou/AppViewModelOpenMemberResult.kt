/*
 * Fetches member id's profile through Api.profile, with no token passed.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestMember(id: Int): ApiResult<JSONObject> = Api.profile(id)
