/*
 * Translates free-text muscle, equipment and category names into the app's muscle groups and
 * French display labels. Each function lowercases its input and checks substrings in a fixed
 * order, so the first matching branch wins. Unmatched input falls back to null, the raw text or
 * "Autre".
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.ui.components.MuscleGroup

/** Mappage muscle en anglais -> groupe musculaire (null si aucun groupe ne correspond). */
object Muscles {
    fun group(raw: String): MuscleGroup? {
        val m = raw.lowercase()
        return when {
            // Branch order matters because inputs can contain several keywords: for example,
            // "lateral deltoid" is caught by the shoulder branch below before the "lat" back test,
            // which also rejects "lateral" on its own.
            m.contains("pector") || m == "chest" -> MuscleGroup.CHEST
            m.contains("delt") || m.contains("should") || m.contains("supraspinatus") ||
                m.contains("infraspinatus") -> MuscleGroup.SHOULDERS
            m.contains("tricep") -> MuscleGroup.TRICEPS
            m.contains("bicep") || m.contains("bicpes") || m.contains("brachialis") -> MuscleGroup.BICEPS
            m.contains("forearm") || m.contains("brachioradialis") -> MuscleGroup.FOREARMS
            m.contains("trapez") || m.contains("neck") -> MuscleGroup.TRAPS
            (m.contains("lat") && !m.contains("lateral")) || m.contains("rhomboid") ||
                m.contains("upper back") || m.contains("middle back") || m == "back" ||
                m.contains("teres") -> MuscleGroup.BACK
            m.contains("erector") || m.contains("lower back") || m.contains("lumborum") -> MuscleGroup.LOWER_BACK
            m.contains("glut") || m.contains("abductor") -> MuscleGroup.GLUTES
            m.contains("hamstring") -> MuscleGroup.HAMSTRINGS
            m.contains("quad") || m.contains("adductor") || m.contains("hip_flexor") -> MuscleGroup.QUADS
            m.contains("calf") || m.contains("calves") || m.contains("gastrocnemius") || m.contains("soleus") ||
                m.contains("tibialis") -> MuscleGroup.CALVES
            // Returns null before the abs test, so a name containing both "serratus" and "abdomin"
            // gets no group.
            m.contains("serratus") -> null
            m.contains("abdomin") || m.contains("oblique") || m.contains("core") -> MuscleGroup.ABS
            // Placed after the forearm branch, so "forearms" has already become FOREARMS; only
            // other names containing "arms" reach BICEPS here.
            m.contains("arms") -> MuscleGroup.BICEPS
            else -> null
        }
    }

    /** Libellé lisible (français) d'un équipement. */
    fun equipmentFr(raw: String): String {
        // Turns underscores into spaces so that multi-word keywords such as "trap bar" or "pull
        // up" match snake_case input.
        val e = raw.lowercase().replace('_', ' ')
        return when {
            "dumb" in e -> "Haltères"
            "ez" in e -> "Barre EZ"
            "trap bar" in e -> "Trap bar"
            "smith" in e -> "Smith machine"
            "suspension" in e || "trx" in e -> "TRX"
            "rope" in e -> "Corde"
            "sled" in e -> "Traîneau"
            "box" in e -> "Box"
            "barbell" in e || e == "bar" -> "Barre"
            "kettlebell" in e -> "Kettlebell"
            "cable" in e -> "Poulie"
            "band" in e -> "Élastique"
            "machine" in e || "leg press" in e || "leg curl" in e || "leg extension" in e ||
                "pec deck" in e || "hack squat" in e -> "Machine"
            "bench" in e -> "Banc"
            "pull up" in e || "pullup" in e || "dip" in e || "rings" in e -> "Barre / anneaux"
            "ball" in e -> "Ballon"
            "body" in e -> "Poids du corps"
            // Only the exact word "other" matches. Unmatched input such as "foam_roller" falls
            // through to the last branch and becomes "Foam roller".
            e == "other" -> "Autre"
            "plate" in e || e == "weight" -> "Disque"
            "treadmill" in e || "bike" in e || "bicycle" in e || "rower" in e || "elliptical" in e ||
                "ski erg" in e || "stair" in e -> "Cardio"
            else -> raw.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /** Libellé lisible d'une catégorie d'exercice. */
    fun categoryFr(c: String?): String = when (c) {
        "strength" -> "Force"
        "stretching" -> "Étirement"
        "plyometrics" -> "Pliométrie"
        "cardio" -> "Cardio"
        "olympic" -> "Haltérophilie"
        else -> "Autre"
    }
}
