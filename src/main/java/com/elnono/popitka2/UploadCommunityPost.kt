package com.elnono.popitka2

import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Параметры создания поста — три `Ref.ObjectRef` (аудио, вопрос и варианты опроса).
 * Если соответствующих данных нет, `element` остаётся `null` и передаётся как есть.
 * `fileParts` может быть пустым списком, тогда передаём `null` вместо списка.
 */
suspend fun uploadCommunityPost(
    descPart: RequestBody,
    commIdPart: RequestBody,
    fileParts: List<MultipartBody.Part>,
    audioIdsPart: Ref.ObjectRef<RequestBody?>,
    pollQuestionPart: Ref.ObjectRef<RequestBody?>,
    pollChoicesPart: Ref.ObjectRef<RequestBody?>,
    websiteUrlPart: RequestBody
): UploadPostResponse {
    val api = NetworkConfigManager.api
    return api.uploadPost(
        descPart, commIdPart,
        if (fileParts.isEmpty()) null else fileParts,
        audioIdsPart.element, pollQuestionPart.element, pollChoicesPart.element, websiteUrlPart
    )
}
