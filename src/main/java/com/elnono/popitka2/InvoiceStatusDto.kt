package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

// DTO статуса счёта
data class InvoiceStatusDto(
    @SerializedName("invoice_id")
    val invoice_id: Int,
    @SerializedName("status")
    val status: String,
    @SerializedName("credited")
    val credited: Boolean,
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("points_awarded")
    val points_awarded: Double,
    @SerializedName("payment_type") val payment_type: String? = "donate"
)
