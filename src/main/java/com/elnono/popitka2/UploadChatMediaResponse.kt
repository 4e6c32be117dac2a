/*
 * Single-field holder for the chat media file name, which is non-null.
 */
package com.elnono.popitka2

data class UploadChatMediaResponse(
    val file_name: String
)
