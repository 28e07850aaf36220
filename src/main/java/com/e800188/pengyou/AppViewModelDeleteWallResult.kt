/*
 * Asks Api to delete wall entry id under the given token and returns its result unchanged.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestDeleteWall(currentToken: String, id: Int): ApiResult<JSONObject> = Api.deleteWall(currentToken, id)
