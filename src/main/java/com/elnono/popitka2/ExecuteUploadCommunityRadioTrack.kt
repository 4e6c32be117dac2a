/*
 * Forwards caller-built title, artist and file parts to the upload call for activity.communityId
 * and returns its BaseResponse; failures propagate.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody

suspend fun executeUploadCommunityRadioTrack(
    activity: CommunityActivity,
    titlePart: RequestBody,
    artistPart: RequestBody,
    filePart: MultipartBody.Part
): BaseResponse {
    return NetworkConfigManager.api.uploadCommunityRadioTrack(
        activity.communityId,
        titlePart,
        artistPart,
        filePart
    )
}
