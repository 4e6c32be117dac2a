/*
 * Removes a track from this community's radio playlist on the IO dispatcher, then reloads the
 * radio studio tab. Any failure shows a toast instead.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CommunityActivity.removeRadioTrack(item: RadioTrackItemDto) {
        try {
            withContext(Dispatchers.IO) {
                NetworkConfigManager.api.removeTrackFromRadioPlaylist(communityId, item.id)
            }
            loadRadioStudioTab() // обновляем

}catch(e: Exception){
    Toast.makeText(this, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
}
}
