/*
 * Carries a uuid and public key, with a default device label.
 */
package com.elnono.popitka2

data class PreKeyItem(
    val uuid: String,
    val public_key: String,
    val device_id: String? = "android_device"
)
