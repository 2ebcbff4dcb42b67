/*
 * Picks the emoji shown for a journal setting. A user choice keyed by the setting id comes first,
 * then the built-in map, then a bullet.
 */
package com.braretix.coachsante.journal

import com.braretix.coachsante.data.db.JournalDefEntity

/** Icônes (emoji) des réglages du Journal. */
object JournalEmoji {
    /**
     * Ids here match the entry keys written by `JournalDemo`, such as `alcohol` and `mood`.
     */
    val DEFAULTS = mapOf(
        "fever" to "🤒", "sick" to "🤢",
        "alcohol" to "🍷", "caffeine_late" to "☕", "added_sugar" to "🍬",
        "low_carb" to "🥗",
        "out_friends" to "🍻", "partner_time" to "💞", "date_met" to "🌹", "couple_tension" to "💔",
        "alone_day" to "🏠", "slept_together" to "🛏️",
        "hydration" to "💧", "mood" to "🙂", "late_meal" to "🍽️", "device_bed" to "📱",
        "reading" to "📖", "cold_room" to "❄️",
        "auto_steps" to "👟", "auto_cardio" to "❤️", "auto_strength" to "🏋️", "auto_zone2" to "🫀",
        "auto_stress" to "😮‍💨", "auto_effort" to "🎯", "auto_nap" to "😴", "auto_sick" to "🤒",
        "auto_injured" to "🩹", "auto_paused" to "⏸️",
        "auto_screen_bed" to "📱", "auto_screen_night" to "🌙", "auto_screen_4h" to "⏳",
    )

    /** Choix proposés pour les réglages personnalisés. */
    val PICKER = listOf(
        "✨", "❤️", "🔥", "💦", "💊", "🌿", "🚬", "💨", "🍺", "🍷", "☕", "⚡",
        "🍔", "🍕", "🥗", "🥦", "🍫", "🍬", "🧘", "🌬️", "🧖", "🧊", "💆", "🤸",
        "☀️", "🌳", "📖", "🎮", "📱", "💼", "✈️", "🫂", "😤", "😴", "🤕", "🤧", "🩸", "🩹", "🐕", "🎵", "🛁", "🧠", "🎯", "📝",
    )

    /**
     * Looks up by `def.id` only. For example, `alcohol` with no custom entry gives 🍷, and an
     * unknown id with no custom entry gives "•".
     */
    fun of(def: JournalDefEntity, custom: Map<String, String>): String =
        custom[def.id] ?: DEFAULTS[def.id] ?: "•"
}
