/*
 * Fetches one page of the member list via Api.members, without a token.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestMembers(page: Int): ApiResult<JSONObject> = Api.members(page)
