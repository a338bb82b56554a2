/*
 * Returns the device's own line number as digits only, or null when the permission is missing,
 * telephony or the number is unavailable, or anything throws.
 */
package com.evberix.clothcount.account

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object PhoneUtils {
    fun readLocalNumber(context: Context): String? {
        return try {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return null
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            val raw = tm.line1Number ?: return null
            // Strips formatting, so "+1 555-0100" becomes "15550100"; if no digits remain, the
            // result is null.
            val digits = raw.filter { it.isDigit() }
            digits.ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
