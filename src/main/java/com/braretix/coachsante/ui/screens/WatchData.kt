/*
 * Builds the French texts used when a night's watch data has not fully arrived: a popup question,
 * a waiting line and a help message for the conversation. Every text reads its times from a
 * Pending, whose lastData is the last received data time, never earlier than end. The help message
 * has two parts: a visible part ending in a ⟦choix⟧ line, and a context block for Halyn that
 * repeats the same two replies. openHelp notes in the key-value store that help was opened for the
 * night, then starts the conversation through the caller's ask callback.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.F
import java.time.LocalDate
import kotlinx.coroutines.launch

// Textes et ouverture de l'aide quand les données de la montre ne sont pas
// encore toutes arrivées.
object WatchData {

    const val TITLE = "Je n'ai pas encore reçu toutes les données de ta montre"
    /**
     * OK_REPLY and NOTHING_REPLY repeat the two choices written out in helpMessage; changing one
     * text without the other makes them differ.
     */
    const val OK_REPLY = "C'est réglé, les données arrivent"
    const val NOTHING_REPLY = "Tout a été fait, mais ça ne change rien"

    // Une nuit dont les données de la montre ne sont pas encore toutes arrivées.
    data class Pending(val date: LocalDate, val onset: Long, val wake: Long,
                       val end: Long, val lastDataAt: Long?) {
        // Dernière donnée reçue, jamais avant la fin des données de la nuit.
        val lastData: Long get() = lastDataAt?.coerceAtLeast(end) ?: end
    }

    fun popupText(p: Pending): String =
        "Ces horaires te semblent normaux ? Je te pose la question parce que " +
            "les données de ta montre ne sont pas encore arrivées. Si c'est " +
            "bien ta nuit, je m'en sers tout de suite pour tes analyses."

    /**
     * Uses lastData, not lastDataAt: with end at 07:10 and lastDataAt at 06:50, or lastDataAt
     * null, the line shows 07:10.
     */
    fun waitingLine(p: Pending): String =
        "En attente des données de ta montre · dernière donnée reçue à ${F.time(p.lastData)}"

    /**
     * The date is formatted by LocalDate.toString (yyyy-MM-dd), so each night has its own marker.
     */
    fun marker(p: Pending): String = "watch-help:${p.date}"

    // Le message que voit la personne, suivi du contexte destiné à Halyn.
    fun helpMessage(p: Pending): String {
        // The final ⟦choix⟧ line lists both replies separated by "|", the form the context below
        // asks Halyn to reuse for buttons.
        val visible = "Je n'ai pas encore reçu toutes les données de ta montre : " +
            "pour l'instant, ta nuit s'arrête à **${F.time(p.end)}** et la dernière " +
            "donnée reçue date de **${F.time(p.lastData)}**. " +
            "On règle ça ensemble, pas à pas :\n\n" +
            "1. **Ouvre Halyn sur ta montre** : à l'ouverture, elle envoie " +
            "tout ce qu'elle a mesuré.\n" +
            "2. **Vérifie que ta montre est connectée** à ton iPhone " +
            "(Bluetooth) ou à Internet (Wi-Fi).\n" +
            "3. **Sur ton iPhone** : vérifie qu'il a bien Internet et " +
            "que Halyn y est autorisé dans l'app Santé.\n" +
            "4. **Même compte** : Halyn doit être connecté au même compte " +
            "sur l'iPhone et sur ce téléphone.\n" +
            "5. **Force l'envoi** : ici, va dans Réglages › Apple Watch " +
            "et appuie sur « Forcer l'actualisation ».\n\n" +
            "Dis-moi où tu en es.\n" +
            "⟦choix⟧ C'est réglé, les données arrivent | " +
            "Tout a été fait, mais ça ne change rien"
        // Gives Halyn the night's times and the add_sleep rules: the added sleep starts at end,
        // and a wake time at or before end adds nothing.
        val context = "Conversation d'aide « données de la montre pas " +
            "encore reçues », nuit du ${p.date} (jour du réveil). Nuit reçue " +
            "pour l'instant : endormissement ${F.time(p.onset)}, réveil " +
            "supposé ${F.time(p.wake)}, fin des données de la nuit " +
            "${F.time(p.end)}, dernière donnée reçue de la montre " +
            "${F.time(p.lastData)}.\n" +
            "Consignes :\n" +
            "- Si la personne répond « C'est réglé, les données arrivent » : " +
            "réponds brièvement et chaleureusement ; la nuit, les scores et " +
            "les analyses se mettront à jour tout seuls dès l'arrivée des " +
            "données.\n" +
            "- Si elle répond « Tout a été fait, mais ça ne change rien » : " +
            "demande-lui à quelle heure elle s'est réveillée (approximativement, " +
            "ou précisément si elle le sait). Une fois l'heure donnée, complète " +
            "la nuit avec add_sleep : date = ${p.date}, start = ${F.time(p.end)} " +
            "(fin des données de la nuit), end = l'heure de réveil donnée " +
            "(HH:MM), reason = « Données de la montre non reçues ». Si " +
            "l'heure donnée est avant ou égale à ${F.time(p.end)}, la nuit " +
            "reçue est déjà juste : dis-le, n'ajoute rien. Après l'ajout, " +
            "explique simplement que la durée vient d'elle, que les phases " +
            "sont ses moyennes (moins fiable qu'une mesure) et que si les " +
            "données de la montre arrivent ensuite, elles remplaceront cet ajout.\n" +
            "- Si elle décrit un autre problème, aide-la pas à pas, sans " +
            "jargon et sans jamais parler de santé de façon médicale.\n" +
            "- Pour proposer des réponses toutes prêtes, termine ton message " +
            "par une ligne séparée exactement de la forme « ⟦choix⟧ Réponse A " +
            "| Réponse B » (2 à 4 réponses courtes, à la première personne, " +
            "telles que la personne les dirait) : l'app la remplace par " +
            "des boutons."
        // The ⟦Contexte pour Halyn⟧ line separates what the person sees from the instructions that
        // follow.
        return "$visible\n\n⟦Contexte pour Halyn⟧\n$context"
    }

    // Note l'aide comme ouverte pour cette nuit si rien n'est encore noté,
    // puis ouvre la conversation avec le message d'aide.
    fun openHelp(c: AppContainer, p: Pending,
                 ask: (kind: String, title: String, marker: String, question: String) -> Unit) {
        // The store write runs in a coroutine on the container's scope, so ask below runs without
        // waiting for it.
        c.scope.launch {
            val kv = c.db.kv()
            val k = MorningPopups.watchKey(p.date)
            // An empty or missing value is replaced by "help"; any other stored value for this
            // night is kept.
            if (kv.get(k).isNullOrEmpty()) kv.put(KvEntity(k, "help"))
        }
        // The conversation opens under kind "sommeil", tied to this night's marker.
        ask("sommeil", "Sommeil", marker(p), helpMessage(p))
    }

}
