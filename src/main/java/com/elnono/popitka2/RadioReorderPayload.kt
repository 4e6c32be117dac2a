/*
 * Gson body holding a single list of integers, serialized under the key "order".
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioReorderPayload(
    @SerializedName("order") val order: List<Int>,
)
