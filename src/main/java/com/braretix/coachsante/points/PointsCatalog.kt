package com.braretix.coachsante.points

/** Builds the displayed list of check-in points and applies edits to the config. */
object PointsCatalog {
    const val BUILTIN_WEEKLY = "builtin:weekly"
    const val BUILTIN_MONTHLY = "builtin:monthly"

    enum class Kind { BUILTIN, FOLLOW_UP }

    data class Entry(
        val id: String,
        val title: String,
        val subtitle: String,
        val enabled: Boolean,
        val kind: Kind,
        /** The template this point was created from, if any. */
        val template: PointTemplate?,
    )

    private val DAY_NAMES = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

    /**
     * The argument is minutes since midnight, e.g. 545 gives "09:05".
     */
    private fun clock(m: Int) = "%02d:%02d".format(m / 60, m % 60)

    fun entries(cfg: PointsConfig): List<Entry> {
        val out = mutableListOf<Entry>()
        if (BUILTIN_WEEKLY !in cfg.hiddenBuiltins) {
            // The day is clamped to 1..7 (1 = lundi), so a stored value out of range shows lundi
            // or dimanche instead of throwing.
            out += Entry(
                BUILTIN_WEEKLY, PointTemplate.WEEKLY_REVIEW.title,
                "Chaque ${DAY_NAMES[(cfg.weeklyDay - 1).coerceIn(0, 6)]} à ${clock(cfg.weeklyMinute)}",
                cfg.weeklyEnabled, Kind.BUILTIN, PointTemplate.WEEKLY_REVIEW,
            )
        }
        if (BUILTIN_MONTHLY !in cfg.hiddenBuiltins) {
            out += Entry(
                BUILTIN_MONTHLY, PointTemplate.MONTHLY_REVIEW.title,
                "Le ${cfg.monthlyDay} du mois à ${clock(cfg.monthlyMinute)}, pour le mois écoulé",
                cfg.monthlyEnabled, Kind.BUILTIN, PointTemplate.MONTHLY_REVIEW,
            )
        }
        for (f in cfg.followUps) {
            out += Entry(f.id, f.name.ifBlank { "Point de suivi" }, followUpSchedule(f), f.enabled, Kind.FOLLOW_UP,
                PointTemplate.of(f.template))
        }
        return out
    }

    /** A human subtitle for a follow-up trigger. */
    fun followUpSchedule(f: FollowUp): String {
        if (f.trigger == "after_activity") {
            return "Après chaque séance" + if (f.delayMin > 0) " (${f.delayMin} min)" else ""
        }
        if (f.trigger == "after_wake") {
            return "Après le réveil" + if (f.delayMin > 0) " (${f.delayMin} min)" else ""
        }
        // Sets are compared by equality, so only an exact {1..5} reads "En semaine"; {1..6} falls
        // through to the list of names.
        val daysTxt = when (f.days) {
            (1..7).toSet() -> "Tous les jours"
            (1..5).toSet() -> "En semaine"
            setOf(6, 7) -> "Le week-end"
            else -> {
                val names = f.days.sorted().joinToString(", ") { DAY_NAMES[(it - 1).coerceIn(0, 6)] }
                // One day reads "Le mardi"; several read "Mardi, jeudi" with only the first name
                // capitalised.
                if (f.days.size == 1) "Le $names" else names.replaceFirstChar { it.uppercase() }
            }
        }
        // An interval of 1 or less adds nothing.
        val every = if (f.everyWeeks > 1) ", toutes les ${f.everyWeeks} semaines" else ""
        return "$daysTxt à ${clock(f.minute)}$every"
    }

    /**
     * An unknown id leaves the follow-ups unchanged.
     */
    fun setEnabled(cfg: PointsConfig, id: String, on: Boolean): PointsConfig = when (id) {
        BUILTIN_WEEKLY -> cfg.copy(weeklyEnabled = on)
        BUILTIN_MONTHLY -> cfg.copy(monthlyEnabled = on)
        else -> cfg.copy(followUps = cfg.followUps.map { if (it.id == id) it.copy(enabled = on) else it })
    }

    /** Remove a point (built-ins are hidden and disabled, follow-ups deleted). */
    fun delete(cfg: PointsConfig, id: String): PointsConfig = when (id) {
        // The built-in keeps its day and time in the config, so adding it back restores them.
        BUILTIN_WEEKLY -> cfg.copy(weeklyEnabled = false, hiddenBuiltins = cfg.hiddenBuiltins + id)
        BUILTIN_MONTHLY -> cfg.copy(monthlyEnabled = false, hiddenBuiltins = cfg.hiddenBuiltins + id)
        else -> cfg.copy(followUps = cfg.followUps.filter { it.id != id })
    }

    /** Whether a template is currently in the user's list (a built-in not hidden, or at least one follow-up of that kind). */
    fun has(cfg: PointsConfig, t: PointTemplate): Boolean {
        val builtin = t.builtinId
        // A built-in counts as present while it is not hidden, even if it is disabled.
        return if (builtin != null) builtin !in cfg.hiddenBuiltins else cfg.followUps.any { it.template == t.id }
    }

    /** Templates the user does not have yet, in catalog order. */
    fun available(cfg: PointsConfig): List<PointTemplate> =
        PointTemplate.entries.filter { !has(cfg, it) }

    /** Adds a point from a template (resurfacing a hidden built-in if needed), or no-op if already present. */
    fun add(cfg: PointsConfig, t: PointTemplate, id: String, now: Long): PointsConfig {
        // Adding is a no-op when the point is present, so a template yields at most one follow-up
        // through here.
        if (has(cfg, t)) return cfg
        return when (t.builtinId) {
            BUILTIN_WEEKLY -> cfg.copy(weeklyEnabled = true, hiddenBuiltins = cfg.hiddenBuiltins - BUILTIN_WEEKLY)
            BUILTIN_MONTHLY -> cfg.copy(monthlyEnabled = true, hiddenBuiltins = cfg.hiddenBuiltins - BUILTIN_MONTHLY)
            else -> cfg.copy(followUps = cfg.followUps + t.followUp(id, now)!!)
        }
    }
}
