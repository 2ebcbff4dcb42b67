package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.components.BuddyMood
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tuto d'accueil où Halyn montre l'essentiel de l'App.
 *
 * La cible de chaque étape est résolue à partir du registre d'ancres [targets].
 */
object DiscoveryTour {
    // Clé KV : "1" tant que le tuto reste à montrer, "0" une fois acquitté.
    private const val PENDING = "discovery_tour_pending"

    /** Registre des ancres : clé logique -> rectangle. */
    val targets = mutableStateMapOf<String, Rect>()

    /** Le tuto est affiché. */
    val active = MutableStateFlow(false)

    /** Un tuto a été demandé. */
    val requested = MutableStateFlow(false)

    /**
     * Only the exact value "1" counts, so a missing key or "0" means nothing is pending.
     */
    suspend fun pending(kv: KvDao): Boolean = kv.get(PENDING) == "1"

    /** Demande le tuto et le marque en attente. */
    suspend fun request(kv: KvDao) {
        // The in-memory flag is set before the write, so if put fails, requested stays true for
        // this process while the stored flag keeps its old value.
        requested.value = true
        kv.put(KvEntity(PENDING, "1"))
    }

    /** Acquitte le tuto : il n'est plus en attente. */
    suspend fun done(kv: KvDao) {
        // Same order as request: if the write fails, requested is already false but the stored
        // value stays as it was.
        requested.value = false
        kv.put(KvEntity(PENDING, "0"))
    }

    /** Étapes du tuto. [keys] désigne la ou les ancres ciblées. */
    data class Step(
        val title: String,
        val text: String,
        val keys: List<String>,
        val mood: BuddyMood = BuddyMood.PLAYFUL,
        val action: String = "Suivant",
    )

    /**
     * A null or blank name gives the generic greeting. The welcome step has no keys, so it targets
     * no anchor. The other steps name keys looked up in targets, and a step lists several keys
     * when it highlights more than one anchor.
     */
    fun steps(firstName: String?): List<Step> {
        val hello = if (firstName.isNullOrBlank()) "Bienvenue." else "Bienvenue, $firstName."
        return listOf(
            Step(
                hello,
                "Je suis Halyn. Je te montre l'essentiel en 7 étapes, ça prend une minute.",
                emptyList(),
                mood = BuddyMood.EXCITED,
                action = "C'est parti",
            ),
            Step(
                "Tes 3 scores du jour",
                "Sommeil, récupération, effort. Touche une tuile pour voir ce qui l'a fait bouger.",
                listOf("home.scores", "home.tiles"),
            ),
            Step(
                "Remonte le temps",
                "Glisse vers la gauche ou la droite pour changer de jour. Touche « Bonjour » pour ouvrir le calendrier.",
                listOf("home.title"),
            ),
            Step(
                "Malade, blessé, en pause ?",
                "Dis-le ici. J'adapte mes conseils, et rien ne compte comme raté.",
                listOf("home.status"),
            ),
            Step(
                "Le Journal, chaque soir",
                "Quelques questions en 30 secondes : café, alcool, écrans, stress. Je relie tes habitudes à tes nuits.",
                listOf("tab.journal"),
            ),
            Step(
                "L'Activité",
                "Tes séances, ton programme, tes pas. Lance une séance ici : ta montre suit ton cœur, série par série.",
                listOf("tab.activity"),
            ),
            Step(
                "Parle-moi",
                "Touche-moi pour me poser une question ou me demander d'agir : ajuster ta séance, noter un rappel. Appui long : actions rapides.",
                listOf("coach"),
            ),
            Step(
                "Ton espace",
                "Ton profil, ta montre, tes dossiers de santé et tous les réglages. Tu peux revoir ce tuto ici.",
                listOf("home.profile"),
                mood = BuddyMood.HAPPY,
                action = "Choisir ma personnalité",
            ),
        )
    }
}
