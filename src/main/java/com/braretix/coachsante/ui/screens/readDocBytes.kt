package com.braretix.coachsante.ui.screens

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the picked document's bytes off the main thread.
 *  Returns null if the stream can't be opened or it can't be read. */
internal suspend fun readDocBytes(resolver: android.content.ContentResolver, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        // Open or read failures become null, and use closes the stream either way.
        runCatching {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
