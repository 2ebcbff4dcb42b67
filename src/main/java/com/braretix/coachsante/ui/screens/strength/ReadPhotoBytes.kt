/*
 * Reads all bytes behind a content URI, or returns null if opening or reading throws.
 */
package com.braretix.coachsante.ui.screens.strength

import android.content.Context
import android.net.Uri

internal fun readPhotoBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
