/*
 * Models a poll parsed from JSON, with its options held as a nullable list of PollOptionDto.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * total_votes, has_voted and user_voted_choice_id are var, so they can be updated in place after
 * parsing.
 */
data class PollDto(
    @SerializedName("id") val id: Int,
    @SerializedName("question") val question: String,
    @SerializedName("total_votes") var total_votes: Int,
    @SerializedName("has_voted") var has_voted: Boolean,
    @SerializedName("user_voted_choice_id") var user_voted_choice_id: Int?,
    @SerializedName("options") val options: List<PollOptionDto>?
)
