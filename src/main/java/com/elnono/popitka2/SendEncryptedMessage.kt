/*
 * Posts an already encrypted payload, its signature and the used-prekey string, addressed to
 * partnerPublicId.
 */
package com.elnono.popitka2

suspend fun ChatActivity.sendEncryptedMessage(
    payloadJson: String,
    signatureB64: String,
    usedPrekeysStr: String
) = NetworkConfigManager.api.sendMessage(
    partnerPublicId,
    payloadJson,
    signatureB64,
    usedPrekeysStr
)
