package com.braretix.coachsante.strength

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Médias exds (GIF animé, vignette) d'une fiche. Le serveur de médias n'est pas joignable : seuls
 * les fichiers déjà présents dans le cache (`files/exds/`) ou embarqués (`assets/exercises/exds/`)
 * sont servis ; sinon null, et l'écran retombe sur les images locales.
 */
class ExdsMedia(private val context: Context) {
    private val dir = File(context.filesDir, "exds")

    /** Fichier local du média [name], copié des assets au besoin ; null s'il n'existe nulle part. */
    suspend fun file(name: String): File? = withContext(Dispatchers.IO) {
        val f = File(dir, name.substringAfterLast('/'))
        if (f.isFile) return@withContext f
        runCatching {
            context.assets.open("exercises/exds/$name").use { input ->
                dir.mkdirs()
                val tmp = File(dir, f.name + ".part")
                try {
                    tmp.outputStream().use { input.copyTo(it) }
                    check(tmp.renameTo(f))
                } finally {
                    tmp.delete()
                }
            }
            f
        }.getOrNull()
    }

    /** Vignette [name] décodée, ou null. */
    suspend fun thumb(name: String): Bitmap? = file(name)?.let { f ->
        withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.path) }
    }
}
