package com.braretix.coachsante.ui.screens

import android.content.Context
import android.net.Uri

/** Octets de la photo, ou null en cas d'erreur de lecture. */
internal fun readPhotoBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    // A null stream from the resolver also yields null.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
