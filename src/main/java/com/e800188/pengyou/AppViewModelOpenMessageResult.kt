/*
 * Requests a message by sending the token and only item.id to Api.message; the other MessageItem
 * fields are not used.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api
import com.e800188.pengyou.data.ApiResult
import com.e800188.pengyou.data.MessageItem
import org.json.JSONObject

internal fun AppViewModel.requestMessageRead(currentToken: String, item: MessageItem): ApiResult<JSONObject> = Api.message(currentToken, item.id)
