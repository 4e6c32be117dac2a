/*
 * Holds one community as Gson parses it from JSON, where several fields accept alternate key
 * names, and derives the current user's permission level from explicit flags or a role string.
 * Moderation rights build on admin rights, so any admin also counts as a moderator.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommunityViewDto(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("short_link") val short_link: String,
    @SerializedName(value = "avatar_path", alternate = ["avatar_url", "avatar", "avatar_image"]) val avatar_path: String?,
    @SerializedName("theme_id") val theme_id: String?,
    @SerializedName(value = "only_admins_post", alternate = ["is_closed", "admins_only_post"]) val only_admins_post: Boolean?,
    @SerializedName(value = "subscribers_count", alternate = ["members_count", "subscribers"]) val subscribers_count: Int = 0,
    @SerializedName("is_member") val is_member: Boolean = false,
    @SerializedName("user_role") val user_role: String?,
    @SerializedName("posts") val posts: List<PostDto>?,
    @SerializedName("is_guest") val is_guest: Boolean?,
    @SerializedName("status") val status: String?,

    // Поля для фона сообщества
    @SerializedName(value = "custom_bg", alternate = ["background_url", "bg_url", "custom_background", "background_id"]) val custom_bg: String?,
    @SerializedName(value = "custom_bg_class", alternate = ["bg_class", "background_class"]) val custom_bg_class: String?,

    @SerializedName(value = "is_creator", alternate = ["is_owner"]) val is_creator: Boolean?,
    @SerializedName("can_manage") val can_manage: Boolean?,
    @SerializedName("can_moderate") val can_moderate: Boolean?
) {
    /**
     * The explicit flags are checked first; otherwise the role is compared case-insensitively, so
     * "Admin" or "OWNER" grant rights, while a null role yields false.
     */
    fun hasAdminRights(): Boolean {
        if (is_creator == true || can_manage == true) return true
        val role = user_role?.lowercase()
        return role == "creator" || role == "owner" || role == "admin"
    }

    /**
     * Admin rights are checked first, so a creator whose can_moderate is false still moderates;
     * otherwise "moderator" or "editor" in any case qualifies.
     */
    fun hasModerateRights(): Boolean {
        if (hasAdminRights() || can_moderate == true) return true
        val role = user_role?.lowercase()
        return role == "moderator" || role == "editor"
    }
}
