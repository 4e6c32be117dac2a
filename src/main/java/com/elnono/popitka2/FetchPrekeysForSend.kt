/*
 * Collects what is needed to encrypt for the partner: their identity key (null if the lookup
 * fails) and a list of (uuid, public key) prekey pairs. The multi-prekey endpoint is called first
 * over raw OkHttp. The single-prekey API is used only when that leaves the list empty. Errors are
 * logged or swallowed, so the caller may receive an empty list.
 */
package com.elnono.popitka2

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

suspend fun ChatActivity.fetchPrekeysForSend(): Pair<String?, List<Pair<String, String>>> {
    val partnerIdentityKeyBase64 = try {
        NetworkConfigManager.api.getPublicKey(partnerId)?.public_key
    } catch (_: Exception) {
        null
    }

    val partnerPrekeys = mutableListOf<Pair<String, String>>()

    try {
        val url = "${NetworkConfigManager.BASE_URL}api/get_prekeys_multi/$partnerId"
        val request = Request.Builder().url(url).get().build()

        val response = NetworkConfigManager.okHttpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val jsonString = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(jsonString)

            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                val uuid = jsonObj.optString("uuid")
                val key = jsonObj.optString("public_key")
                // optString gives "" for absent fields. Entries missing either field are dropped,
                // as are keys that hold the literal text "null" or "undefined".
                if (uuid.isNotEmpty() && key.isNotEmpty() && key != "null" && key != "undefined") {
                    partnerPrekeys.add(Pair(uuid, key))
                }
            }
        } else {
            response.close()
        }
    } catch (e: Exception) {
        Log.w("CHAT", "Не удалось получить multi-prekeys: ${e.message}")
    }

    // Reached after an exception, a non-2xx response, or a response with no usable entries.
    if (partnerPrekeys.isEmpty()) {
        try {
            val singlePrekeyResponse = NetworkConfigManager.api.getSinglePreKey(partnerId)
            val key = singlePrekeyResponse.public_key
            val uuid = singlePrekeyResponse.uuid
            if (!key.isNullOrEmpty() && !uuid.isNullOrEmpty()) {
                partnerPrekeys.add(Pair(uuid, key))
            }
        } catch (_: Exception) {
        }
    }

    return Pair(partnerIdentityKeyBase64, partnerPrekeys)
}
