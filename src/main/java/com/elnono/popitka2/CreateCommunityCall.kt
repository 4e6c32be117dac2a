/*
 * Forwards five prebuilt multipart text parts to the API's createCommunity call and returns its
 * response.
 */
package com.elnono.popitka2

suspend fun createCommunityCall(
    namePart: okhttp3.RequestBody,
    linkPart: okhttp3.RequestBody,
    descPart: okhttp3.RequestBody,
    onlyAdminsPart: okhttp3.RequestBody,
    themePart: okhttp3.RequestBody
): CreateCommunityResponse {
    return NetworkConfigManager.api.createCommunity(namePart, linkPart, descPart, onlyAdminsPart, themePart, null)
}
