/*
 * Posts text to the wall via Api.postWall; postWall calls this on Dispatchers.IO.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.postWallResult(currentToken: String, text: String): ApiResult<JSONObject> = Api.postWall(currentToken, text)
