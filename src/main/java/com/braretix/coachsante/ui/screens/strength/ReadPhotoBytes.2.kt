package com.braretix.coachsante.ui.screens.strength

import android.content.Context
import android.net.Uri

/** Octets bruts de la photo choisie ; null si elle ne peut pas être lue. */
private fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // A null stream or any exception while reading gives null; use closes the stream.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
