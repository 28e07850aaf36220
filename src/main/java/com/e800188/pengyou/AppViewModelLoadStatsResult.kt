/*
 * Fetches stats via Api.stats, with no token or page argument.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestStats(): ApiResult<JSONObject> = Api.stats()
