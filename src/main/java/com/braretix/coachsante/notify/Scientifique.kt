/*
 * Scientifique implements Voice by turning fact objects into French KeyNotify.Message title and
 * body pairs with a factual, figure-heavy tone. Each override builds its message only from its
 * arguments and the object holds no state. Where a choice is made, it comes from an enum (the
 * morning mood or the wake goal kind) or from a boolean or nullable field. The unusual override
 * hands its two wordings and the variant to pick. The sleepDebt override gets its optional bedtime
 * clause from early.
 */
package com.braretix.coachsante.notify

/**
 * Voix scientifique : textes factuels, chiffrés et nuancés.
 */
object Scientifique : Voice {

    /**
     * The title says whether recovery allows training, and every title starts with the same
     * recovery percentage. Because when is used as an expression over MorningMood, adding a mood
     * value breaks compilation until it gets a title here.
     */
    override fun morning(f: MorningFacts): KeyNotify.Message {
        val title = when (f.mood) {
            MorningMood.SICK ->
                "Récupération ${f.recovery} % · statut malade"
            MorningMood.GO ->
                "Récupération ${f.recovery} % : feu vert"
            MorningMood.CAREFUL ->
                "Récupération ${f.recovery} % : marge réduite"
            MorningMood.REST ->
                "Récupération ${f.recovery} % : sous ton seuil d'entraînement"
            MorningMood.ONE_ONLY ->
                "Récupération ${f.recovery} % : une séance sur deux"
        }
        // Only SICK swaps the closing sentence. It says sick days are kept out of the personal
        // baselines, while every other mood cites the 30-day baseline. Both bodies start with
        // f.text unchanged.
        val body = when (f.mood) {
            MorningMood.SICK -> "${f.text} Les jours malades sont exclus de tes bases personnelles."
            else -> "${f.text} Mesures de la nuit comparées à ta base de 30 jours."
        }
        return KeyNotify.Message(title, body)
    }

    override fun evening(f: EveningFacts): KeyNotify.Message {
        // Bedtime and predicted sleep length are shown already formatted. For example, bed "23:10"
        // and sleepFor "7 h 40" give "Coucher 23:10 → 7 h 40 de sommeil prévu".
        val title = "Coucher ${f.bed} → ${f.sleepFor} de sommeil prévu"
        val body = buildString {
            append("Réveil prévu ${f.wake}. ")
            append("Détente conseillée dès ${f.windDown} ")
            append("(lumière basse, écrans coupés : l'endormissement est en général plus rapide).")
            // A null debt leaves out the whole sentence. The fixed text before it ends with "."
            // and no space, so each optional sentence starts with its own space.
            f.debt?.let { append(" Dette de sommeil intégrée : +$it.") }
            // This sentence is added only when the bedtime was capped, to explain why it was not
            // moved earlier.
            if (f.cappedEarly) {
                append(" Heure non avancée davantage : un coucher bien plus tôt que ton ")
                append("habitude allonge en général l'endormissement.")
            }
        }
        return KeyNotify.Message(title, body)
    }

    /**
     * The count is printed as given, so zero entries reads "Entrées notées aujourd'hui : 0."
     */
    override fun journal(filled: Int) = KeyNotify.Message(
        title = "Journal : données du jour à saisir",
        body = "Entrées notées aujourd'hui : $filled. Alcool, écrans, repas, caféine : chaque entrée " +
            "permet de mesurer leur effet sur ta VFC et ton sommeil."
    )

    override fun sleepless() = KeyNotify.Message(
        title = "Aucune nuit enregistrée depuis hier 18:00",
        body = "Pas de sommeil reçu de la montre depuis hier soir. Précise la situation pour que les " +
            "scores du jour restent justes."
    )

    override fun illness(markers: String?): KeyNotify.Message {
        // A null, empty or blank markers value gives an empty detail, and the body then starts at
        // "Ensemble". For example, markers "FC +7 bpm" gives "Écarts mesurés : FC +7 bpm.
        // Ensemble…".
        val detail = markers?.takeIf { it.isNotBlank() }?.let { "Écarts mesurés : $it. " }.orEmpty()
        return KeyNotify.Message(
            title = "Plusieurs marqueurs de la nuit hors de ta normale",
            body = "$detail" +
                "Ensemble, ces écarts accompagnent souvent un épisode de fatigue ou un début de " +
                "coup de froid ; à confirmer sur les prochaines nuits. Ce n'est pas un diagnostic."
        )
    }

    /**
     * The title shows the session type, its duration and its training load (trimp). The body adds
     * the given line and a fixed note on how recovery was computed.
     */
    override fun workout(f: WorkoutFacts) = KeyNotify.Message(
        title = "${f.type} · ${f.minutes} min · charge ${f.trimp}",
        body = "${f.line}. Récupération calculée d'après la charge, ta charge quotidienne " +
            "habituelle et ta récupération du jour."
    )

    override fun watchData(session: String) = KeyNotify.Message(
        title = "« $session » : aucune mesure de la montre",
        body = "30 min après la fin, toujours ni FC ni entraînement de la montre pour cette séance. " +
            "Sans eux, la charge et la récupération seront incomplètes."
    )

    /**
     * The preview becomes the body unchanged, and only the title is fixed.
     */
    override fun aiReply(preview: String) = KeyNotify.Message(
        title = "Halyn t'a répondu : analyse prête",
        body = preview
    )

    /**
     * The list order matters: the variant goes to pick with the average-first wording in position
     * 0 and the delta-first wording in position 1.
     */
    override fun unusual(e: HeartEpisode, variant: Int) = pick(
        listOf(
            KeyNotify.Message(
                title = "FC au repos : ${e.avgBpm} bpm pendant ${e.minutes} min",
                body = "Sans pas ni séance, ta FC moyenne est à ${e.avgBpm} bpm (pic ${e.peakBpm}), " +
                    "soit +${e.delta} bpm au-dessus de ta FC de repos habituelle (${e.normalBpm}). " +
                    "Causes fréquentes : stress, café, émotion, chaleur."
            ),
            KeyNotify.Message(
                title = "+${e.delta} bpm au-dessus de ta normale, sans bouger",
                body = "${e.avgBpm} bpm en moyenne sur ${e.minutes} min (pic ${e.peakBpm}) pour une FC " +
                    "de repos habituelle de ${e.normalBpm}. Aucun pas ni séance enregistrés sur la " +
                    "période : stress ou émotion probables."
            )
        ),
        variant
    )

    /**
     * The variant is ignored here, so every night episode gets this single wording.
     */
    override fun nightHeart(e: HeartEpisode, variant: Int) = KeyNotify.Message(
        title = "Nuit : FC à ${e.avgBpm} bpm sans mouvement",
        body = "+${e.delta} bpm au-dessus de ta FC de repos (${e.normalBpm}) depuis ${e.minutes} min, " +
            "sans pas enregistrés ni suivi de nuit actif. Émotion, chaleur, repas tardif ou " +
            "activité non enregistrée sont les causes habituelles."
    )

    /**
     * When last is false, the text asks about a session not yet done. When it is true, minutesLeft
     * appears in the title. For example, names "Footing", minutesLeft 60 and the default deadline
     * "20:30" give "« Footing » : 60 min avant 20:30".
     */
    override fun sessionReminder(f: SessionFacts): KeyNotify.Message {
        return if (!f.last) {
            KeyNotify.Message(
                title = "Séance prévue : « ${f.names} » (pas encore faite)",
                body = "Aucune séance enregistrée aujourd'hui. Créneau utile jusqu'à ${f.deadline} : " +
                    "au-delà, une séance intense retarde souvent l'endormissement."
            )
        } else {
            KeyNotify.Message(
                title = "« ${f.names} » : ${f.minutesLeft} min avant ${f.deadline}",
                body = "Dernier créneau utile du jour. Après ${f.deadline}, l'effet probable sur " +
                    "l'endormissement l'emporte sur le bénéfice de la séance."
            )
        }
    }

    /**
     * The clock, the minute count and the app name all come from the facts. The body text stays
     * the same for every app.
     */
    override fun lateScreen(f: LateScreenFacts) = KeyNotify.Message(
        title = "${f.clock} : ${f.minutes} min d'affilée sur ${f.app}",
        body = "La lumière de l'écran et l'attention retardent en général l'endormissement. " +
            "Réveil inchangé : chaque minute de plus ici est une minute de sommeil en moins."
    )

    /**
     * The 25 % threshold is fixed text and is not compared with f.level here. The afternoon flag
     * only adds the caffeine half-life sentence.
     */
    override fun energyLow(f: EnergyFacts) = KeyNotify.Message(
        title = "Énergie : ${f.level} % (seuil de 25 % franchi)",
        body = "Ta banque d'énergie est passée sous 25 % à ${f.clock}. Une marche de 10 min à la " +
            "lumière du jour est souvent plus efficace qu'un café." +
            (if (f.afternoon) {
                " Café après 14 h : il en reste en général environ la moitié 5 à 6 h plus tard."
            } else "")
    )

    /**
     * The shortfall in brackets appears only when shortMin is above zero, formatted by
     * KeyNotify.hm. A zero or negative value drops it, so the sentence ends right after the need.
     */
    override fun lateCoffee(f: CoffeeFacts) = KeyNotify.Message(
        title = "14 h : la fenêtre caféine se ferme",
        body = "Nuit : ${f.slept} pour un besoin de ${f.need}" +
            (if (f.shortMin > 0) " (−${KeyNotify.hm(f.shortMin)})" else "") +
            ". Il reste en général environ la moitié de la caféine 5 à 6 h après la prise : " +
            "un café plus tard pèserait encore au coucher."
    )

    /**
     * The bedtime clause comes from early, which gets f.earlyBed and a lambda that puts it into "
     * (vers … ce soir)".
     */
    override fun sleepDebt(f: DebtFacts) = KeyNotify.Message(
        title = "Dette de sommeil de la semaine : ${f.debt}",
        body = "Écart de tes nuits récentes à ton besoin (14 jours, les plus récentes pèsent plus). " +
            "Rattrapage efficace : coucher 30 min plus tôt 2 soirs de suite" +
            early(f.earlyBed) { " (vers $it ce soir)" } +
            ", grasse matinée limitée à 1 h pour ne pas décaler ton horloge interne."
    )

    /**
     * The if expression is the right operand of +, so the chosen sentence follows "Précédent
     * maximum" directly. Which sentence is used depends on whether a session is planned.
     */
    override fun bestRecovery(f: BestFacts) = KeyNotify.Message(
        title = "Récupération ${f.recovery} % : record sur 30 jours",
        body = "Précédent maximum : ${f.previousBest} %. " +
            if (f.session) "Bon jour pour la séance prévue : la charge est en général mieux encaissée."
            else "Bon jour pour un effort plus soutenu."
    )

    /**
     * The same night count fills both the title and the body.
     */
    override fun bedtimeStreak(nights: Int) = KeyNotify.Message(
        title = "Série : $nights couchers à l'heure d'affilée",
        body = "Coucher à moins de 30 min de l'heure conseillée, $nights soirs de suite. Un coucher " +
            "régulier améliore en général la qualité du sommeil et la VFC."
    )

    /**
     * The when over WakeGoalFacts.Kind is exhaustive, and each kind reads different fields.
     * REACHED uses only target, and KEPT uses time, held and of. FULL adds moved, left and target,
     * and PARTIAL adds moved and step.
     */
    override fun wakeGoal(f: WakeGoalFacts) = when (f.kind) {
        WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
            title = "Cible atteinte : ${f.target}",
            body = "Réveil fixé à ${f.target}. La régularité, week-end compris, stabilise la phase circadienne."
        )
        WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
            title = "Marche maintenue : ${f.time}",
            body = "${f.held}/${f.of} réveils dans la tolérance. L'horloge interne n'a pas suivi : " +
                "heure inchangée. La lumière dans les 30 min après le réveil accélère l'avance."
        )
        WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
            title = "Marche validée : ${f.time}",
            body = "${f.held}/${f.of} réveils dans la tolérance de 30 min. Avance de ${f.moved} min. " +
                "Reste : ${f.left} avant ${f.target}."
        )
        // The two-thirds reduction is only stated in the text: moved and step are passed in as
        // they are, with no math done here.
        WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
            title = "Marche partielle : ${f.time}",
            body = "${f.held}/${f.of} réveils dans la tolérance. Avance réduite aux deux tiers : " +
                "${f.moved} min sur ${f.step}."
        )
    }

    /**
     * The day count appears as "J+", so 30 gives "J+30 : nouvelle mesure morphologique".
     */
    override fun morphoReminder(days: Int) = KeyNotify.Message(
        title = "J+$days : nouvelle mesure morphologique",
        body = "Même lumière, même tenue, mêmes 3 vues (face, profil, dos) : on compare au rapport " +
            "précédent, repère par repère."
    )

    /**
     * The shift text opens the body, followed directly by ". ", so a shift that ends with its own
     * full stop shows two in a row.
     */
    override fun travelAway(utc: String, shift: String) = KeyNotify.Message(
        title = "Fuseau détecté : $utc",
        body = "$shift. Choisis l'heure de référence : elle conditionne le calcul des nuits et de tes bases."
    )

    /**
     * The city name appears in both the title and the body.
     */
    override fun travelReturn(city: String) = KeyNotify.Message(
        title = "Retour au fuseau de $city ?",
        body = "Touche pour revenir à l'heure de $city ; les nuits suivantes seront recalées."
    )
}
