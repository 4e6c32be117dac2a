package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The feed's upload: api.uploadPost with the empty community_id part that marks a post for the
 * user's own wall, no files part when no photo is attached, and the empty website_url.
 */
suspend fun publishFeedPostResp(
    textPart: RequestBody,
    photoParts: List<MultipartBody.Part>,
    audioPart: RequestBody?,
    communityIdPart: RequestBody,
    pollQuestionPart: RequestBody?,
    pollOptionsPart: RequestBody?
): UploadPostResponse = NetworkConfigManager.api.uploadPost(
    textPart, communityIdPart, photoParts.ifEmpty { null }, audioPart, pollQuestionPart, pollOptionsPart,
    NetworkConfigManager.createPartFromString("")
)
