/*
 * Turns fact objects into French notification messages, each a title and a body, in a blunt
 * imperative tone. Every override builds its Message straight from its arguments with string
 * templates and keeps no state, so calls may come in any order. Most bodies follow a state, order,
 * consequence pattern, usually ending with a "Sinon …" warning. A few methods choose between fixed
 * texts using a flag, an enum or a variant index.
 */
package com.braretix.coachsante.notify

import com.braretix.coachsante.notify.KeyNotify.Message

/**
 * Voix directe : un titre court, un corps `état. ordre. conséquence.`
 */
object General : Voice {

    /**
     * Each of the five MorningMood values gets its own title, and its body starts with the
     * caller's f.text followed by a mood-specific order.
     */
    override fun morning(f: MorningFacts): Message = when (f.mood) {
        MorningMood.SICK -> Message(
            "Repos complet.",
            "${f.text} Lit, eau, sommeil. Le reste attendra."
        )
        MorningMood.REST -> Message(
            "Repos. C'est un ordre.",
            "${f.text} Pas de séance aujourd'hui. Sinon ta récupération de demain restera basse."
        )
        MorningMood.ONE_ONLY -> Message(
            "Une séance. Pas deux.",
            "${f.text} Choisis la plus utile. Sinon ta récupération plonge."
        )
        MorningMood.CAREFUL -> Message(
            "Journée à doser. Pas d'excès.",
            "${f.text} Charges réduites, technique propre. Sinon tu le paieras demain en récupération."
        )
        MorningMood.GO -> Message(
            "Feu vert. Au travail.",
            "${f.text} Respecte le plan. Sinon ton effort du jour restera à plat."
        )
    }

    override fun evening(f: EveningFacts): Message {
        val title = "Au lit à ${f.bed}."
        val body = buildString {
            // For example, bed "23:00", windDown "22:00", wake "07:00" and sleepFor "8 h" give the
            // title "Au lit à 23:00." and a body that starts "Écrans coupés à 22:00. Réveil à
            // 07:00. 8 h de sommeil".
            append("Écrans coupés à ${f.windDown}. Réveil à ${f.wake}. ${f.sleepFor} de sommeil, pas une minute de moins. Sinon ta récupération de demain restera basse.")
            // When debt is null, the repayment sentence is left out; otherwise it is appended with
            // a leading space so it reads as a separate sentence.
            f.debt?.let { append(" Tu dois $it de sommeil. Rembourse.") }
            // This sentence always comes after the debt sentence, so a message with both ends on
            // the warning about going to bed earlier.
            if (f.cappedEarly) append(" Pas plus tôt : tu tournerais dans ton lit.")
        }
        return Message(title, body)
    }

    override fun journal(filled: Int): Message = Message(
        "Journal. Maintenant.",
        "Deux minutes. Alcool, écrans, repas. Sinon Halyn ne saura pas ce qui abîme ton sommeil."
    )

    override fun sleepless(): Message = Message(
        "Pas de nuit enregistrée. Rapport.",
        "Aucune nuit depuis hier soir. Réponds, que ta journée soit recalée."
    )

    override fun illness(markers: String?): Message {
        // A null or blank markers value leaves context empty, so the body starts at "Pas
        // d'intensité". Otherwise the markers become a lead sentence ending in ". ", which keeps
        // the spacing.
        val context = if (markers.isNullOrBlank()) "" else "Écarts : $markers. "
        return Message(
            "Signes à surveiller. Lève le pied.",
            "${context}Pas d'intensité aujourd'hui. Eau, repos, coucher tôt. Ce n'est pas un diagnostic."
        )
    }

    override fun workout(f: WorkoutFacts): Message = Message(
        "Séance faite. ${f.type}, ${f.minutes} min.",
        "${f.line}. Protéines, eau, sommeil. Sinon tu gâches la séance."
    )

    override fun watchData(session: String): Message = Message(
        "Montre muette. Vérifie.",
        "Aucune donnée pour « $session ». Synchronise ta montre. Sinon ta séance ne compte pas dans ta charge."
    )

    override fun aiReply(preview: String): Message = Message(
        "Halyn t'a répondu. Lis.",
        preview
    )

    /**
     * Both texts show avgBpm, but only the first shows minutes. The two candidates and the
     * caller's variant are passed to pick, which returns the message sent.
     */
    override fun unusual(e: HeartEpisode, variant: Int): Message = pick(
        listOf(
            Message(
                "Ton cœur s'emballe. Souffle 2 minutes.",
                "${e.avgBpm} bpm, sans bouger, depuis ${e.minutes} min. Pose tout. 2 minutes de respiration lente. Maintenant."
            ),
            Message(
                "Tu fais du sport là, ou c'est le stress ?",
                "${e.avgBpm} bpm assis. Respire 2 minutes. Sinon ton stress du jour va grimper."
            )
        ),
        variant
    )

    override fun nightHeart(e: HeartEpisode, variant: Int): Message = Message(
        "Il est tard. Ton cœur est à ${e.avgBpm}.",
        "Respire lentement. Couche-toi. Sinon ta récupération de demain plongera."
    )

    /**
     * The last flag switches to a final-call text that shows minutesLeft; otherwise the text only
     * names the deadline.
     */
    override fun sessionReminder(f: SessionFacts): Message =
        if (f.last) Message(
            "Dernier appel : « ${f.names} ».",
            "${f.minutesLeft} min avant ${f.deadline}. Enfile tes chaussures. Sinon, séance perdue."
        ) else Message(
            "« ${f.names} ». Aujourd'hui.",
            "Pas encore faite. Tu as jusqu'à ${f.deadline}. Sinon ta semaine d'entraînement prend du retard."
        )

    override fun lateScreen(f: LateScreenFacts): Message = Message(
        "${f.clock}. Lâche ${f.app}.",
        "${f.minutes} min, ça suffit. Téléphone posé, lumière éteinte. Sinon demain, ta récupération sera dans le rouge."
    )

    /**
     * The if expression is the right operand of +. With afternoon false it adds "", so the body
     * stops at "Maintenant." With level 30 and afternoon true, the title is "Énergie à 30 %.
     * Pause." and the no-coffee sentence is added.
     */
    override fun energyLow(f: EnergyFacts): Message = Message(
        "Énergie à ${f.level} %. Pause.",
        "10 minutes de marche dehors. Maintenant." +
            if (f.afternoon) " Pas de café. Sinon ta nuit sera courte." else ""
    )

    override fun lateCoffee(f: CoffeeFacts): Message = Message(
        "Dernier café maintenant.",
        "Nuit courte : ${f.slept}. Dernier café maintenant, sinon ta nuit sera plus courte ce soir."
    )

    /**
     * early receives earlyBed and a lambda that formats ", <value> ce soir". Its result is placed
     * right after "plus tôt", before the period.
     */
    override fun sleepDebt(f: DebtFacts): Message = Message(
        "${f.debt} de dette. On rembourse.",
        "Deux soirs : coucher 30 min plus tôt${early(f.earlyBed) { ", $it ce soir" }}. Grasse matinée : 1 h maximum. Sinon tu attaques la semaine prochaine à vide."
    )

    /**
     * The session flag selects the middle sentence. Both branches end with the same "Sinon"
     * warning.
     */
    override fun bestRecovery(f: BestFacts): Message = Message(
        "Meilleure récup du mois.",
        "${f.recovery} %. ${if (f.session) "Profites-en pour ta séance." else "Aujourd'hui, on pousse."} Sinon ce record ne sert à rien."
    )

    override fun bedtimeStreak(nights: Int): Message = Message(
        "$nights soirs à l'heure. Bien.",
        "Continue. Une soirée ratée et la série repart à zéro."
    )

    /**
     * Every kind shows held/of in its title except REACHED, which names the target instead.
     */
    override fun wakeGoal(f: WakeGoalFacts): Message = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> Message(
            "${f.held}/${f.of}. Demain : ${f.time}.",
            "Marche franchie, ${f.moved} min de gagnées. Encore ${f.left}. On ne lâche rien."
        )
        // PARTIAL reports moved against the planned step, for example 10 min instead of 20.
        WakeGoalFacts.Kind.PARTIAL -> Message(
            "${f.held}/${f.of}. Moitié de mission.",
            "Tu as raté un matin : seulement ${f.moved} min au lieu de ${f.step}. Réveil à ${f.time}. Debout dès la sonnerie."
        )
        WakeGoalFacts.Kind.KEPT -> Message(
            "${f.held}/${f.of}. Insuffisant.",
            "Pas d'avance. Réveil maintenu à ${f.time}. Pas de report, pas de rendormissement : pieds par terre à la première sonnerie."
        )
        WakeGoalFacts.Kind.REACHED -> Message(
            "Objectif ${f.target} : atteint.",
            "Mission accomplie. Maintenant, on tient. Tous les jours."
        )
    }

    override fun morphoReminder(days: Int): Message = Message(
        "Bilan du mois : photos.",
        "$days jours depuis ta dernière analyse. Face, profil, dos. On mesure les progrès."
    )

    /**
     * The shift text becomes the first sentence of the body, and a period is added after it.
     */
    override fun travelAway(utc: String, shift: String): Message = Message(
        "Nouveau fuseau : $utc. Choisis.",
        "${shift}. Quelle heure ? Réponds."
    )

    override fun travelReturn(city: String): Message = Message(
        "Retour à $city. Confirme.",
        "Touche pour repasser en Actif, à l'heure de $city."
    )
}
