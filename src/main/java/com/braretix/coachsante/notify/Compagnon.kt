/*
 * Compagnon is the single Voice implementation, turning each notification's fact object into a
 * French KeyNotify.Message made of a title and a body, with the figures already formatted by the
 * caller. It holds no state, so each method builds its message only from its arguments, plus
 * BestRecovery.WINDOW_DAYS and the helpers markersLine, pick and early. The morning and wakeGoal
 * methods pick a fixed message per enum case. The evening, energyLow, bestRecovery and
 * sessionReminder methods add or swap sentences based on boolean or nullable facts.
 */
package com.braretix.coachsante.notify

/** Une seule voix de Halyn : positive. */
object Compagnon : Voice {
    /**
     * With no else branch, this when must cover every MorningMood, so adding a mood stops
     * compilation until a message for it is written here.
     */
    override fun morning(f: MorningFacts) = when (f.mood) {
        MorningMood.SICK -> KeyNotify.Message("Récupère bien aujourd'hui",
            "${f.text} Repose-toi, je suis là.")
        MorningMood.REST -> KeyNotify.Message("Ton corps a besoin de repos",
            "${f.text} Aujourd'hui, on recharge les batteries.")
        MorningMood.ONE_ONLY -> KeyNotify.Message("Une seule séance aujourd'hui",
            "${f.text} Une belle séance vaut mieux que deux moyennes.")
        MorningMood.CAREFUL -> KeyNotify.Message("Journée à doser",
            "${f.text} Vas-y doucement, c'est déjà très bien.")
        MorningMood.GO -> KeyNotify.Message("Prêt pour ta journée",
            "${f.text} Profites-en, à ton rythme.")
    }

    /**
     * The title carries the sleep length and bedtime, and the body carries the routine that leads
     * up to it.
     */
    override fun evening(f: EveningFacts): KeyNotify.Message {
        val title = "Pour dormir ${f.sleepFor}, couche-toi vers ${f.bed}"
        // Every sentence after the first starts with a space, so optional parts can be skipped
        // without leaving double spaces. A null debt drops that sentence, and cappedEarly adds the
        // reason the bedtime is not earlier. The closing wish is always last.
        val text = buildString {
            append("Commence à te détendre vers ${f.windDown} : écrans de côté, lumière douce.")
            append(" Réveil prévu vers ${f.wake}.")
            f.debt?.let { append(" Ta dette de sommeil ajoute $it.") }
            if (f.cappedEarly) append(" Pas plus tôt : te coucher bien avant ton heure habituelle allongerait l'endormissement.")
            append(" Belle soirée !")
        }
        return KeyNotify.Message(title, text)
    }

    override fun journal(filled: Int) = KeyNotify.Message("Ton journal du jour",
        "Deux minutes pour noter ta journée : alcool, écrans, repas… " +
            "Halyn s'en sert pour comprendre ton sommeil.")

    override fun sleepless() = KeyNotify.Message("As-tu passé une journée sans dormir ?",
        "Aucune nuit reçue depuis hier soir. Dis-le à Halyn pour qu'il ajuste ta journée.")

    override fun illness(markers: String?) = KeyNotify.Message("Ton corps montre des signes à surveiller",
        "${markersLine(markers)}Lève le pied, hydrate-toi et écoute tes sensations. Ce n'est pas un diagnostic.")

    override fun workout(f: WorkoutFacts) = KeyNotify.Message("Séance terminée : ${f.type} · ${f.minutes} min",
        "${f.line}. Bravo, c'est fait !")

    override fun watchData(session: String) = KeyNotify.Message("Données de la montre non reçues",
        "As-tu bien enregistré « $session » avec ta montre ?")

    override fun aiReply(preview: String) = KeyNotify.Message("Halyn t'a répondu 💬", preview)

    /**
     * Both variants are handed to pick together with variant, so the choice between them is made
     * there and not here.
     */
    override fun unusual(e: HeartEpisode, variant: Int) = pick(listOf(
        KeyNotify.Message("Ton cœur s'emballe… 💘",
            "Tu viens de croiser l'amour de ta vie ? ${e.avgBpm} bpm depuis ${e.minutes} min " +
                "alors que tu ne bouges pas (d'habitude, vers ${e.normalBpm} au repos)."),
        KeyNotify.Message("Grosse émotion ?",
            "Ton cœur bat à ${e.avgBpm} alors que tu es au calme depuis ${e.minutes} min. " +
                "Une petite pause, quelques respirations, et ça repart."),
    ), variant)

    override fun nightHeart(e: HeartEpisode, variant: Int) = KeyNotify.Message(
        "Tu ne dors pas ?",
        "Ton cœur est à ${e.avgBpm} bpm alors que tu ne bouges pas (d'habitude, vers ${e.normalBpm} au repos). " +
            "Si le sommeil ne vient pas, respire lentement, ça aide."
    )

    /**
     * When f.last is false, the first reminder points to the deadline. When it is true, the
     * message switches to the minutes left before that deadline.
     */
    override fun sessionReminder(f: SessionFacts) = if (!f.last)
        KeyNotify.Message("Ta séance du jour t'attend",
            "« ${f.names} » est prévue aujourd'hui. Tu as jusqu'à ${f.deadline} pour la caser : " +
                "même une version courte compte.")
    else
        KeyNotify.Message("Encore un peu de temps pour ta séance",
            "« ${f.names} » : il reste ${f.minutesLeft} min avant ${f.deadline}. " +
                "Même 20 minutes, c'est mieux que rien !")

    override fun lateScreen(f: LateScreenFacts) = KeyNotify.Message(
        "${f.clock}, toujours sur ${f.app} ?",
        "Ça fait ${f.minutes} min. Ton sommeil t'attend : pose le téléphone, demain tu me remercieras.")

    override fun energyLow(f: EnergyFacts) = KeyNotify.Message(
        "Tu commences à fatiguer…",
        "Ton énergie est à ${f.level} %. Une petite pause de 5 minutes ou quelques pas dehors, et ça repart." +
            (if (f.afternoon) " Et pas de café maintenant, pour bien dormir ce soir." else ""))

    override fun lateCoffee(f: CoffeeFacts) = KeyNotify.Message(
        "Dernier café, c'est maintenant",
        "Nuit un peu courte (${f.slept} pour ${f.need} de besoin). " +
            "Si tu as envie d'un café, prends-le maintenant : plus tard, ta nuit de ce soir serait plus courte.")

    override fun sleepDebt(f: DebtFacts) = KeyNotify.Message(
        "Un petit rattrapage ce week-end ?",
        "Tu as ${f.debt} de sommeil en retard cette semaine. " +
            "Couche-toi 30 min plus tôt deux soirs de suite${early(f.earlyBed) { " (vers $it ce soir)" }}, " +
            "et pas plus d'1 h de grasse matinée : ça suffit pour te remettre d'aplomb.")

    /**
     * The title says month while the body prints BestRecovery.WINDOW_DAYS, which is currently 30,
     * so both describe the same window. The closing sentence depends on whether a session is
     * planned.
     */
    override fun bestRecovery(f: BestFacts) = KeyNotify.Message(
        "Meilleure récup du mois ! 🎉",
        "Récupération ${f.recovery} %, ton record des ${BestRecovery.WINDOW_DAYS} derniers jours. " +
            (if (f.session) "Profites-en pour ta séance." else "Profites-en bien aujourd'hui."))

    override fun bedtimeStreak(nights: Int) = KeyNotify.Message(
        "$nights soirs de suite au lit à l'heure !",
        "Bravo, ta régularité paie. Continue comme ça.")

    /**
     * As with morning, covering every Kind without an else means a new Kind must get its message
     * here.
     */
    override fun wakeGoal(f: WakeGoalFacts) = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
            "Réveil à ${f.time} dès demain ⏰",
            "${f.held} matins sur ${f.of} à l'heure, bravo ! On avance de ${f.moved} min. " +
                "Encore ${f.left} avant ${f.target}.")
        // PARTIAL reports both the step actually taken (moved) and the planned step, so the user
        // sees how much it was shortened.
        WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
            "On avance un peu : réveil à ${f.time}",
            "${f.held} matins sur ${f.of}, c'est déjà bien. On avance de ${f.moved} min au lieu de ${f.step}.")
        // The plural s is only added when held is above 1. For example, held = 1 gives "1 matin
        // sur 3", held = 0 gives "0 matin", and held = 2 gives "2 matins".
        WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
            "On garde ${f.time} pour l'instant",
            "${f.held} matin${if (f.held > 1) "s" else ""} sur ${f.of} à l'heure. " +
                "Pas grave : on reste à ${f.time} et on retente.")
        // REACHED shows target for both the goal and the alarm, and it does not use time, held or
        // moved.
        WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
            "Objectif atteint : ${f.target} 🎉",
            "Ton réveil reste à ${f.target}. Garde ce rythme, ton corps va s'y installer.")
    }

    override fun morphoReminder(days: Int) = KeyNotify.Message(
        "Un mois depuis ta dernière analyse 📸",
        "Ça fait $days jours. On refait tes photos (face, profil, dos) " +
            "pour voir comment ton corps a évolué ?")

    override fun travelAway(utc: String, shift: String) = KeyNotify.Message(
        "Nouveau fuseau détecté : $utc", "$shift. Quelle heure utiliser ?")

    override fun travelReturn(city: String) = KeyNotify.Message(
        "De retour à l'heure de $city ?",
        "Touche pour repasser en Actif et à l'heure de $city.")
}
