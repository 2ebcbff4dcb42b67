/*
 * Implements the Voice interface as a stateless singleton that turns fact objects into title and
 * body pairs wrapped in KeyNotify.Message, in a teasing, familiar French tone. Each override is a
 * pure function of its arguments: it interpolates fields of the given facts into fixed text,
 * choosing among fixed wordings with `when` over enum values or with if/else on boolean flags. The
 * heart-episode methods build a two-element list of messages and pass it to pick with the caller's
 * variant, so which message appears depends on pick. No fields are shared between calls, so the
 * methods can be called in any order and from any thread without setup.
 */
package com.braretix.coachsante.notify

/**
 * Taquin : voix complice et moqueuse des notifications.
 */
object Taquin : Voice {

    // — Matin ———————————————————————————————————————————————————————————————
    override fun morning(f: MorningFacts): KeyNotify.Message = when (f.mood) {
        // The `when` is used as the return value, so it must cover every MorningMood constant;
        // adding a constant to that enum breaks compilation here until a branch is written. Every
        // body starts with f.text and a space, and the mood only changes the title and the closing
        // sentence.
        MorningMood.GO -> KeyNotify.Message(
            "Allez, debout la marmotte \uD83D\uDE0F",
            "${f.text} Ta montre dit que tu es en forme, alors pas d'excuse aujourd'hui.",
        )
        MorningMood.ONE_ONLY -> KeyNotify.Message(
            "Une séance, pas un marathon",
            "${f.text} Garde un peu de jus pour ce soir \uD83D\uDE09",
        )
        MorningMood.CAREFUL -> KeyNotify.Message(
            "Pas tout à fait frais, hein ?",
            "${f.text} On y va mollo, ce ne sont pas les Jeux olympiques.",
        )
        MorningMood.REST -> KeyNotify.Message(
            "Journée canapé validée",
            "${f.text} Pour une fois que ta montre te donne raison, profites-en.",
        )
        MorningMood.SICK -> KeyNotify.Message(
            "Mode plaid activé \uD83D\uDECB\uFE0F",
            "${f.text} Tisane, série et on ne bouge plus.",
        )
    }

    // — Soir ————————————————————————————————————————————————————————————————
    override fun evening(f: EveningFacts): KeyNotify.Message = KeyNotify.Message(
        "${f.bed}, au lit, et sans négocier \uD83D\uDE0F",
        buildString {
            // The first sentence ends with a trailing space, while each optional sentence below
            // starts with a leading space, so the parts always join with exactly one space between
            // them.
            append("Les vidéos de chats attendront demain : dès ${f.windDown}, on range le téléphone. ")
            // The wake time and sleep length are printed as given; the values come already
            // formatted in EveningFacts and nothing is converted here.
            append("Réveil vers ${f.wake}, ça te fait ${f.sleepFor} de sommeil.")
            // A null debt leaves the sentence out; any non-null value is inserted through its
            // string form, so an empty or zero debt would still produce the sentence.
            f.debt?.let { append(" Et tu as $it de retard, petit couche-tard.") }
            if (f.cappedEarly) {
                // Added only when cappedEarly is true, as the last sentence, after the debt
                // sentence if there is one.
                append(" Pas la peine de te coucher avec les poules non plus, tu fixerais le plafond.")
            }
        },
    )

    // — Journal —————————————————————————————————————————————————————————————
    override fun journal(filled: Int): KeyNotify.Message = KeyNotify.Message(
        "Alors, cette journée ? Raconte \uD83D\uDE0F",
        "Alcool, écrans, pizza à minuit… Ton journal veut tout savoir. " +
            "Promis, Halyn ne juge pas (beaucoup).",
    )

    // — Capteurs : aucune nuit reçue ————————————————————————————————————————
    override fun sleepless(): KeyNotify.Message = KeyNotify.Message(
        "Nuit blanche ou montre en grève ? \uD83E\uDD89",
        "Aucune nuit reçue depuis hier soir. Fête, insomnie ou série jusqu'à " +
            "l'aube ? Dis-le à Halyn.",
    )

    // — Nudge de corps (jamais un diagnostic) ———————————————————————————————
    override fun illness(markers: String?): KeyNotify.Message = KeyNotify.Message(
        "Ton corps râle un peu",
        markersLine(markers) +
            "Plaid, tisane et pas d'exploit aujourd'hui. Ce n'est pas un " +
            "diagnostic. Mais ce n'est pas le jour pour jouer les héros.",
    )

    // — Fin de séance ———————————————————————————————————————————————————————
    override fun workout(f: WorkoutFacts): KeyNotify.Message = KeyNotify.Message(
        "Et voilà, ${f.minutes} min de ${f.type} dans la poche \uD83D\uDCAA",
        "${f.line}. Tu as le droit de frimer un peu.",
    )

    // — Montre muette ———————————————————————————————————————————————————————
    override fun watchData(session: String): KeyNotify.Message = KeyNotify.Message(
        "Ta montre a séché la séance ? \u231A",
        "Rien reçu pour « $session ». Elle était à ton poignet, ou elle " +
            "regardait depuis le banc ?",
    )

    // — Réponse IA prête ———————————————————————————————————————————————————
    override fun aiReply(preview: String): KeyNotify.Message = KeyNotify.Message(
        "Halyn t'a répondu, viens voir \uD83D\uDE0F",
        preview,
    )

    // — Anomalie cardiaque ——————————————————————————————————————————————————
    /** Éveil : une des variantes, choisie par [variant]. */
    override fun unusual(e: HeartEpisode, variant: Int): KeyNotify.Message =
        pick(
            listOf(
                KeyNotify.Message(
                    "Ton cœur s'emballe… \uD83D\uDC98",
                    "Tu viens de croiser l'amour de ta vie ? ${e.avgBpm} bpm alors que tu " +
                        "n'as pas bougé d'un pouce.",
                ),
                KeyNotify.Message(
                    "Tu fais du sport là, ou c'est le stress ? \uD83D\uDE0F",
                    "${e.avgBpm} bpm sur ta chaise depuis ${e.minutes} min. Soit c'est un " +
                        "film d'horreur, soit c'est un mail de ton chef.",
                ),
            ),
            variant,
        )

    /** Nuit : une des variantes, choisie par [variant]. */
    override fun nightHeart(e: HeartEpisode, variant: Int): KeyNotify.Message =
        pick(
            listOf(
                KeyNotify.Message(
                    "Alors, on fait du sport de chambre ? \uD83D\uDE0F",
                    "${e.avgBpm} bpm en pleine nuit, zéro pas au compteur… " +
                        "Halyn ne pose pas de questions. Enfin, presque.",
                ),
                KeyNotify.Message(
                    "Soirée agitée ? \uD83D\uDE0F",
                    "Ton cœur fait la fête à ${e.avgBpm} bpm alors que tu n'as pas fait " +
                        "un pas. On ne juge pas.",
                ),
            ),
            variant,
        )

    // — Rappel de séance programmée —————————————————————————————————————————
    /** Rappel ordinaire, ou dernier rappel avant l'échéance. */
    override fun sessionReminder(f: SessionFacts): KeyNotify.Message =
        if (!f.last) {
            // Ordinary reminder, used whenever last is false: it names the deadline but not the
            // minutes left.
            KeyNotify.Message(
                "Ta séance te fait les yeux doux \uD83D\uDE0F",
                "« ${f.names} » t'attend depuis ce matin. Le canapé peut bien patienter jusqu'à ${f.deadline}, non ?",
            )
        } else {
            // Final reminder: the title carries the deadline and the body carries minutesLeft, for
            // example 20 gives "plus que 20 min".
            KeyNotify.Message(
                "Dernière chance avant ${f.deadline} ⏰",
                "« ${f.names} », plus que ${f.minutesLeft} min. Après, Halyn fera comme s'il n'avait rien vu.",
            )
        }

    /** Écran encore allumé tard le soir. */
    override fun lateScreen(f: LateScreenFacts): KeyNotify.Message {
        // The title joins the clock and the app name, and the body starts with the minutes; all
        // three are inserted as given by LateScreenFacts.
        val line = KeyNotify.Message(
            "${f.clock}, toujours sur ${f.app} ? \uD83D\uDC40",
            "${f.minutes} min… Le dernier, promis ? Ton oreiller commence à se sentir délaissé.",
        )
        // The message is returned unchanged; the local variable adds no further step.
        return line
    }

    /** Énergie basse. */
    override fun energyLow(f: EnergyFacts): KeyNotify.Message {
        // The suffix finishes the body's last sentence. With afternoon false the body ends right
        // after "10 minutes" with a period; with afternoon true a comma clause about coffee is
        // inserted before the period.
        val coffee = if (f.afternoon) ", et l\u00e2che cette énième tasse de caf\u00e9." else "."
        // The level is followed by " %", so a level of 20 with afternoon false reads "20 %
        // d'énergie… Va prendre l'air 10 minutes.".
        return KeyNotify.Message(
            "Batterie faible \uD83E\uDEAB",
            "${f.level} % d'énergie… Va prendre l'air 10 minutes$coffee",
        )
    }

    /** Dernier café de la journée. */
    override fun lateCoffee(f: CoffeeFacts): KeyNotify.Message = KeyNotify.Message(
        "Le dernier petit noir, c'est maintenant \u2615",
        "${f.slept} de sommeil… Je sais, le café te fait de l'œil. Dernier service " +
            "maintenant, après la machine ferme.",
    )

    // — Sommeil et récupération —————————————————————————————————————————————
    /** Dette de sommeil. */
    override fun sleepDebt(f: DebtFacts): KeyNotify.Message = KeyNotify.Message(
        "${f.debt} de sommeil en retard, oups \uD83D\uDE05",
        "Petit plan de sauvetage : au lit 30 min plus tôt deux soirs" +
            early(f.earlyBed) { " (vers $it ce soir)" } +
            ", et la grasse mat' plafonnée à 1 h. Ton oreiller te remerciera.",
    )

    /** Meilleure récupération du mois. */
    override fun bestRecovery(f: BestFacts): KeyNotify.Message = KeyNotify.Message(
        "Qui c'est le plus frais du mois ? \uD83D\uDE0E",
        "Récup ${f.recovery} %, record battu. " +
            if (f.session) "Plus aucune excuse pour sécher ta séance !"
            else "Plus aucune excuse pour rester sur le canapé !",
    )

    // — Coucher et réveil ———————————————————————————————————————————————————
    /** Plusieurs soirs de suite au lit à l'heure. */
    override fun bedtimeStreak(nights: Int): KeyNotify.Message = KeyNotify.Message(
        "$nights soirs de suite au lit à l'heure ? Qui es-tu ? \uD83D\uDE0F",
        "On ne te reconnaît plus. Continue, ça te va bien.",
    )

    /**
     * Chooses one of four wordings from f.kind and reads only the fields that this wording needs.
     */
    override fun wakeGoal(f: WakeGoalFacts): KeyNotify.Message {
        // The target is read once and used in two branches: FULL, where it ends the body, and
        // REACHED, where it opens the title.
        val target = f.target
        // The `when` is the return value, so it must list every WakeGoalFacts.Kind; a new kind
        // fails to compile here until it gets its own message.
        return when (f.kind) {
            // FULL reports held out of of, the new time, and how many steps are left before the
            // target.
            WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
                "${f.held} sur ${f.of} ? Mais qui es-tu ? \uD83D\uDE0F",
                "On passe à ${f.time}. Encore ${f.left} et tu verras enfin à quoi " +
                    "ressemble $target.",
            )
            // PARTIAL contrasts the minutes actually moved with the full step. With held 4, of 5,
            // moved 5 and step 10, the body reads "4 matins sur 5. On avance de 5 min, pas 10."
            WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
                "Presque parfait… presque \uD83D\uDE0F",
                "${f.held} matins sur ${f.of}. On avance de ${f.moved} min, pas " +
                    "${f.step}. Le bouton « répéter », on en parle ?",
            )
            // KEPT says the time stays at f.time; it uses only held, of and time.
            WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
                "Ton oreiller a gagné cette manche",
                "${f.held} sur ${f.of}. On reste à ${f.time}. Revanche demain ?",
            )
            // REACHED reads only the target, so its message ignores the held and of counts.
            WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
                "$target. Pour de vrai. \uD83C\uDF89",
                "Je l'avoue, je n'y croyais qu'à moitié. Bravo.",
            )
        }
    }

    // — Photo morpho ————————————————————————————————————————————————————————
    override fun morphoReminder(days: Int): KeyNotify.Message = KeyNotify.Message(
        "Le miroir a des choses à te dire \uD83D\uDE0F",
        "Ça fait $days jours. Trois photos, et on voit ensemble ce que tes " +
            "séances ont vraiment changé.",
    )

    // — Voyage ——————————————————————————————————————————————————————————————
    override fun travelAway(utc: String, shift: String): KeyNotify.Message =
        KeyNotify.Message("On voyage sans prévenir ? ✈️ ($utc)", "$shift. Quelle heure on prend ?")

    /**
     * Only the city name is inserted; the body asks the user to tap to switch back to Actif on
     * that city's time.
     */
    override fun travelReturn(city: String): KeyNotify.Message =
        KeyNotify.Message("Les vacances sont finies ? \uD83D\uDE0F", "Touche pour repasser en Actif, à l'heure de $city.")
}
