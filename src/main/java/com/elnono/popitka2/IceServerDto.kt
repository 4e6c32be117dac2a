/*
 * One ICE server entry: its URLs and an optional username and credential.
 */
package com.elnono.popitka2

data class IceServerDto(
    val urls: List<String>,
    val username: String?,
    val credential: String?
)
