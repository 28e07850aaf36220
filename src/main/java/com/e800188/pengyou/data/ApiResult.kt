package com.e800188.pengyou.data

/** Outcome of an API request: the parsed data or an error message with an optional code. */
sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    /**
     * Typed as ApiResult<Nothing>, so with out T an Err fits any ApiResult<T>.
     */
    data class Err(val message: String, val code: String? = null) : ApiResult<Nothing>()
}
