/*
 * Returns the activity cache manager's list of downloaded tracks.
 */
package com.elnono.popitka2

suspend fun AudioActivity.loadLocalTracks(): List<LocalTrack> = cacheManager.getAllDownloaded()
