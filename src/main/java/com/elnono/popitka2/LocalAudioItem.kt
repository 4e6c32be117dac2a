/*
 * Holds one audio file's id, content Uri, tags, length in milliseconds and size in bytes.
 */
package com.elnono.popitka2

import android.net.Uri

data class LocalAudioItem(
    val id: Long,
    val uri: Uri,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val displayName: String
)
