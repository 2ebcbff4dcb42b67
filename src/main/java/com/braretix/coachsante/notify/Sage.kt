/*
 * Sage implements Voice by turning a facts object, or a few plain values, into a Message with a
 * French title and body. Each override builds its text with string templates, and some add an
 * extra sentence only when a flag or an optional value calls for it. The object keeps no state, so
 * its methods can be called in any order.
 */
package com.braretix.coachsante.notify

import com.braretix.coachsante.notify.KeyNotify.Message

/**
 * Voix du Sage : sobre, maximes concises.
 */
object Sage : Voice {

    /**
     * Because this when is an expression, it must cover every MorningMood value, so a new mood
     * needs its own branch here. Each branch puts f.text first, then one line of advice.
     */
    override fun morning(f: MorningFacts): Message = when (f.mood) {
        MorningMood.SICK -> Message(
            "Le corps parle, écoute-le",
            "${f.text} Une journée de repos aujourd'hui en épargne d'autres demain."
        )
        MorningMood.REST -> Message(
            "Le repos fait partie du chemin",
            "${f.text} Ce n'est pas une journée qui compte, c'est l'année."
        )
        MorningMood.ONE_ONLY -> Message(
            "Choisir, c'est durer",
            "${f.text} Une séance faite avec soin vaut mieux que deux faites à moitié."
        )
        MorningMood.CAREFUL -> Message(
            "La mesure est une force",
            "${f.text} Aller moins vite aujourd'hui, c'est aller plus loin."
        )
        MorningMood.GO -> Message(
            "Une bonne nuit est une graine",
            "${f.text} Ce que tu en fais aujourd'hui s'ajoute à tout le reste."
        )
    }

    override fun evening(f: EveningFacts): Message = Message(
        "Le sommeil est un placement",
        buildString {
            // Each sentence ends with its own space, so the next append can follow it directly.
            // The order of the appends is the order of the sentences in the message.
            append("Au lit vers ${f.bed}, réveil vers ${f.wake} : ${f.sleepFor}. ")
            append("Dès ${f.windDown}, la lumière baisse. ")
            append("Ce n'est pas une nuit qui compte, c'est cent nuits.")
            // When debt is null, this sentence is skipped. Otherwise the leading space separates
            // it from the fixed sentence before it. For example, a debt of "2 h" yields " Tu as 2
            // h de retard …".
            f.debt?.let { append(" Tu as $it de retard ; le corps finit toujours par les réclamer.") }
            // This sentence is appended last, after the optional debt sentence, and only when
            // cappedEarly is true.
            if (f.cappedEarly) append(" Plus tôt ne serait pas mieux : le sommeil ne se force pas.")
        }
    )

    override fun journal(filled: Int): Message = Message(
        "Ce qui est noté peut changer",
        "Deux minutes pour écrire ta journée. Les habitudes qu'on regarde finissent par se transformer."
    )

    override fun sleepless(): Message = Message(
        "Une nuit manque",
        "Aucune nuit reçue depuis hier soir. Dis à Halyn ce qu'il en est : une nuit oubliée fausse tout le reste."
    )

    /**
     * The advice is joined straight onto whatever markersLine returns, with no separator added
     * here.
     */
    override fun illness(markers: String?): Message = Message(
        "Le corps murmure avant de crier",
        markersLine(markers) +
            "Ralentis aujourd'hui pour ne pas t'arrêter demain. Ce n'est pas un diagnostic."
    )

    override fun workout(f: WorkoutFacts): Message = Message(
        "${f.type}, ${f.minutes} min : une pierre de plus",
        "${f.line}. La forme se construit séance après séance, jamais en une."
    )

    override fun watchData(session: String): Message = Message(
        "Ce qui n'est pas mesuré s'efface",
        "Rien reçu de ta montre pour « $session ». Vérifie l'enregistrement : cette séance compte pour la suite."
    )

    override fun aiReply(preview: String): Message = Message(
        "Halyn t'a répondu. Lis à tête reposée.",
        preview
    )

    /**
     * For example, avgBpm 95 and minutes 20 give "95 bpm au repos depuis 20 min." followed by the
     * stress advice.
     */
    override fun unusual(e: HeartEpisode, variant: Int): Message = Message(
        "Ton cœur s'agite sans bouger",
        "${e.avgBpm} bpm au repos depuis ${e.minutes} min. " +
            "Le stress d'un instant passe ; celui qui dure pèse sur ton âge biologique. Respire."
    )

    override fun nightHeart(e: HeartEpisode, variant: Int): Message = Message(
        "La nuit devrait être calme",
        "${e.avgBpm} bpm sans bouger, en pleine nuit. Laisse retomber. Le repos de cette nuit est la force de demain."
    )

    /**
     * When last is false, the message is the regular reminder. When it is true, the title shows
     * the remaining time (minutesLeft 15 gives "Il reste 15 min") and the body offers tomorrow as
     * an alternative.
     */
    override fun sessionReminder(f: SessionFacts): Message = if (!f.last) Message(
        "La régularité bat l'intensité",
        "« ${f.names} » est prévue, avant ${f.deadline}. Chaque séance tenue s'ajoute aux autres."
    ) else Message(
        "Il reste ${f.minutesLeft} min",
        "« ${f.names} » avant ${f.deadline}, ou demain. " +
            "Ce qui compte, c'est la régularité sur des mois."
    )

    override fun lateScreen(f: LateScreenFacts): Message = Message(
        "${f.clock}. Ce que ${f.app} te prend, ta nuit le perd",
        "${f.minutes} min déjà. Pose le téléphone : les nuits d'aujourd'hui préparent tes années."
    )

    /**
     * The if forms the right-hand operand of the concatenation, so the caffeine sentence is added
     * only when afternoon is true. For example, level 20 with afternoon false gives just "20 %.
     * Une pause …".
     */
    override fun energyLow(f: EnergyFacts): Message = Message(
        "L'énergie se gère comme un capital",
        "${f.level} %. Une pause maintenant vaut mieux qu'une panne ce soir." +
            if (f.afternoon) " Le café d'après 14 h se paie la nuit." else ""
    )

    override fun travelAway(utc: String, shift: String): Message = Message(
        "Ailleurs, un autre rythme ($utc)",
        "$shift. Choisis ton heure : le corps suit ce qu'on lui donne."
    )

    override fun travelReturn(city: String): Message = Message(
        "Retour à $city",
        "Touche pour reprendre l'heure de $city et ton rythme habituel."
    )

    override fun lateCoffee(f: CoffeeFacts): Message = Message(
        "Ce café-ci, ou ta nuit",
        "Nuit courte (${f.slept}). Dernier café maintenant ; après, c'est ta nuit qui paierait."
    )

    override fun sleepDebt(f: DebtFacts): Message = Message(
        "${f.debt} de sommeil en retard",
        "Deux soirs, 30 min plus tôt${early(f.earlyBed) { " (vers $it ce soir)" }}. " +
            "Pas plus d'1 h de grasse matinée. Une dette se rembourse par la régularité, pas en une nuit."
    )

    override fun bestRecovery(f: BestFacts): Message = Message(
        "Ta meilleure récupération du mois",
        "${f.recovery} %. Voilà ce que donnent les bonnes habitudes. " +
            if (f.session) "Mets-la au service de ta séance." else "Retiens ce qui t'y a mené."
    )

    override fun bedtimeStreak(nights: Int): Message = Message(
        "$nights soirs à l'heure",
        "C'est soir après soir que se construit ton âge biologique."
    )

    /**
     * Each wake-goal kind has its own wording. FULL, PARTIAL and KEPT report held against of,
     * while REACHED shows the target instead of the time.
     */
    override fun wakeGoal(f: WakeGoalFacts): Message = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> Message(
            "Réveil à ${f.time}",
            "${f.held} matins sur ${f.of}. C'est la régularité qui déplace l'horloge, " +
                "pas la volonté d'un jour. Encore ${f.left}."
        )

        WakeGoalFacts.Kind.PARTIAL -> Message(
            "Un pas plus court : ${f.time}",
            "${f.held} matins sur ${f.of}. ${f.moved} min gagnées. Lent est encore un chemin."
        )

        WakeGoalFacts.Kind.KEPT -> Message(
            "On garde ${f.time}",
            "${f.held} matin${if (f.held > 1) "s" else ""} sur ${f.of}. On ne recule pas, on consolide."
        )

        WakeGoalFacts.Kind.REACHED -> Message(
            "${f.target}, enfin",
            "Le plus dur commence : le garder. Chaque matin compte."
        )
    }

    override fun morphoReminder(days: Int): Message = Message(
        "Le corps change lentement, puis on le voit",
        "$days jours depuis ta dernière analyse. " +
            "Trois photos dans les mêmes conditions suffisent pour mesurer le chemin."
    )
}
