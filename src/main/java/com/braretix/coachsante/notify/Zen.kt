/*
 * Zen is a Voice that turns each fact object into a KeyNotify.Message title and body in a calm,
 * breath-centred tone. Every method only builds strings from its arguments and holds no state, so
 * calls can come in any order. The persona is named Halyn in the reply title.
 */
package com.braretix.coachsante.notify

/**
 * Halyn : une voix posée et douce, tournée vers la respiration et la pause.
 */
object Zen : Voice {
    /**
     * Both `when` expressions are used as values, so each must cover every mood, and a new mood
     * needs a branch in both. The body starts with f.text, so text "Bonne nuit." with GO gives
     * "Bonne nuit. Respire. Avance à ton rythme."
     */
    override fun morning(f: MorningFacts): KeyNotify.Message =
        KeyNotify.Message(
            when (f.mood) {
                MorningMood.SICK -> "Repos et chaleur"
                MorningMood.REST -> "Aujourd'hui, le repos"
                MorningMood.ONE_ONLY -> "Une seule chose à la fois"
                MorningMood.CAREFUL -> "Avance en douceur"
                MorningMood.GO -> "Une journée claire s'ouvre"
            },
            when (f.mood) {
                MorningMood.SICK -> "${f.text} Laisse ton corps faire son travail."
                MorningMood.REST -> "${f.text} Ne rien faire, c'est aussi avancer."
                MorningMood.ONE_ONLY -> "${f.text} Choisis, et laisse le reste."
                MorningMood.CAREFUL -> "${f.text} Écoute ton souffle avant d'accélérer."
                MorningMood.GO -> "${f.text} Respire. Avance à ton rythme."
            },
        )

    /**
     * The body is built in a fixed order: wind-down advice, then wake time and sleep length, then
     * two optional sentences.
     */
    override fun evening(f: EveningFacts): KeyNotify.Message {
        val title = "Vers ${f.bed}, le sommeil t'attend"
        val body = buildString {
            // The trailing space is needed because the next sentence is appended with no
            // separator.
            append("À ${f.windDown}, baisse la lumière, pose le téléphone, respire lentement. ")
            append("Réveil vers ${f.wake} : ${f.sleepFor} de repos.")
            // The debt sentence is added only when f.debt is non-null; like the capped sentence,
            // it brings its own leading space.
            f.debt?.let { append(" Un peu de sommeil à retrouver ($it).") }
            if (f.cappedEarly) append(" Inutile de te coucher plus tôt : laisse venir le sommeil.")
        }
        return KeyNotify.Message(title, body)
    }

    override fun journal(filled: Int): KeyNotify.Message =
        KeyNotify.Message(
            "Un regard sur ta journée",
            "Deux minutes pour noter ce que tu as vécu. Observer, sans juger.",
        )

    override fun sleepless(): KeyNotify.Message =
        KeyNotify.Message(
            "Ta nuit n'est pas arrivée",
            "Aucun sommeil reçu depuis hier soir. Dis simplement ce qu'il en est.",
        )

    /**
     * Whatever markersLine returns for markers, including for null, is placed directly before the
     * advice with no separator added here.
     */
    override fun illness(markers: String?): KeyNotify.Message =
        KeyNotify.Message(
            "Ton corps demande du calme",
            "${markersLine(markers)}Ralentis, bois, repose-toi. Ce n'est pas un diagnostic.",
        )

    override fun workout(f: WorkoutFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Séance accomplie : ${f.type}, ${f.minutes} min",
            "${f.line}. Respire, étire-toi, laisse le corps récupérer.",
        )

    override fun watchData(session: String): KeyNotify.Message =
        KeyNotify.Message(
            "Les mesures se font attendre",
            "Rien reçu de ta montre pour « $session ». Vérifie qu'elle a bien enregistré la séance.",
        )

    override fun aiReply(preview: String): KeyNotify.Message =
        KeyNotify.Message("Halyn t'a répondu", preview)

    /**
     * Text comes only from the episode's numbers, so avgBpm 110 and minutes 12 read "110 bpm au
     * repos depuis 12 min".
     */
    override fun unusual(e: HeartEpisode, variant: Int): KeyNotify.Message =
        KeyNotify.Message(
            "Ton cœur s'accélère",
            "${e.avgBpm} bpm au repos depuis ${e.minutes} min. Inspire lentement… expire " +
                "plus lentement encore. Laisse passer la vague.",
        )

    override fun nightHeart(e: HeartEpisode, variant: Int): KeyNotify.Message =
        KeyNotify.Message(
            "La nuit est calme, ton cœur moins",
            "${e.avgBpm} bpm au repos. Respire lentement, laisse le corps se poser.",
        )

    /**
     * When f.last is false, the reminder cites the deadline; otherwise it cites minutesLeft and
     * offers tomorrow as an equal choice.
     */
    override fun sessionReminder(f: SessionFacts): KeyNotify.Message =
        if (!f.last) {
            KeyNotify.Message(
                "Un moment pour ton corps",
                "« ${f.names} » est prévue aujourd'hui, avant ${f.deadline}. " +
                    "Quand le moment viendra, commence simplement.",
            )
        } else {
            KeyNotify.Message(
                "Encore un peu de temps",
                "« ${f.names} » dans les ${f.minutesLeft} min, ou demain. Les deux vont bien.",
            )
        }

    override fun lateScreen(f: LateScreenFacts): KeyNotify.Message =
        KeyNotify.Message(
            "${f.clock}. Laisse ${f.app} pour demain",
            "Pose le téléphone. Trois respirations lentes. Le sommeil viendra.",
        )

    /**
     * The afternoon sentence is joined through an `if` expression that yields an empty string
     * otherwise, so level 35 in the afternoon ends with "… dehors. Le café peut attendre demain."
     */
    override fun energyLow(f: EnergyFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Ton énergie baisse",
            "${f.level} %. Ferme les yeux une minute. Respire. Puis quelques pas dehors." +
                if (f.afternoon) " Le café peut attendre demain." else "",
        )

    override fun lateCoffee(f: CoffeeFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Le dernier café, en conscience",
            "Nuit courte (${f.slept}). Savoure ce café maintenant, puis laisse la journée ralentir.",
        )

    /**
     * The middle clause comes from early, called with f.earlyBed and a lambda that formats the
     * bedtime in parentheses. The concatenation order keeps that clause before the final period.
     */
    override fun sleepDebt(f: DebtFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Rendre au corps ce qui lui manque",
            "${f.debt} de sommeil à retrouver. Deux soirs, 30 min plus tôt" +
                early(f.earlyBed) { " (vers $it ce soir)" } +
                ". Le matin, un réveil sans excès.",
        )

    /**
     * With f.session true, the sentence ends by pointing the energy at the session; otherwise it
     * closes with a plain period.
     */
    override fun bestRecovery(f: BestFacts): KeyNotify.Message =
        KeyNotify.Message(
            "Ton corps est reposé",
            "Récupération ${f.recovery} %, la plus haute du mois. Accueille cette énergie" +
                if (f.session) ", et offre-la à ta séance." else ".",
        )

    override fun bedtimeStreak(nights: Int): KeyNotify.Message =
        KeyNotify.Message(
            "$nights soirs en accord avec ton rythme",
            "La régularité s'installe. Continue, simplement.",
        )

    /**
     * Each wake-goal kind gets its own message. FULL and PARTIAL report held out of the total and
     * the minutes moved, KEPT repeats f.time, and REACHED names f.target instead of f.time.
     */
    override fun wakeGoal(f: WakeGoalFacts): KeyNotify.Message = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
            "Prochain réveil : ${f.time}",
            "${f.held} matins sur ${f.of}. Le rythme s'installe, ${f.moved} min plus " +
                "tôt. Simplement.",
        )
        WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
            "Un pas plus court : ${f.time}",
            "${f.held} matins sur ${f.of}. On avance de ${f.moved} min, à ton rythme.",
        )
        WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
            "On reste à ${f.time}",
            "Le corps a son temps. On garde la même heure, sans forcer.",
        )
        WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
            "${f.target}, ton nouveau rythme",
            "Tu y es arrivé pas à pas. Accueille la lumière du matin.",
        )
    }

    override fun morphoReminder(days: Int): KeyNotify.Message =
        KeyNotify.Message(
            "Un mois a passé",
            "Trois photos, sans attente. On observe simplement le chemin parcouru en $days jours.",
        )

    /**
     * The shift text opens the body, and the question about which clock to follow comes after it.
     */
    override fun travelAway(utc: String, shift: String): KeyNotify.Message =
        KeyNotify.Message(
            "Un nouveau fuseau : $utc",
            "$shift. Quelle heure veux-tu suivre ?",
        )

    /**
     * The city appears in both the title and the tap prompt.
     */
    override fun travelReturn(city: String): KeyNotify.Message =
        KeyNotify.Message(
            "De retour à $city",
            "Touche pour revenir à l'heure de $city, en Actif.",
        )
}
