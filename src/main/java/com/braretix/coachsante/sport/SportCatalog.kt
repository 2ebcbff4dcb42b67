/*
 * Holds a fixed catalogue of activities, each with a French label, a WorkoutCategory, the
 * MuscleGroup values it works and two flags, and resolves outside identifiers to those entries.
 * Every lookup ends in the key index built from entries. String keys pass through the alias table
 * first, and integer codes pass through a when table to a key. Apple-style keys may be redirected
 * to an _indoor or _outdoor variant sharing the same base. Free-text labels are matched against a
 * lazily built index of accent-free, lower-case labels, then fall back on Sport.of and a substring
 * search over the catalogue.
 */
package com.braretix.coachsante.sport

import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.components.MuscleGroup.*
import java.text.Normalizer

/**
 * Référentiel des activités.
 *
 * Fournit : le libellé FR, la catégorie WorkoutCategory, les MuscleGroup sollicités
 * et si les exercices de musculation s'appliquent.
 */
object SportCatalog {

    /**
     * One catalogue row. key is its lookup identity, exercises tells whether strength exercises
     * apply, and pickable tells whether pickable() may offer it. Base rows such as walking,
     * running, cycling and swimming are not pickable, while their _indoor and _outdoor variants
     * are.
     */
    data class Entry(
        val key: String,
        val label: String,
        val category: WorkoutCategory,
        val muscles: List<MuscleGroup>,
        val exercises: Boolean,
        val pickable: Boolean,
    ) {
        /**
         * Key up to the first underscore, or the whole key if it has none: walking_indoor gives
         * walking, and traditionalStrengthTraining stays unchanged; fromApple relies on this to
         * reach sibling variants.
         */
        val base: String get() = key.substringBefore('_')

        /** true pour une clé `_indoor`, false pour une clé `_outdoor`, null sinon. */
        val indoor: Boolean? get() = when {
            // Only the suffix is tested, so camel-case keys without an underscore, such as
            // mindAndBody, always yield null.
            key.endsWith("_indoor") -> true
            key.endsWith("_outdoor") -> false
            else -> null
        }
    }

    // alias -> clé catalogue
    private val ALIAS = mapOf(
        "swimming_pool" to "swimming_indoor",
        "swimming_open" to "swimming_outdoor",
        "hiit" to "highIntensityIntervalTraining",
        "strength" to "traditionalStrengthTraining",
        "martial_arts" to "martialArts",
    )

    /**
     * Key of the weight-training entry; pickable() uses it to leave that entry out, and it is also
     * the target of the strength alias and of two codes in key().
     */
    const val STRENGTH = "traditionalStrengthTraining"

    /**
     * Positional shorthand for Entry; the two trailing Booleans are easy to swap, and exercises
     * comes before pickable.
     */
    private fun e(key: String, label: String, cat: WorkoutCategory, muscles: List<MuscleGroup>, exercises: Boolean, pickable: Boolean) =
        Entry(key, label, cat, muscles, exercises, pickable)

    /**
     * Order matters here. byLabel's last fallback returns the first entry whose label fits. If two
     * labels normalise to the same text, labelIndex keeps the later one, and byKey likewise keeps
     * the later of duplicate keys. Entries with an empty muscle list, such as fishing or
     * flexibility, are valid and simply carry no muscle data.
     */
    val entries: List<Entry> = listOf(
        e("americanFootball", "Football américain", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, SHOULDERS, CHEST), false, true),
        e("archery", "Tir à l'arc", WorkoutCategory.OTHER, listOf(SHOULDERS, TRAPS, BACK, FOREARMS), false, true),
        e("australianFootball", "Football australien", WorkoutCategory.CARDIO, listOf(HAMSTRINGS, QUADS, GLUTES, CALVES), false, true),
        e("badminton", "Badminton", WorkoutCategory.CARDIO, listOf(QUADS, SHOULDERS, GLUTES, TRAPS, FOREARMS, CALVES), false, true),
        e("baseball", "Baseball", WorkoutCategory.CARDIO, listOf(SHOULDERS, ABS, GLUTES, QUADS, FOREARMS), false, true),
        e("basketball", "Basket", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, HAMSTRINGS, SHOULDERS), false, true),
        e("bowling", "Bowling", WorkoutCategory.OTHER, listOf(SHOULDERS, FOREARMS, QUADS, GLUTES), false, true),
        e("boxing", "Boxe", WorkoutCategory.CARDIO, listOf(SHOULDERS, ABS, QUADS, CALVES, TRICEPS, CHEST), true, true),
        e("climbing", "Escalade", WorkoutCategory.CARDIO, listOf(FOREARMS, BACK, BICEPS, SHOULDERS), true, true),
        e("cricket", "Cricket", WorkoutCategory.CARDIO, listOf(SHOULDERS, ABS, GLUTES, QUADS, HAMSTRINGS), false, true),
        e("crossTraining", "Cross-training", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, SHOULDERS, CHEST, BACK, ABS), true, true),
        e("curling", "Curling", WorkoutCategory.OTHER, listOf(SHOULDERS, TRICEPS, QUADS, GLUTES), false, true),
        e("cycling", "Vélo", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, false),
        e("elliptical", "Elliptique", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CHEST, BACK), false, true),
        e("equestrianSports", "Équitation", WorkoutCategory.OTHER, listOf(ABS, LOWER_BACK, TRAPS), false, true),
        e("fencing", "Escrime", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, HAMSTRINGS, SHOULDERS), false, true),
        e("fishing", "Pêche", WorkoutCategory.OTHER, emptyList(), false, true),
        e("functionalStrengthTraining", "Renforcement fonctionnel", WorkoutCategory.STRENGTH, listOf(GLUTES, QUADS, ABS, SHOULDERS, BACK, HAMSTRINGS), true, true),
        e("golf", "Golf", WorkoutCategory.OTHER, listOf(LOWER_BACK, ABS, GLUTES, SHOULDERS, FOREARMS), false, true),
        e("gymnastics", "Gymnastique", WorkoutCategory.CARDIO, listOf(SHOULDERS, ABS, CHEST, TRICEPS, BACK, QUADS), true, true),
        e("handball", "Handball", WorkoutCategory.CARDIO, listOf(SHOULDERS, CHEST, ABS, QUADS, GLUTES), false, true),
        e("hiking", "Randonnée", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, HAMSTRINGS), false, true),
        e("hockey", "Hockey", WorkoutCategory.CARDIO, listOf(GLUTES, QUADS, HAMSTRINGS, ABS), false, true),
        e("hunting", "Chasse", WorkoutCategory.OTHER, emptyList(), false, true),
        e("lacrosse", "Lacrosse", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, GLUTES, CALVES, SHOULDERS, FOREARMS), false, true),
        e("martialArts", "Arts martiaux", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, ABS, SHOULDERS), true, true),
        e("mindAndBody", "Corps et esprit", WorkoutCategory.OTHER, emptyList(), false, true),
        e("paddleSports", "Sports de pagaie", WorkoutCategory.CARDIO, listOf(BACK, SHOULDERS, TRICEPS, ABS), false, true),
        e("play", "Jeu libre", WorkoutCategory.OTHER, emptyList(), false, true),
        e("preparationAndRecovery", "Préparation et récupération", WorkoutCategory.OTHER, emptyList(), false, true),
        e("racquetball", "Racquetball", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, SHOULDERS, FOREARMS, CALVES), false, true),
        e("rowing", "Aviron", WorkoutCategory.CARDIO, listOf(QUADS, BACK, GLUTES, HAMSTRINGS, LOWER_BACK, BICEPS), false, true),
        e("rugby", "Rugby", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, TRAPS, SHOULDERS, CHEST), false, true),
        e("running", "Course", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, GLUTES, CALVES), false, false),
        e("sailing", "Voile", WorkoutCategory.OTHER, listOf(QUADS, ABS), false, true),
        e("skatingSports", "Patinage", WorkoutCategory.CARDIO, listOf(GLUTES, QUADS, HAMSTRINGS, CALVES), false, true),
        e("snowSports", "Sports de neige", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, true),
        e("soccer", "Football", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, GLUTES, CALVES), false, true),
        e("softball", "Softball", WorkoutCategory.CARDIO, listOf(SHOULDERS, ABS, GLUTES, QUADS, FOREARMS), false, true),
        e("squash", "Squash", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, SHOULDERS, FOREARMS), false, true),
        e("stairClimbing", "Stepper", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, HAMSTRINGS), false, true),
        e("surfingSports", "Surf", WorkoutCategory.CARDIO, listOf(BACK, TRICEPS, SHOULDERS, TRAPS, LOWER_BACK), false, true),
        e("swimming", "Natation", WorkoutCategory.CARDIO, listOf(BACK, SHOULDERS, CHEST, TRICEPS, ABS, QUADS), false, false),
        e("tableTennis", "Tennis de table", WorkoutCategory.CARDIO, listOf(SHOULDERS, FOREARMS, BICEPS, GLUTES, QUADS), false, true),
        e("tennis", "Tennis", WorkoutCategory.CARDIO, listOf(SHOULDERS, CHEST, BACK, FOREARMS, QUADS, GLUTES), false, true),
        e("trackAndField", "Athlétisme", WorkoutCategory.CARDIO, listOf(HAMSTRINGS, GLUTES, QUADS, CALVES), false, true),
        e("traditionalStrengthTraining", "Musculation", WorkoutCategory.STRENGTH, listOf(CHEST, BACK, SHOULDERS, QUADS, GLUTES, HAMSTRINGS), true, true),
        e("volleyball", "Volleyball", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, SHOULDERS, ABS), false, true),
        e("walking", "Marche", WorkoutCategory.OTHER, listOf(QUADS, HAMSTRINGS, CALVES, GLUTES), false, false),
        e("waterFitness", "Aquagym", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, ABS, HAMSTRINGS, SHOULDERS), true, true),
        e("waterPolo", "Water-polo", WorkoutCategory.CARDIO, listOf(SHOULDERS, CHEST, ABS, QUADS, GLUTES), false, true),
        e("waterSports", "Sports nautiques", WorkoutCategory.CARDIO, emptyList(), false, true),
        e("wrestling", "Lutte", WorkoutCategory.CARDIO, listOf(BACK, FOREARMS, QUADS, GLUTES, TRAPS, BICEPS), true, true),
        e("yoga", "Yoga", WorkoutCategory.OTHER, listOf(SHOULDERS, TRICEPS, GLUTES, ABS, QUADS), true, true),
        e("barre", "Barre", WorkoutCategory.OTHER, listOf(GLUTES, QUADS, ABS, CALVES, HAMSTRINGS), true, true),
        e("coreTraining", "Gainage", WorkoutCategory.STRENGTH, listOf(ABS, LOWER_BACK, GLUTES), true, true),
        e("crossCountrySkiing", "Ski de fond", WorkoutCategory.CARDIO, listOf(BACK, TRICEPS, ABS, QUADS, GLUTES, SHOULDERS), false, true),
        e("downhillSkiing", "Ski alpin", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS), false, true),
        e("flexibility", "Souplesse", WorkoutCategory.OTHER, emptyList(), true, true),
        e("highIntensityIntervalTraining", "HIIT", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CHEST, SHOULDERS, ABS, CALVES), true, true),
        e("jumpRope", "Corde à sauter", WorkoutCategory.CARDIO, listOf(CALVES, QUADS, GLUTES, SHOULDERS, FOREARMS), true, true),
        e("kickboxing", "Kickboxing", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, SHOULDERS, ABS, HAMSTRINGS, CALVES), true, true),
        e("pilates", "Pilates", WorkoutCategory.OTHER, listOf(ABS, GLUTES, LOWER_BACK, HAMSTRINGS), true, true),
        e("snowboarding", "Snowboard", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, CALVES, GLUTES), false, true),
        e("stairs", "Escaliers", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, CALVES, HAMSTRINGS), false, true),
        e("stepTraining", "Step", WorkoutCategory.CARDIO, listOf(CALVES, GLUTES, QUADS, HAMSTRINGS), false, true),
        e("wheelchairWalkPace", "Fauteuil roulant, rythme marche", WorkoutCategory.CARDIO, listOf(SHOULDERS, CHEST, TRICEPS, BICEPS), false, true),
        e("wheelchairRunPace", "Fauteuil roulant, rythme course", WorkoutCategory.CARDIO, listOf(SHOULDERS, CHEST, TRICEPS, BICEPS), false, true),
        e("taiChi", "Tai-chi", WorkoutCategory.OTHER, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, true),
        e("mixedCardio", "Cardio mixte", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), true, true),
        e("handCycling", "Handbike", WorkoutCategory.CARDIO, listOf(SHOULDERS, TRICEPS, BICEPS, CHEST, BACK), false, true),
        e("discSports", "Frisbee et disc golf", WorkoutCategory.CARDIO, listOf(SHOULDERS, TRICEPS, FOREARMS, QUADS, CALVES), false, true),
        e("fitnessGaming", "Jeux de fitness", WorkoutCategory.OTHER, emptyList(), false, true),
        e("cardioDance", "Danse cardio", WorkoutCategory.CARDIO, listOf(CALVES, QUADS, GLUTES, HAMSTRINGS, ABS), false, true),
        e("socialDance", "Danse de salon", WorkoutCategory.CARDIO, listOf(CALVES, QUADS, HAMSTRINGS, ABS), false, true),
        e("pickleball", "Pickleball", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, SHOULDERS, FOREARMS, CALVES), false, true),
        e("cooldown", "Retour au calme", WorkoutCategory.OTHER, emptyList(), false, true),
        e("swimBikeRun", "Triathlon", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES, BACK, SHOULDERS), false, true),
        e("transition", "Transition", WorkoutCategory.OTHER, emptyList(), false, false),
        e("underwaterDiving", "Plongée", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, true),
        e("other", "Autre", WorkoutCategory.OTHER, emptyList(), false, false),
        // Variantes intérieure/extérieure : marche / course / vélo / natation.
        e("walking_indoor", "Marche intérieure", WorkoutCategory.OTHER, listOf(QUADS, HAMSTRINGS, CALVES, GLUTES), false, true),
        e("walking_outdoor", "Marche extérieure", WorkoutCategory.OTHER, listOf(QUADS, HAMSTRINGS, CALVES, GLUTES), false, true),
        e("running_indoor", "Course intérieure", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, GLUTES, CALVES), false, true),
        e("running_outdoor", "Course extérieure", WorkoutCategory.CARDIO, listOf(QUADS, HAMSTRINGS, GLUTES, CALVES), false, true),
        e("cycling_indoor", "Vélo d'intérieur", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, true),
        e("cycling_outdoor", "Vélo extérieur", WorkoutCategory.CARDIO, listOf(QUADS, GLUTES, HAMSTRINGS, CALVES), false, true),
        e("swimming_indoor", "Natation en piscine", WorkoutCategory.CARDIO, listOf(BACK, SHOULDERS, CHEST, TRICEPS, ABS, QUADS), false, true),
        e("swimming_outdoor", "Natation en eau libre", WorkoutCategory.CARDIO, listOf(BACK, SHOULDERS, CHEST, TRICEPS, ABS, QUADS), false, true),
        e("calisthenics", "Poids du corps", WorkoutCategory.STRENGTH, listOf(QUADS, GLUTES, CHEST, TRICEPS, ABS, BACK), true, true),
        e("paragliding", "Parapente", WorkoutCategory.CARDIO, emptyList(), false, true),
    )

    /**
     * Index behind of(), fromApple() and byLabel(); a key absent from entries resolves to null
     * rather than failing.
     */
    private val byKey = entries.associateBy { it.key }

    /**
     * Maps an integer activity code to a catalogue key, returning null for any code not listed,
     * which makes fromHc return null. Several codes share a key; for example, 53 and 54 both give
     * rowing. Some codes land directly on an _indoor or _outdoor variant instead of a base row,
     * while 79 gives the non-pickable walking row. A returned key that is missing from entries
     * would make of() yield null without any error.
     */
    private fun key(type: Int): String? = when (type) {
        0 -> "other"
        2 -> "badminton"
        4 -> "baseball"
        5 -> "basketball"
        8 -> "cycling_outdoor"
        9 -> "cycling_indoor"
        10 -> "crossTraining"
        11 -> "boxing"
        13 -> "calisthenics"
        14 -> "cricket"
        16 -> "cardioDance"
        25 -> "elliptical"
        26 -> "mixedCardio"
        27 -> "fencing"
        28 -> "americanFootball"
        29 -> "australianFootball"
        31 -> "discSports"
        32 -> "golf"
        33 -> "mindAndBody"
        34 -> "gymnastics"
        35 -> "handball"
        36 -> "highIntensityIntervalTraining"
        37 -> "hiking"
        38 -> "hockey"
        39 -> "skatingSports"
        44 -> "martialArts"
        46 -> "paddleSports"
        47 -> "paragliding"
        48 -> "pilates"
        50 -> "racquetball"
        51 -> "climbing"
        52 -> "hockey"
        53 -> "rowing"
        54 -> "rowing"
        55 -> "rugby"
        56 -> "running_outdoor"
        57 -> "running_indoor"
        58 -> "sailing"
        59 -> "underwaterDiving"
        60 -> "skatingSports"
        61 -> "downhillSkiing"
        62 -> "snowboarding"
        63 -> "snowSports"
        64 -> "soccer"
        65 -> "softball"
        66 -> "squash"
        68 -> "stairClimbing"
        69 -> "stairClimbing"
        70 -> "traditionalStrengthTraining"
        71 -> "flexibility"
        72 -> "surfingSports"
        73 -> "swimming_outdoor"
        74 -> "swimming_indoor"
        75 -> "tableTennis"
        76 -> "tennis"
        78 -> "volleyball"
        79 -> "walking"
        80 -> "waterPolo"
        81 -> "traditionalStrengthTraining"
        82 -> "wheelchairWalkPace"
        83 -> "yoga"
        else -> null
    }

    /**
     * Ordered plain keys, not entries, so they need of() or label() to become entries or text;
     * they name the pickable _indoor and _outdoor variants rather than their base rows.
     */
    val POPULAR = listOf(
        "walking_outdoor",
        "walking_indoor",
        "running_outdoor",
        "running_indoor",
        "cycling_outdoor",
        "cycling_indoor",
        "swimming_indoor",
        "hiking",
        "highIntensityIntervalTraining",
        "boxing",
        "pilates",
        "yoga",
        "climbing",
        "soccer",
        "tennis",
        "rowing",
        "elliptical",
        "cardioDance",
    )

    /**
     * Resolves one alias level, then looks the key up. swimming_pool becomes swimming_indoor and
     * returns that entry, while an unknown key or null returns null. An alias target is not itself
     * run through ALIAS, so it must be a real key.
     */
    fun of(key: String?): Entry? {
        if (key == null) return null
        return byKey[ALIAS[key] ?: key]
    }

    /**
     * Display text for a key, aliases included; an unknown key comes back unchanged, so the result
     * is never null.
     */
    fun label(key: String): String = of(key)?.label ?: key

    // activités proposables, hors musculation
    fun pickable(): List<Entry> = entries.filter { it.pickable && it.key != STRENGTH }

    /** Code Health Connect → entrée du catalogue. */
    fun fromHc(type: Int): Entry? = of(key(type))

    /**
     * Clé Apple (ex. `running`, `cycling`) + indoor (`1`/`0`/autre) → [Entry].
     * Si [indoor] est précisé et que la variante existe, renvoie cette variante ;
     * sinon l'entrée de base.
     */
    fun fromApple(key: String?, indoor: String?): Entry? {
        // A key that neither matches an entry nor aliases to one stops here with null, whatever
        // indoor says.
        val base = of(key) ?: return null
        // Only the exact strings 1 and 0 select a variant; null or any other value keeps the
        // resolved entry.
        val suffix = when (indoor) { "1" -> "_indoor"; "0" -> "_outdoor"; else -> null }
        // The variant name is built from the base of the resolved entry. running with 1 gives
        // running_indoor, and running_indoor with 0 gives running_outdoor. hiking with 1 looks for
        // hiking_indoor, finds nothing and falls back to hiking.
        return suffix?.let { byKey[base.base + it] } ?: base
    }

    // minuscules, sans accents, sans espaces aux bords
    private fun norm(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").trim()

    /**
     * Built on first use from normalised labels, so Équitation is stored under equitation; lookups
     * must apply norm() too, or accented or capitalised input would miss.
     */
    private val labelIndex: Map<String, Entry> by lazy { entries.associateBy { norm(it.label) } }

    /**
     * An exact normalised match wins first, so Natation en piscine, natation en piscine and
     * NATATION EN PISCINE all give swimming_indoor; Sport.of is consulted only on a miss.
     */
    fun byLabel(label: String): Entry? {
        labelIndex[norm(label)]?.let { return it }
        // repli sur le Sport reconnu
        return when (Sport.of(label)) {
            Sport.RUN -> byKey["running"]
            Sport.RUN_INDOOR -> byKey["running_indoor"]
            // Refines a WALK result by the lower-cased raw text: a label containing rando or hik
            // gives hiking, so Randonnée en forêt maps to hiking, while Promenade stays walking.
            Sport.WALK -> if (label.lowercase().contains("rando") || label.lowercase().contains("hik")) byKey["hiking"] else byKey["walking"]
            Sport.WALK_INDOOR -> byKey["walking_indoor"]
            Sport.BIKE -> byKey["cycling"]
            Sport.SWIM -> byKey["swimming"]
            Sport.BOXING -> byKey["boxing"]
            Sport.CLIMBING -> byKey["climbing"]
            Sport.WRESTLING -> byKey["wrestling"]
            // Last resort: takes the first entry in catalogue order whose normalised label appears
            // inside the normalised input, skipping labels shorter than four characters. For
            // seance de yoga, the first such entry is Yoga; input that contains no label gives
            // null. Because order decides, an early label can capture text that also contains a
            // later, longer one.
            Sport.OTHER -> entries.firstOrNull { norm(label).contains(norm(it.label)) && it.label.length >= 4 }
        }
    }
}
