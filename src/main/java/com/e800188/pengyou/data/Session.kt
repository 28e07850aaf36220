/*
 * Persists the login token and a cached profile JSON string in private shared preferences.
 */
package com.e800188.pengyou.data

import android.content.Context

class Session(context: Context) {
    /**
     * Uses the application context, so the session does not hold an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("pengyou_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // A null or blank value removes the key, so the getter then returns null; apply()
            // writes to disk asynchronously.
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove("token") else putString("token", value)
            }.apply()
        }

    var cachedProfileJson: String?
        get() = prefs.getString("profile", null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove("profile") else putString("profile", value)
            }.apply()
        }

    /**
     * Wipes every key, so the token and the cached profile go together.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
