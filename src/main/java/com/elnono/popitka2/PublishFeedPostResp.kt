package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The feed's upload: the community upload with the empty community_id part that marks a post for
 * the user's own wall, and the empty website_url.
 */
suspend fun publishFeedPostResp(
    textPart: RequestBody,
    photoParts: List<MultipartBody.Part>,
    audioPart: RequestBody?,
    communityIdPart: RequestBody,
    pollQuestionPart: RequestBody?,
    pollOptionsPart: RequestBody?
): UploadPostResponse = uploadCommunityPost(
    textPart, communityIdPart, photoParts, audioPart, pollQuestionPart, pollOptionsPart,
    NetworkConfigManager.createPartFromString("")
)
