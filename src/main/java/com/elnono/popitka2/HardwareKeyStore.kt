package com.elnono.popitka2

import android.content.Context

/**
 * Secrets the device keeps for itself (such as the private halves of prekeys, under
 * "prekey_priv_<uuid>"), in the app's private storage.
 */
class HardwareKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("Dragonfly_Hardware_Keys", Context.MODE_PRIVATE)

    fun getSecureData(alias: String): String? = prefs.getString(alias, null)
}
