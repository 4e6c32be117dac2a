/*
 * Holds the server reply that carries a donation payment link, with Gson mapping each JSON key to
 * its field.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class DonateLinkResponse(
    @SerializedName("status") val status: String,
    @SerializedName("payment_url") val payment_url: String,
    @SerializedName("invoice_id") val invoice_id: Int,
    @SerializedName("amount") val amount: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("payment_type") val payment_type: String? = "donate"
)
