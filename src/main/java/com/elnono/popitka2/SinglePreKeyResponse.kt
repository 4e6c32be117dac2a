/*
 * Carries one key response: a uuid and a public key, each nullable.
 */
package com.elnono.popitka2

data class SinglePreKeyResponse(val uuid: String?, val public_key: String?)
