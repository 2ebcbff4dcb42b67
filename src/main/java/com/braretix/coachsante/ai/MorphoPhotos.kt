package com.braretix.coachsante.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Clichés de morphologie : pris dans le cache de l'app, jamais dans la galerie,
 * et effacés une fois leur jour passé.
 */
object MorphoPhotos {
    private const val DIR = "morpho"
    private const val WORK = "morpho-purge"

    const val GALLERY_NOTE =
        "Les photos choisies dans ta galerie y restent : supprime-les toi-même si tu le souhaites."

    const val PRIVACY =
        "Prises dans Halyn, elles ne vont pas dans ta galerie. Elles sont envoyées une seule fois à l'IA pour l'analyse, ne sont jamais enregistrées sur nos serveurs ni dans ta conversation, et nous n'y avons pas accès. Elles sont effacées de ton téléphone à la fin de la journée : seul le rapport écrit est gardé."

    /** Même cadre à chaque analyse. */
    val CONDITIONS = listOf(
        "Le matin, au réveil, à jeun, après être passé aux toilettes",
        "En sous-vêtements, toujours les mêmes d'une analyse à l'autre",
        "Même endroit et même lumière, de face (pas en contre-jour)",
        "Téléphone à hauteur de la taille, à environ 2 m, en entier dans la photo",
        "Debout, détendu, bras le long du corps : de face, de profil, puis de dos",
    )

    fun dir(ctx: Context) = File(ctx.cacheDir, DIR).apply { mkdirs() }

    /**
     * Horodatée ET datée du jour : le nom dit quand c'était, et la purge sait quand effacer.
     * Plusieurs angles se prennent le même jour, n les garde distincts et dans l'ordre.
     */
    fun newFile(ctx: Context, n: Int, today: LocalDate = LocalDate.now()) =
        File(dir(ctx), "corps_${today}_${n}_${System.currentTimeMillis()}.jpg")

    /**
     * Efface les photos d'un jour antérieur à aujourd'hui et celles dont le nom ne porte
     * pas de date (toutes si [all]). Garde celles d'aujourd'hui. Renvoie le nombre effacé.
     */
    fun purge(ctx: Context, today: LocalDate = LocalDate.now(), all: Boolean = false): Int {
        // listFiles returns null if the directory can't be read, and that case counts as empty.
        val files = dir(ctx).listFiles() ?: emptyArray()
        // Deletes when all is set, when the name has no parseable date, or when the date is before
        // today. Files dated today or later are kept. With today 2024-05-10, a file named for
        // 2024-05-09 is deleted and one for 2024-05-10 is kept.
        val doomed = files.filter { all || !(dayOf(it.name)?.isBefore(today) == false) }
        doomed.forEach { it.delete() }
        return doomed.size
    }

    /** La date portée par le nom, ou null si le fichier ne suit pas notre format. */
    fun dayOf(name: String): LocalDate? = Regex("""corps_(\d{4}-\d{2}-\d{2})_""")
        .find(name)?.groupValues?.get(1)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * Purge tout de suite, puis planifie la purge une minute après le prochain minuit local
     * (au moins deux minutes d'attente).
     */
    fun schedule(ctx: Context) {
        purge(ctx) // purge immédiate, sans attendre minuit
        val zone = ZoneId.systemDefault()
        // atStartOfDay takes the zone into account, so a day-saving change still lands on real
        // local midnight.
        val midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The wait until midnight is raised to at least one minute, then one more minute is added.
        // At 23:59:30 that gives 30 s, raised to 60 s, for a total of 120 s.
        val delay = (midnight - System.currentTimeMillis()).coerceAtLeast(60_000L) + 60_000L

        // REPLACE keeps a single pending purge, and each call restarts its delay.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            WORK, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(PurgeWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build(),
        )
    }

    class PurgeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
        override suspend fun doWork(): Result {
            purge(applicationContext)
            // Se replanifie tant qu'il reste des photos dans le répertoire.
            if (dir(applicationContext).listFiles()?.isNotEmpty() == true) schedule(applicationContext)
            return Result.success()
        }
    }
}
