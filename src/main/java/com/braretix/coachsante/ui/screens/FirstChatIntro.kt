package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Accueil du premier chat : ce que le coach PEUT faire, si l'accueil a
 * déjà été vu, et la demande d'ouverture en attente.
 */
object FirstChatIntro {
    /**
     * seen and markSeen both use this key; renaming it drops every stored flag, so the intro shows
     * again.
     */
    private const val SEEN = "first_chat_intro_seen"

    /** Les six rôles qu'on assume, une ligne chacun. */
    val abilities: List<Pair<ImageVector, String>> = listOf(
        Lucide.moon to "Lire toutes tes données, minute par minute : nuits, récup, effort, stress, journal, et t'expliquer ta journée.",
        Lucide.bell to "Programmer pour toi : rappels et notifications, points de suivi réguliers, réveil et objectif d'heure de réveil, rendez-vous dans ton agenda.",
        Lucide.pencil to "Modifier tes données : corriger une mesure fausse, ajouter une nuit ou une sieste, remplir ton journal, retirer une séance, te mettre en pause ou malade.",
        Lucide.dumbbell to "Créer et ajuster tes séances et programmes, changer un exercice en pleine séance, monter tes charges, lancer ta musique.",
        Lucide.target to "Fixer tes objectifs et retenir ce qui compte pour toi (douleurs, contraintes, préférences).",
        Lucide.fileText to "Lire tes documents de santé (bilan sanguin en photo, compte rendu) et te préparer un bilan à partager.",
    )

    /**
     * Only the exact value "1" counts as seen; a missing key or any other value reads as not seen.
     */
    suspend fun seen(kv: KvDao): Boolean = kv.get(SEEN) == "1"

    suspend fun markSeen(kv: KvDao) {
        kv.put(KvEntity(SEEN, "1"))
    }

    /**
     * La demande d'ouverture en attente, ou null si elle est absente
     * ou vide.
     */
    suspend fun pendingAsk(kv: KvDao): String? =
        kv.get("first_chat_ask")?.takeIf { it.isNotBlank() }

    suspend fun clearAsk(kv: KvDao) {
        // The ask is blanked rather than deleted; pendingAsk treats blank as absent, so it then
        // returns null.
        kv.put(KvEntity("first_chat_ask", ""))
    }
}
