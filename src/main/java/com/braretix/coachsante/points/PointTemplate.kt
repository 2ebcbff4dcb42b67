package com.braretix.coachsante.points

/**
 * Modèles de points : identifiant, titre et sous-titre affichés.
 */
enum class PointTemplate(val id: String, val title: String, val subtitle: String) {

    /** Déclenché après une séance. */
    WORKOUT_FEEDBACK("workout_feedback",
        "Retour après chaque séance",
        "Un retour court sur la séance qui vient de finir, et une chose à essayer la prochaine fois."),
    /**
     * relevant() keeps this template only when there is at least one training day.
     */
    WEEKLY_TRAINING("weekly_training", "Bilan sportif de la semaine",
        "Le dimanche soir : ta semaine de sport, et si tu fais de la muscu, la progression de la semaine suivante à valider en un message."),
    /** Déclenché après le réveil. */
    AFTER_NIGHT("after_night", "Bilan après la nuit",
        "Après ton réveil : comment s'est passée la nuit et ce que ça change pour ta journée."),
    /**
     * relevant() keeps this template only when there are at least MIN_NIGHTS nights.
     */
    WEEKLY_SLEEP("weekly_sleep", "Bilan sommeil de la semaine",
        "Le dimanche matin, s'il y a assez de nuits : durée, régularité, dette, et une chose à essayer."),
    WEEKLY_REVIEW("weekly_review", "Bilan de la semaine",
        "Toute ta semaine en un point : récupération, effort, sommeil, journal."),
    MONTHLY_REVIEW("monthly_review", "Bilan du mois",
        "Le 1er du mois : le mois écoulé face au précédent, tes meilleures et moins bonnes semaines.");

    /** id du bilan built-in correspondant. */
    val builtinId: String? get() = when (this) {
        // Only the two templates without a FollowUp have a built-in id.
        WEEKLY_REVIEW -> "builtin:weekly"
        MONTHLY_REVIEW -> "builtin:monthly"
        else -> null
    }

    /**
     * FollowUp de ce modèle. Les bilans de la semaine et du mois n'en
     * produisent pas.
     */
    fun followUp(id: String, now: Long): FollowUp? = when (this) {
        // The event templates set a trigger. The Sunday ones set days and minute instead, where
        // 1140 = 19 × 60 and 600 = 10 × 60.
        WORKOUT_FEEDBACK -> FollowUp(
            id = id, name = title,
            instructions = INSTR_WORKOUT,
            template = this.id,
            trigger = "after_activity",
            createdAt = now
        )
        AFTER_NIGHT -> FollowUp(
            id = id, name = title,
            instructions = INSTR_NIGHT,
            template = this.id,
            trigger = "after_wake",
            createdAt = now
        )
        // Le dimanche (7), à 19 h (en minutes).
        WEEKLY_TRAINING -> FollowUp(
            id = id, name = title,
            instructions = INSTR_TRAINING,
            days = setOf(7), minute = 1140,
            kind = FollowUp.KIND_OVERLOAD,
            template = this.id,
            createdAt = now
        )
        // Le dimanche (7), à 10 h (en minutes).
        WEEKLY_SLEEP -> FollowUp(
            id = id, name = title,
            instructions = INSTR_SLEEP,
            days = setOf(7), minute = 600,
            template = this.id,
            createdAt = now
        )
        // These two templates have a builtinId instead, so the reviews never get a FollowUp.
        WEEKLY_REVIEW, MONTHLY_REVIEW -> null
    }

    companion object {
        /** Instructions copiées dans le FollowUp. */
        const val INSTR_WORKOUT =
            "Fais un retour court sur la séance qui vient de se terminer : ce qui a bien marché, " +
            "ce qui a coincé, en t'appuyant sur ses chiffres (durée, FC, charges et répétitions " +
            "s'il y en a). Termine par une seule proposition concrète pour la prochaine séance."
        const val INSTR_NIGHT =
            "Fais le point sur ma nuit : durée, régularité, ce qui l'a aidée ou gênée, et ce que ça change pour ma journée (effort, sieste, coucher)."
        /**
         * Its example question matches the text in the conversational branch of overloadGuidance.
         */
        const val INSTR_TRAINING =
            "Fais le bilan sportif de ma semaine : séances, régularité, intensité, charges. Si je fais de la musculation ou un sport à surcharge progressive, propose la progression de la semaine prochaine exercice par exercice (charge et répétitions), dis-moi par exemple « je pense que cette progression est bien pour toi, qu'en penses-tu ? », et applique-la si je la valide dans la conversation."
        const val INSTR_SLEEP =
            "Fais un petit bilan de mes nuits de la semaine : durée moyenne, régularité des horaires, dette de sommeil, ce qui a aidé ou gêné d'après mon journal, et une seule chose à essayer la semaine prochaine."

        /** Bilan sommeil : seuil minimal de nuits dans la semaine. */
        const val MIN_NIGHTS = 3

        /**
         * Matches the stored id string, not the enum name. A null id matches no entry and returns
         * null.
         */
        fun of(id: String?): PointTemplate? = entries.find { it.id == id }

        /**
         * Le bilan sommeil n'est générable que s'il y a assez de nuits
         * (≥ 3) ; le bilan sportif que s'il y a au moins une séance.
         */
        fun relevant(template: String?, nights: Int, trainingDays: Int): Boolean =
            when (of(template)) {
                // Null or unknown ids fall to else and stay relevant. For the sleep review, 2
                // nights gives false and 3 gives true.
                WEEKLY_SLEEP -> nights >= MIN_NIGHTS
                WEEKLY_TRAINING -> trainingDays >= 1
                else -> true
            }

        /**
         * Guidance du bilan sportif selon la présence de musculation et
         * de propositions, et selon le mode conversation.
         */
        fun overloadGuidance(proposals: Int, hasStrength: Boolean, conversational: Boolean): String = when {
            // Order matters: missing strength wins even when proposals exist (proposals = 2,
            // hasStrength = false gives the no-load text), and conversational only counts once
            // strength is present and proposals is above zero.
            !hasStrength -> "Pas de musculation ces dernières semaines : fais le bilan sportif sans parler de charges."
            proposals == 0 -> "Aucune progression proposée cette fois : explique pourquoi (répétitions pas encore tenues partout, ou pas assez de séances)."
            conversational -> "Présente ces propositions exercice par exercice (charge et répétitions), puis demande l'avis de la personne, par exemple : « je pense que cette progression est bien pour toi, qu'en penses-tu ? ». Si elle répond oui (pour tout ou pour certains exercices), valide avec l'outil decide_progressive_overload : ce seront les charges et répétitions prévues aux prochaines séances. Elle peut aussi décider plus tard dans Activité → Surcharge progressive."
            else -> "Présente ces propositions et rappelle de les valider (ou non) dans Activité → Surcharge progressive ; une fois validées, ce sont les charges prévues la prochaine fois."
        }
    }
}
