/*
 * Reloads the activity's master track list for the chosen tab from one of four sources: the player
 * service's current playlist, the my-audio API, the catalog API, or downloaded tracks converted to
 * DTOs. Network and cache reads run on the IO dispatcher, while list updates and view changes stay
 * on the caller's context. After loading, it marks whether the adapter is on the catalog tab,
 * refilters by the search box text and scrolls to the playing track. Any exception shows a toast,
 * and the loading spinner is hidden in every case.
 */
package com.elnono.popitka2

import android.view.View
import android.widget.Toast
import com.elnono.popitka2.AudioActivity.TabMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AudioActivity.loadTracksForMode(mode: TabMode) {
    try {
        when (mode) {

            TabMode.CURRENT -> {
                // With no bound player service, this tab shows an empty list.
                val currentServiceList = playerService?.currentPlaylist ?: emptyList()
                masterTrackList.clear()
                masterTrackList.addAll(currentServiceList)
            }

            TabMode.MY_AUDIO -> {
                val list = withContext(Dispatchers.IO) { getMyAudioTracks() }
                // The list is cleared only after the fetch returns, so a failed request leaves the
                // previous list in place.
                masterTrackList.clear()
                masterTrackList.addAll(list)
            }

            TabMode.ALL_AUDIO -> {
                val list = withContext(Dispatchers.IO) { loadAllAudioTracks() }
                masterTrackList.clear()
                masterTrackList.addAll(list)

                // A full page, such as 50 items for a limit of 50, means more may exist, while
                // fewer means the end of the catalog was reached.
                hasMoreItems = list.size >= currentLimit
            }

            TabMode.OFFLINE -> {
                val localList = withContext(Dispatchers.IO) { loadLocalTracks() }
                masterTrackList.clear()
                // Downloaded tracks keep their server path; the player finds the local copy by id.
                val dtoList = localList.map { track ->
                    AudioTrackDto(
                        id = track.serverId,
                        title = track.title,
                        artist = track.artist,
                        file_path = track.filePath,
                        created_at = null
                    )
                }
                masterTrackList.addAll(dtoList)
            }
        }

        adapter.setIsCatalogTab(mode == TabMode.ALL_AUDIO)

        // Reapplies any text already typed in the search box to the newly loaded list.
        val currentQuery = etSearchQuery.text.toString().trim()
        filterDisplayedList(currentQuery)

        scrollToPlayingTrack(isTabSwitch = true)

    } catch (e: Exception) {
        Toast.makeText(this, "Ошибка загрузки: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on both success and failure, so the spinner never stays visible.
        pbLoading.visibility = View.GONE
    }
}
