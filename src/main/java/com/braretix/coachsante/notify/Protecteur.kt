/*
 * Builds each coaching notification as a KeyNotify.Message title and body, in a gentle, protective
 * tone, for the Voice interface. There is one method per notification kind, and each takes a small
 * facts record or a few plain values. No method keeps state or calls another method of this
 * object, so the calls can come in any order. Times, durations and counts arrive as values that
 * are put into the French text as they are, with no formatting here.
 */
package com.braretix.coachsante.notify

/** Style Protecteur : tout en douceur, protecteur. */
object Protecteur : Voice {

    /**
     * The mood picks one of five fixed titles. Each body starts with f.text and a space, then adds
     * fixed advice, so the facts text must read as a whole sentence on its own.
     */
    override fun morning(f: MorningFacts): KeyNotify.Message = when (f.mood) {
        MorningMood.SICK -> KeyNotify.Message(
            "Reste au chaud aujourd'hui",
            "${f.text} Bois souvent, repose-toi, rien ne presse."
        )
        MorningMood.REST -> KeyNotify.Message(
            "Aujourd'hui, je préfère que tu te reposes",
            "${f.text} Ton corps a beaucoup donné, laisse-le récupérer. Prends soin de toi."
        )
        MorningMood.ONE_ONLY -> KeyNotify.Message(
            "Une seule séance, pas plus",
            "${f.text} Je préfère que tu gardes des forces pour demain."
        )
        MorningMood.CAREFUL -> KeyNotify.Message(
            "Doucement aujourd'hui, d'accord ?",
            "${f.text} Écoute ton corps et ne force pas."
        )
        MorningMood.GO -> KeyNotify.Message(
            "Bonne nuit de récupération",
            "${f.text} Bois un grand verre d'eau avant de te lancer, et prends soin de toi."
        )
    }

    /**
     * The title repeats f.bed, and the body always gives bedtime, sleep length, wind-down time and
     * wake time in that order. Two optional sentences follow, then the same closing line.
     */
    override fun evening(f: EveningFacts): KeyNotify.Message {
        val title = "Couche-toi vers ${f.bed}, s'il te plaît"
        val text = buildString {
            append("Je préfère te savoir au lit vers ${f.bed} pour dormir ${f.sleepFor}. ")
            append("Dès ${f.windDown}, lumière douce et écrans de côté ; ")
            append("réveil prévu vers ${f.wake}.")
            // The debt sentence appears only when f.debt is non-null, with its value in
            // parentheses. With debt null and cappedEarly false, the body is just the three fixed
            // sentences plus "Prends soin de toi."
            f.debt?.let {
                append(" Tu as du sommeil en retard ($it) : ce soir, on le rattrape.")
            }
            // This is separate from the debt check, so both sentences can appear together, debt
            // first.
            if (f.cappedEarly) {
                append(" Pas plus tôt quand même, sinon tu risques de tourner dans ton lit.")
            }
            append(" Prends soin de toi.")
        }
        return KeyNotify.Message(title, text)
    }

    override fun journal(filled: Int): KeyNotify.Message = KeyNotify.Message(
        "Un petit moment pour toi ?",
        "Note ta journée dans le journal (repas, alcool, écrans) : ça m'aide à veiller sur " +
            "ton sommeil. Ensuite, repos."
    )

    override fun sleepless() = KeyNotify.Message(
        "Tu n'as pas dormi cette nuit ?",
        "Je n'ai reçu aucune nuit depuis hier soir. Dis-moi ce qu'il en est, que j'adapte ta " +
            "journée en douceur."
    )

    /**
     * Whatever markersLine returns is joined straight onto the fixed advice. No space or separator
     * is added here, and the disclaimer about diagnosis is always part of the body.
     */
    override fun illness(markers: String?) = KeyNotify.Message(
        "Prends soin de toi aujourd'hui",
        markersLine(markers) +
            "Je préfère que tu te reposes : bois beaucoup, couvre-toi, couche-toi tôt. " +
            "Ce n'est pas un diagnostic. Si tu ne te sens pas bien, parles-en à un " +
            "professionnel de santé."
    )

    override fun workout(f: WorkoutFacts) = KeyNotify.Message(
        "Bien joué pour ta séance (${f.type}, ${f.minutes} min)",
        "${f.line}. Maintenant, bois un grand verre d'eau et mange quelque chose de bon : " +
            "ton corps l'a mérité."
    )

    override fun watchData(session: String) = KeyNotify.Message(
        "Ta montre ne m'a rien envoyé",
        "Je n'ai pas reçu les mesures de « $session ». Vérifie qu'elle est bien enregistrée " +
            "sur ta montre, que je veille sur ta récupération."
    )

    override fun aiReply(preview: String) = KeyNotify.Message(
        "Halyn t'a répondu, avec attention",
        preview
    )

    /**
     * Two worded versions of the same episode are passed to pick along with variant. Which one is
     * sent depends on pick. Only the first version quotes minutes and normalBpm.
     */
    override fun unusual(e: HeartEpisode, variant: Int): KeyNotify.Message = pick(
        listOf(
            KeyNotify.Message(
                "Ton cœur bat vite, souffle un peu",
                "${e.avgBpm} bpm depuis ${e.minutes} min sans bouger (d'habitude, vers " +
                    "${e.normalBpm}). Pose-toi : inspire 4 secondes, expire 6 secondes, cinq " +
                    "fois. Je suis là."
            ),
            KeyNotify.Message(
                "Tout va bien ?",
                "Ton cœur s'est emballé (${e.avgBpm} bpm) alors que tu es au calme. Prends " +
                    "deux minutes pour respirer et boire un verre d'eau."
            )
        ),
        variant
    )

    /**
     * Quotes only avgBpm, not the duration or usual rate that unusual includes.
     */
    override fun nightHeart(e: HeartEpisode, variant: Int) = KeyNotify.Message(
        "Tu ne dors pas ? Ton cœur bat vite",
        "${e.avgBpm} bpm au calme, en pleine nuit. Prends soin de toi : respire lentement " +
            "et essaie de te reposer."
    )

    /**
     * f.last picks the wording. When false, the message names the session and its deadline. When
     * true, it is a last call that quotes minutesLeft and says skipping is fine.
     */
    override fun sessionReminder(f: SessionFacts): KeyNotify.Message = if (!f.last) KeyNotify.Message(
        "Ta séance, à ton rythme",
        "« ${f.names} » est prévue aujourd'hui, avant ${f.deadline} pour bien dormir ensuite. " +
            "Mange un petit quelque chose, bois un verre d'eau, et vas-y en douceur."
    ) else KeyNotify.Message(
        "Pas trop tard pour ta séance",
        "Si tu as l'énergie, « ${f.names} » dans les ${f.minutesLeft} min qui viennent ; " +
            "sinon ce n'est pas grave, le repos compte aussi."
    )

    override fun lateScreen(f: LateScreenFacts) = KeyNotify.Message(
        "Il est ${f.clock}, pose ton téléphone",
        "${f.minutes} min sur ${f.app}… Je préfère que tu ailles dormir : écran éteint, " +
            "lumière douce, et au lit. Prends soin de toi."
    )

    /**
     * The caffeine warning is added only when f.afternoon is true. For example, level 30 with
     * afternoon false gives a body ending at "vraie pause."
     */
    override fun energyLow(f: EnergyFacts) = KeyNotify.Message(
        "Tu commences à fatiguer, pose-toi un peu",
        "Énergie à ${f.level} %. Bois un verre d'eau, mange un fruit et accorde-toi une " +
            "vraie pause." + if (f.afternoon) " Évite le café à cette heure-ci, ta nuit en a besoin." else ""
    )

    override fun lateCoffee(f: CoffeeFacts) = KeyNotify.Message(
        "Un dernier café, puis on arrête ?",
        "Tu as dormi ${f.slept} alors qu'il t'en fallait ${f.need}. Si tu as besoin d'un café, " +
            "c'est maintenant ; ensuite, de l'eau ou une tisane, pour que tu dormes bien ce soir."
    )

    /**
     * The lambda wraps the bedtime as " (vers 22:30 ce soir)". Whatever early returns is placed
     * between "soirs" and ", ", so the sentence still reads when that part is empty.
     */
    override fun sleepDebt(f: DebtFacts) = KeyNotify.Message(
        "Ta semaine a manqué de sommeil",
        "Il te manque ${f.debt} de sommeil. Je préfère que tu te couches 30 min plus tôt " +
            "ces deux prochains soirs" + early(f.earlyBed) { " (vers $it ce soir)" } + ", " +
            "et pas plus d'1 h de grasse matinée pour garder ton rythme. Prends soin de toi."
    )

    /**
     * The parentheses keep the if to this one fragment. Without them, the following "sans
     * oublier…" would become part of the else branch only.
     */
    override fun bestRecovery(f: BestFacts) = KeyNotify.Message(
        "Tu as très bien récupéré",
        "Récupération ${f.recovery} %, la meilleure du mois. " +
            (if (f.session) "Tu peux en profiter pour ta séance, " else "Profites-en, ") +
            "sans oublier de bien t'hydrater."
    )

    /**
     * The count of nights goes straight into the title, so a value of 1 still reads "1 soirs".
     */
    override fun bedtimeStreak(nights: Int) = KeyNotify.Message(
        "$nights soirs au lit à l'heure, bravo",
        "Ton corps adore cette régularité. Continue de prendre soin de toi comme ça."
    )

    /**
     * Each kind has its own wording. FULL, PARTIAL and KEPT quote f.time together with held out of
     * of, and FULL and PARTIAL also give the shift in minutes. REACHED uses f.target instead and
     * quotes no counts.
     */
    override fun wakeGoal(f: WakeGoalFacts): KeyNotify.Message = when (f.kind) {
        WakeGoalFacts.Kind.FULL -> KeyNotify.Message(
            "Demain, réveil à ${f.time}",
            "Tu as tenu ${f.held} matins sur ${f.of}. On avance doucement de " +
                "${f.moved} min ; couche-toi un peu plus tôt ce soir."
        )
        WakeGoalFacts.Kind.PARTIAL -> KeyNotify.Message(
            "Un petit pas : réveil à ${f.time}",
            "${f.held} matins sur ${f.of}. On avance de ${f.moved} min seulement, " +
                "pour ne pas te bousculer."
        )
        WakeGoalFacts.Kind.KEPT -> KeyNotify.Message(
            "On reste à ${f.time}",
            "Les matins ont été difficiles (${f.held} sur ${f.of}). On garde la même " +
                "heure le temps que ton corps suive."
        )
        WakeGoalFacts.Kind.REACHED -> KeyNotify.Message(
            "Tu y es : réveil à ${f.target}",
            "Bravo pour ta patience. Ton réveil reste à ${f.target} ; prends la " +
                "lumière du matin pour le garder."
        )
    }

    /**
     * days is used only in the body, as the age of the last morphology analysis.
     */
    override fun morphoReminder(days: Int) = KeyNotify.Message(
        "Et si on regardait ton évolution ?",
        "Ta dernière analyse morphologique date de $days jours. Quelques photos dans les " +
            "mêmes conditions, et je te montre en douceur ce qui a changé."
    )

    /**
     * utc goes in the title. shift becomes the first sentence of the body, followed by a period,
     * so it should not end with its own punctuation.
     */
    override fun travelAway(utc: String, shift: String) = KeyNotify.Message(
        "Tu as changé de fuseau ($utc)",
        "$shift. Dis-moi quelle heure utiliser, que je cale ton sommeil en douceur."
    )

    /**
     * city appears in both the title and the body.
     */
    override fun travelReturn(city: String) = KeyNotify.Message(
        "Bon retour ! Heure de $city ?",
        "Touche pour repasser en Actif et à l'heure de $city, et repose-toi bien du voyage."
    )
}
