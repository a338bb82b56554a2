/*
 * Keeps account state in one private preferences file: a device id created on first request and
 * reused afterwards, plus a login token and phone that are saved and cleared together.
 */
package com.evberix.clothcount.account

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object AccountManager {
    private const val PREFS = "cloth_account"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_TOKEN = "token"
    private const val KEY_PHONE = "phone"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun deviceId(context: Context): String {
        val p = prefs(context)
        val existing = p.getString(KEY_DEVICE, null)
        if (existing != null) return existing
        // Stripping dashes from a random UUID leaves 32 hex characters and the first 24 are kept,
        // so the id is "dev-" plus 24 characters.
        val generated = "dev-${UUID.randomUUID().toString().replace("-", "").take(24)}"
        p.edit().putString(KEY_DEVICE, generated).apply()
        return generated
    }

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun phone(context: Context): String? = prefs(context).getString(KEY_PHONE, null)

    fun saveLogin(context: Context, token: String, phone: String) {
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_PHONE, phone)
            .apply()
    }

    /**
     * Only the token and phone are removed, so the device id survives a logout.
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_PHONE)
            .apply()
    }
}
