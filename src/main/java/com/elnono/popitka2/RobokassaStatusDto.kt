/*
 * Carries Robokassa payment settings: enabled and test flags, allowed amount range, currency,
 * receipt and hash options, and premium price.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, such as an amount range of 10 to 15000 RUB.
 */
data class RobokassaStatusDto(
    @SerializedName("enabled")      val enabled: Boolean = true,
    @SerializedName("is_test")      val is_test: Boolean = false,
    @SerializedName("min_amount")   val min_amount: Int = 10,
    @SerializedName("max_amount")   val max_amount: Int = 15000,
    @SerializedName("currency")     val currency: String = "RUB",
    @SerializedName("receipt")      val receipt: Boolean = true,
    @SerializedName("hash")         val hash: String? = "md5",
    @SerializedName("premium_cost") val premium_cost: Double = 299.0
)
