/*
 * Immutable value record pairing a server track id with its local file path and download flag.
 */
package com.elnono.popitka2

data class LocalTrack(
    val serverId: Int,
    val title: String,
    val artist: String,
    val filePath: String,
    val localFilePath: String,
    val durationSec: Int,
    val isDownloaded: Boolean
)
