package com.braretix.coachsante.ui.screens.strength

import android.graphics.Bitmap
import com.braretix.coachsante.strength.ExercisePhotos

/** Miniature de la photo d'un exercice, chargée à la taille 160. */
private fun loadExercisePhoto(photoKey: String): Bitmap? =
    ExercisePhotos.load(photoKey, 160)
