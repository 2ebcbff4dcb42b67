package com.braretix.coachsante.data.demo

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.PointEntity
import java.time.LocalDate
import java.time.ZoneId

/**
 * Seeder de démonstration : pose quelques points fictifs (bilan hebdo, séance, nuit).
 * Chaque jeu est une phase distincte gardée par sa propre clé kv via [once], ce qui
 * permet d'ajouter un nouveau seeder sans que les phases déjà posées soient rejouées.
 */
object DemoSeeder {

    /**
     * Changing this key makes databases already seeded under it receive the demo points again.
     */
    private const val KEY = "demo_seeded_v1"

    /** Hooks modules (seeders additionnels), exécutés dans la phase `demo_extra_v1`. */
    val extraSeeders: MutableList<suspend (AppDatabase, ZoneId) -> Unit> = mutableListOf()

    /**
     * A phase counts as done as soon as its key exists, whatever the stored value. The marker is
     * written only after block returns, so if block throws, the phase runs again on the next call.
     */
    private suspend fun once(db: AppDatabase, key: String, block: suspend () -> Unit) {
        if (db.kv().get(key) != null) return
        block()
        db.kv().put(KvEntity(key, "1"))
    }

    /**
     * Each phase below is guarded separately, so a phase already marked is skipped while later
     * ones still run.
     */
    suspend fun seedIfNeeded(db: AppDatabase, zone: ZoneId = ZoneId.systemDefault()) {
        // Exemples de musculation — phase indépendante, une seule fois.
        once(db, "demo_strength_v1") { com.braretix.coachsante.strength.StrengthDemo.seed(db, zone) }
        // Programmes préfaits de musculation (v2), une seule fois.
        once(db, "demo_routines_v2") {
            // Routines are seeded without the zone, so they do not depend on today's date.
            com.braretix.coachsante.strength.StrengthDemo.seedRoutines(db)
        }
        // Hooks modules : tous exécutés ensemble dans une seule phase.
        once(db, "demo_extra_v1") { extraSeeders.forEach { it(db, zone) } }

        // --- Le reste : les points de démo (points/recommandations) ne sont posés qu'une fois. ---
        if (db.kv().get(KEY) != null) return

        // Every timestamp is relative to today in the given zone: points land on today-3 at 20:02,
        // today-1 at 19:48 and today at 07:52.
        val today = LocalDate.now(zone)
        val pts = listOf(
            PointEntity(
                kind = "WEEKLY",
                createdAt = epochMillisAt(zone, today.minusDays(3), 20, 2),
                sourceModified = epochMillisAt(zone, today.minusDays(3), 20, 2),
                title = "📈 Semaine solide, sommeil à surveiller",
                summary = "Quatre séances cette semaine pour une charge dans ta zone optimale. " +
                    "Ta VFC est restée dans ta plage normale, signe que tu encaisses bien. " +
                    "Point faible : deux couchers après minuit qui ont creusé une petite dette de sommeil.",
                adviceJson = """["Vise 3 couchers avant 23 h 30 cette semaine","Garde une séance facile après la sortie longue du samedi"]""",
                tagsJson = """["hebdo","regularite"]""",
                sourceKey = "weekly:demo",
                model = "démo",
                day = today.minusDays(3).toString(),
            ),
            PointEntity(
                kind = "WORKOUT",
                createdAt = epochMillisAt(zone, today.minusDays(1), 19, 48),
                sourceModified = epochMillisAt(zone, today.minusDays(1), 19, 48),
                title = "💪 Séance de force bien dosée",
                summary = "Une heure de musculation avec 70 % du temps en zones 1 à 3 : un effort " +
                    "franc sans emballer le cardio. Ta FC est redescendue de 32 bpm en une minute " +
                    "après la fin, une bonne récupération. Ton effort du jour entre dans la plage cible.",
                adviceJson = """["Hydrate-toi ce soir (500 ml de plus)","Évite l'écran au lit pour garder ton endormissement rapide"]""",
                tagsJson = """["effort","force"]""",
                sourceKey = "workout:demo",
                model = "démo",
                day = today.minusDays(1).toString(), // séance de la veille
            ),
            PointEntity(
                kind = "SLEEP",
                createdAt = epochMillisAt(zone, today, 7, 52),
                sourceModified = epochMillisAt(zone, today, 7, 52),
                title = "😴 Nuit réparatrice, journée favorable",
                summary = "Tu as dormi au-dessus de ton besoin avec un sommeil profond bien placé en " +
                    "début de nuit. Ta FC au repos est dans ta base et ta VFC légèrement au-dessus : " +
                    "ta récupération permet une séance plus soutenue aujourd'hui. Ton endormissement a été rapide.",
                adviceJson = """["Profite de la journée pour ta séance la plus exigeante","Garde ton heure de coucher habituelle ce soir"]""",
                tagsJson = """["sommeil","recuperation"]""",
                sourceKey = "sleep:$today",
                model = "démo",
                day = today.toString(), // nuit d'aujourd'hui
            ),
        )
        // The marker is written last, so an exception during the inserts leaves KEY unset and the
        // whole set is inserted again next time.
        pts.forEach { db.points().insert(it) }
        db.kv().put(KvEntity(KEY, "1"))
    }

    /**
     * For a wall time skipped by a daylight-saving change, atZone shifts it forward by the gap.
     */
    private fun epochMillisAt(zone: ZoneId, d: LocalDate, h: Int, m: Int): Long =
        d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
}
