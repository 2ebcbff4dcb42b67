package com.braretix.coachsante.ui.screens.biology

import android.content.Context
import android.net.Uri

/**
 * Reads a picked photo's bytes, or null if the stream can't be opened or the read fails.
 */
internal suspend fun readPhotoBytes(context: Context, uri: Uri): ByteArray? = runCatching {
  // use closes the stream even if readBytes throws; a null stream yields null.
  context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
