package com.braretix.coachsante.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.braretix.coachsante.data.prefs.Profile

// Writes the bitmap as a new JPEG in the app's files dir, deletes the previous
// photo file, and returns the new path, or null if anything fails.
fun orbeProfilePhotoPath(context: Context, profile: Profile, bitmap: Bitmap): String? =
    runCatching {
        // A timestamped name gives each save a new path, separate from the old photo.
        val dest = java.io.File(context.filesDir, "profile_photo_${System.currentTimeMillis()}.jpg")
        dest.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The old file is deleted only after the new one is written.
        profile.photoPath?.let { java.io.File(it) }
            ?.takeIf { it.exists() && it != dest }
            ?.delete()
        dest.absolutePath
    }.getOrNull()
