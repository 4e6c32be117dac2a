/*
 * Holds one user profile as the server returns it in JSON, filled in by Gson. It carries identity
 * and appearance fields and flags for friendship, online state, premium and privacy. For music,
 * friends and communities it also carries an access flag, a count and a short preview list.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so there is no no-argument constructor, and Gson creates
 * instances without running the Kotlin constructor. The defaults on is_premium and the three
 * privacy fields therefore take effect only when this class is built from Kotlin code. After
 * parsing, a key missing from the JSON leaves its field null or zero.
 */
data class ProfileResponseDto(
    @SerializedName("user_id") val user_id: Int,
    @SerializedName("public_id") val public_id: String?,
    @SerializedName("username") val username: String,
    @SerializedName("status") val status: String?,
    @SerializedName("about") val about: String?,
    @SerializedName("avatar_url") val avatar_url: String?,
    @SerializedName("is_friend") val is_friend: Boolean?,
    @SerializedName("friendship_status") val friendship_status: String?,
    @SerializedName("is_online") val is_online: Boolean?,
    @SerializedName("rating") val rating: Double?,
    @SerializedName("achievement_badge") val achievement_badge: String?,
    @SerializedName("profile_bg") val profile_bg: String?,
    @SerializedName("profile_bg_class") val profile_bg_class: String?,
    @SerializedName("profile_frame_class") val profile_frame_class: String?,
    @SerializedName("is_private") val is_private: Boolean?,
    @SerializedName("is_premium") val is_premium: Boolean? = false,
    @SerializedName("posts") val posts: List<PostDto>?,
    @SerializedName("season_1_rank") val season_1_rank: Int?,
    @SerializedName("achievements") val achievements: List<AchievementDto>?,

    @SerializedName("music_access") val music_access: Boolean?,
    @SerializedName("music_count") val music_count: Int?,
    @SerializedName("music_preview") val music_preview: List<TrackDto>?,

    @SerializedName("friends_access") val friends_access: Boolean?,
    @SerializedName("friends_count") val friends_count: Int?,
    @SerializedName("friends_preview") val friends_preview: List<FriendPreviewDto>?,
    @SerializedName("mutual_friends_count") val mutual_friends_count: Int?,

    @SerializedName("communities_access") val communities_access: Boolean?,
    @SerializedName("communities_count") val communities_count: Int?,
    @SerializedName("communities_preview") val communities_preview: List<CommunityPreviewDto>?,
    @SerializedName("mutual_communities_count") val mutual_communities_count: Int?,

    @SerializedName("privacy_music") val privacy_music: String? = null,
    @SerializedName("privacy_friends") val privacy_friends: String? = null,
    @SerializedName("privacy_communities") val privacy_communities: String? = null
)
