package com.elnono.popitka2

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Turns the server's created_at text ("2024-05-01T18:30:00", or with a space, fractions or a zone
 * after the seconds) into the short forms posts and messages show; text that does not parse is
 * shown as it came.
 */
object DateTimeUtils {
    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own. Cutting to 19 characters
     * drops fractions and zone, for example "2024-05-01T18:30:00.123Z" to "2024-05-01 18:30:00",
     * read in the device zone.
     */
    private fun parse(raw: String) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw.replace('T', ' ').take(19))

    fun formatPostDateTime(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // The example gives "01.05.2024 18:30". Any parse failure returns the raw text.
        return try { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(parse(raw)!!) } catch (e: Exception) { raw }
    }

    fun formatChatMessageTime(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        return try { SimpleDateFormat("HH:mm", Locale.US).format(parse(raw)!!) } catch (e: Exception) { raw }
    }
}
