/*
 * Sends email, password and one-time code to the API's login call and returns its AuthResponse.
 */
package com.elnono.popitka2

suspend fun loginAuthResponse(
    email: String,
    password: String,
    otp: String
): AuthResponse = NetworkConfigManager.api.login(email, password, otp)
