/*
 * Reads a URI's whole content into memory, or returns null when no stream opens.
 */
package com.elnono.popitka2

import android.net.Uri

fun ChatActivity.readImageBytes(uri: Uri): ByteArray? {
    val inputStream = contentResolver.openInputStream(uri) ?: return null
    return inputStream.use { it.readBytes() }
}
