/*
 * Writes the cropped bitmap to a new photo file on the IO dispatcher, then saves a copy of the
 * profile pointing at that file.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun orbeProfileAfterCrop(
    profile: Profile,
    context: Context,
    bitmap: Bitmap,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // A null path means writing the photo failed, so nothing is saved.
    withContext(Dispatchers.IO) { orbeProfilePhotoPath(context, profile, bitmap) }?.let { path ->
        orbeProfileSave(scope, container, profile.copy(photoPath = path))
    }
}
