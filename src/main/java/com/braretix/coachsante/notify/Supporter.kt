/*
 * Supplies the upbeat French wording for the app's notifications by implementing Voice as a
 * stateless object. Each override turns a facts object or a few plain values into a
 * KeyNotify.Message holding a title and a body, so calls can come in any order and share nothing.
 * Most bodies are built by string templates around the caller's values. A few bodies also splice
 * in the output of helpers (markersLine, pick, early) between fixed fragments.
 */
package com.braretix.coachsante.notify

/**
 * The optimist: upbeat, encouraging wording for every notification.
 */
object Supporter : Voice {
    /**
     * The when is used as an expression with no else branch, so it must cover every MorningMood
     * value and a new mood will not compile until it gets a branch here. Each body starts with
     * f.text followed by a space.
     */
    override fun morning(f: MorningFacts): KeyNotify.Message = when (f.mood) {
        MorningMood.SICK -> KeyNotify.Message(
            "Repos, et on revient plus fort !",
            "${f.text} Prends bien soin de toi, je t'attends pour la suite !",
        )
        MorningMood.REST -> KeyNotify.Message(
            "Le repos, c'est aussi gagner !",
            "${f.text} Les meilleurs savent récupérer. Demain, on repart plus fort !",
        )
        MorningMood.ONE_ONLY -> KeyNotify.Message(
            "Une séance, mais une belle !",
            "${f.text} Choisis-la et donnes-y tout, je crois en toi !",
        )
        MorningMood.CAREFUL -> KeyNotify.Message(
            "Journée à doser, et tu vas gérer !",
            "${f.text} Même en douceur, chaque minute compte. Je suis derrière toi !",
        )
        MorningMood.GO -> KeyNotify.Message(
            "ÉNORME nuit ! On y va ! 🚀",
            "${f.text} C'est ta journée, fonce !",
        )
    }

    /**
     * The body is assembled in a fixed order: the wind-down sentence ends with a space, and each
     * optional sentence starts with one. This keeps the sentences separated whichever optional
     * parts are present. With debt null and cappedEarly false, the body is just the wind-down and
     * wake sentences.
     */
    override fun evening(f: EveningFacts): KeyNotify.Message {
        val title = "Mission sommeil : au lit vers ${f.bed} ! 🌙"
        val body = buildString {
            append("Dès ${f.windDown}, écrans de côté, et c'est parti pour ${f.sleepFor} de sommeil. ")
            append("Réveil vers ${f.wake}, frais comme jamais !")
            // A null debt skips the catch-up sentence entirely rather than printing a placeholder.
            f.debt?.let { append(" On récupère tes $it de retard, tu vas y arriver !") }
            if (f.cappedEarly) append(" Pas plus tôt, sinon tu tournerais dans ton lit : garde ton rythme !")
        }
        return KeyNotify.Message(title, body)
    }

    override fun journal(filled: Int) = KeyNotify.Message(
        "Ton journal, deux minutes et c'est gagné !",
        "Alcool, écrans, repas : chaque entrée aide Halyn à te faire progresser. Allez !",
    )

    override fun sleepless() = KeyNotify.Message(
        "Pas de nuit reçue, tout va bien ?",
        "Aucune nuit depuis hier soir. Dis-le à Halyn et on adapte ta journée ensemble !",
    )

    /**
     * The string returned by markersLine goes directly before the fixed advice, with no separator
     * added here.
     */
    override fun illness(markers: String?) = KeyNotify.Message(
        "On lève le pied, et on revient plus fort",
        markersLine(markers) +
            "Aujourd'hui, la victoire, c'est de te reposer : eau, repos, coucher tôt. Ce n'est pas un diagnostic.",
    )

    override fun workout(f: WorkoutFacts) = KeyNotify.Message(
        "ÉNORME ! ${f.type} bouclée en ${f.minutes} min 💥",
        "${f.line}. Tu assures, continue comme ça !",
    )

    // Nothing arrived from the watch for this session: nudge the user to check it.
    override fun watchData(session: String) = KeyNotify.Message(
        "Ta séance mérite d'être comptée !",
        "Rien reçu de ta montre pour « $session ». Vérifie qu'elle " +
            "l'a bien enregistrée, ce travail doit compter !",
    )

    override fun aiReply(preview: String) =
        KeyNotify.Message("Halyn t'a répondu, viens voir ! 🙌", preview)

    /**
     * Both wordings are passed to pick together with variant. The first wording uses only avgBpm,
     * while the second also states the episode's minutes.
     */
    override fun unusual(e: HeartEpisode, variant: Int) = pick(
        listOf(
            KeyNotify.Message("Ton cœur s'emballe ! 💓", "${e.avgBpm} bpm sans bouger ! Bonne nouvelle ou gros stress ? Deux minutes de respiration et tu repars à fond."),
            KeyNotify.Message("Tu fais du sport là, ou c'est le stress ?", "${e.avgBpm} bpm assis depuis ${e.minutes} min ! Pause respiration, et on repart."),
        ),
        variant,
    )

    override fun nightHeart(e: HeartEpisode, variant: Int) = KeyNotify.Message(
        "Ton cœur fait des heures sup' !",
        "${e.avgBpm} bpm au calme, en pleine nuit. Respire lentement, le sommeil va revenir, tu gères !",
    )

    /**
     * When f.last is true, the closing wording is chosen instead, and it adds minutesLeft before
     * the deadline.
     */
    override fun sessionReminder(f: SessionFacts) = if (!f.last) {
        KeyNotify.Message(
            "Ta séance t'attend, on y va ! 💪",
            "« ${f.names} » est au programme ! Tu as jusqu'à ${f.deadline}, et je sais que tu vas la faire !",
        )
    } else {
        KeyNotify.Message(
            "Dernière ligne droite !",
            "« ${f.names} » : encore ${f.minutesLeft} min avant ${f.deadline}. Même courte, c'est une victoire !",
        )
    }

    override fun lateScreen(f: LateScreenFacts) = KeyNotify.Message(
        "${f.clock}, et toujours sur ${f.app} ?",
        "${f.minutes} min déjà ! Pose le téléphone : ta meilleure journée de demain commence par ton sommeil.",
    )

    /**
     * The if expression is the right operand of +, so the coffee sentence is appended only for
     * afternoon dips. For example, level 30 with afternoon false gives "30 %. 10 minutes dehors et
     * tu repars plein pot !".
     */
    override fun energyLow(f: EnergyFacts) = KeyNotify.Message(
        "Petite baisse d'énergie, rien de grave !",
        "${f.level} %. 10 minutes dehors et tu repars plein pot !" +
            if (f.afternoon) " Et on oublie le café, ta nuit te dira merci !" else "",
    )

    override fun travelAway(utc: String, shift: String) = KeyNotify.Message(
        "Nouveau fuseau ($utc), l'aventure continue ! ✈️",
        "$shift. Quelle heure on suit ?",
    )

    override fun travelReturn(city: String) = KeyNotify.Message(
        "Bon retour à $city !",
        "Touche pour repasser en Actif, à l'heure de $city. On reprend !",
    )

    override fun lateCoffee(f: CoffeeFacts) = KeyNotify.Message(
        "Dernier café, et on assure !",
        "Nuit courte (${f.slept} pour ${f.need}). Prends ton café maintenant, comme ça ta nuit de ce soir sera top !",
    )

    /**
     * The result of early(f.earlyBed) with its lambda is spliced between the two fixed fragments.
     * Any text it contributes lands right after "deux soirs".
     */
    override fun sleepDebt(f: DebtFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Mission rattrapage : tu vas y arriver !",
            "${f.debt} de retard cette semaine. 30 min plus tôt au lit deux soirs" +
                early(f.earlyBed) { " (vers $it ce soir)" } +
                ", grasse matinée d'1 h maximum, et c'est réglé !",
        )

    /**
     * The parentheses make the whole conditional the concatenated operand. The record sentence
     * ends with a space so either closing sentence follows cleanly.
     */
    override fun bestRecovery(f: BestFacts) = KeyNotify.Message(
        "MEILLEURE RÉCUP DU MOIS ! 🏆",
        "${f.recovery} %, record battu ! " +
            (if (f.session) "Ta séance va être énorme !" else "Profite de cette forme !"),
    )

    override fun bedtimeStreak(nights: Int) = KeyNotify.Message(
        "$nights soirs de suite au lit à l'heure, ÉNORME ! 🔥",
        "Quelle régularité ! On vise le palier suivant ?",
    )

    /**
     * This is an exhaustive when over Kind with no else branch, so adding a kind requires a branch
     * here. FULL, PARTIAL and KEPT all mention time, and FULL and PARTIAL also use left or moved.
     */
    override fun wakeGoal(f: WakeGoalFacts): KeyNotify.Message = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
            "${f.held} sur ${f.of}, ÉNORME ! 🔥",
            "On passe à ${f.time} ! Encore ${f.left} et ${f.target} est à toi !",
        )
        WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
            "On avance quand même ! 💪",
            "${f.held} matins sur ${f.of} : ${f.moved} min de gagnées. Réveil à ${f.time}, on y va !",
        )
        WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
            "On ne lâche rien ! 💪",
            "${f.held} sur ${f.of} cette fois. On reste à ${f.time} et on repart de plus belle !",
        )
        // REACHED mentions only target, in both the title and the body.
        WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
            "OBJECTIF ATTEINT : ${f.target} ! 🎉",
            "Quelle discipline ! Ton réveil reste à ${f.target}, on garde ce cap !",
        )
    }

    override fun morphoReminder(days: Int) = KeyNotify.Message(
        "C'est l'heure de voir tes progrès ! 💪",
        "$days jours depuis ta dernière analyse : on refait les photos et on fête chaque changement !",
    )
}
