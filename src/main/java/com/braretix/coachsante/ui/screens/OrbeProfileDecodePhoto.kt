/*
 * Decodes the profile's photo file into a bitmap, giving null if decoding throws.
 */
package com.braretix.coachsante.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.braretix.coachsante.data.prefs.Profile

fun orbeProfileDecodePhoto(profile: Profile): Bitmap? =
    runCatching { BitmapFactory.decodeFile(profile.photoPath) }.getOrNull()
