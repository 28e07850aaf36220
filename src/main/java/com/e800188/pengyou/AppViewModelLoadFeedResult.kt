/*
 * Fetches one page of the feed via Api.feed, without a token.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import org.json.JSONObject

internal fun AppViewModel.requestFeed(page: Int): ApiResult<JSONObject> = Api.feed(page)
