/*
 * Posts wall text by running postWallResult on Dispatchers.IO, then reporting back to onDone on
 * viewModelScope's dispatcher. Success passes true and a fixed message, then reloads the feed with
 * loadFeed(true); failure passes false and the error message.
 */
package com.e800188.pengyou

import androidx.lifecycle.viewModelScope
import com.e800188.pengyou.data.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun AppViewModel.postWall(currentToken: String, text: String, onDone: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        when (val result = withContext(Dispatchers.IO) { postWallResult(currentToken, text) }) {
            is ApiResult.Ok -> { onDone(true, "发布成功"); loadFeed(true) }
            is ApiResult.Err -> onDone(false, result.message)
        }
    }
}
