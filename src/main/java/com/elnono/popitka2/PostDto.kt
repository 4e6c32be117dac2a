/*
 * Describes one post as Gson reads it from JSON, with each property tied by @SerializedName to the
 * key of the same name. A post can carry photos, audio tracks and a poll. A repost holds the
 * shared post as another PostDto in parent_post, so posts can nest.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Only likes_count, comments_count, is_liked and is_pinned are var, so these four can change on an
 * existing instance; all other properties stay fixed.
 */
data class PostDto(
    @SerializedName("post_id") val post_id: Int,
    @SerializedName("user_id") val user_id: Int?,
    @SerializedName("community_id") val community_id: Int?,
    @SerializedName("author_name") val author_name: String?,
    @SerializedName("author_link") val author_link: String?,
    @SerializedName("author_avatar") val author_avatar: String?,
    @SerializedName("author_frame") val author_frame: String?,
    @SerializedName("author_rating") val author_rating: Double?,
    @SerializedName("is_community_post") val is_community_post: Boolean?,
    @SerializedName("is_online") val is_online: Boolean?,
    @SerializedName("description") val description: String?,
    @SerializedName("photos") val photos: List<PostPhotoDto>?,
    @SerializedName("photo_url") val photo_url: String?,
    @SerializedName("audios") val audios: List<TrackDto>?,
    @SerializedName("poll") val poll: PollDto?,
    @SerializedName("created_at") val created_at: String?,
    @SerializedName("likes_count") var likes_count: Int,
    @SerializedName("comments_count") var comments_count: Int,
    @SerializedName("is_liked") var is_liked: Boolean,
    @SerializedName("is_repost") val is_repost: Boolean?,
    @SerializedName("is_pinned") var is_pinned: Boolean?,
    @SerializedName("parent_post") val parent_post: PostDto?
)
