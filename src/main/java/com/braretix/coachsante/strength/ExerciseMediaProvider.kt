package com.braretix.coachsante.strength

import android.graphics.Bitmap

/**
 * Fournisseur des images du mouvement pour une fiche de la bibliothèque.
 */
interface ExerciseMediaProvider {
    /**
     * Images du mouvement de [e] ; [maxSize] borne leur taille.
     */
    suspend fun frames(e: LibraryExercise, maxSize: Int = 480): List<Bitmap>
}
