/*
 * Passes the profile fields straight to Api, without switching to the IO dispatcher.
 */
package com.e800188.pengyou

import com.e800188.pengyou.data.Api

internal fun updateProfileRequest(currentToken: String, fields: Map<String, Any?>) =
    Api.updateProfile(currentToken, fields)
