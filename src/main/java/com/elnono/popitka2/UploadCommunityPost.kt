package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Аудио, вопрос и варианты опроса могут быть `null` — тогда эти части не отправляются.
 * `fileParts` может быть пустым списком, тогда передаём `null` вместо списка.
 */
suspend fun uploadCommunityPost(
    descPart: RequestBody,
    commIdPart: RequestBody,
    fileParts: List<MultipartBody.Part>,
    audioIdsPart: RequestBody?,
    pollQuestionPart: RequestBody?,
    pollChoicesPart: RequestBody?,
    websiteUrlPart: RequestBody
): UploadPostResponse {
    return NetworkConfigManager.api.uploadPost(
        descPart, commIdPart,
        if (fileParts.isEmpty()) null else fileParts,
        audioIdsPart, pollQuestionPart, pollChoicesPart, websiteUrlPart
    )
}
