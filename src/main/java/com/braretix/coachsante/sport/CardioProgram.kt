/*
 * Holds a library of running and swimming sessions built from CardioBlock values, renders each
 * block as a one-line French description, and estimates distance and duration. line() formats a
 * block with clock() and dist(). It calls paceFor() to add a per-kilometre pace when the intensity
 * names a %VMA and a VMA is supplied. summary() joins distanceM() with durationSec(), which also
 * calls paceFor() to time running blocks given only as a distance. RUN and SWIM are built when the
 * object is first used, from the warmUp/coolDown helpers and literal blocks.
 */
package com.braretix.coachsante.sport

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Bibliothèque de séances de course à pied et de natation, avec la mise en forme
 * des blocs et l'estimation de leur distance et de leur durée.
 */
object CardioProgram {

    /**
     * A named session whose blocks are rendered and summed in list order.
     */
    data class Template(val name: String, val description: String, val blocks: List<CardioBlock>)

    /** Intensités proposées, par sport. */
    val RUN_INTENSITIES = listOf(
        "65 % VMA", "70 % VMA", "80 % VMA", "85 % VMA", "90 % VMA", "95 % VMA",
        "100 % VMA", "105 % VMA", "allure 10 km", "allure semi", "côte, effort fort",
    )
    /**
     * None of these strings contains a percentage followed by "VMA", so paceFor() returns null for
     * every swimming intensity.
     */
    val SWIM_INTENSITIES = listOf(
        "souple", "régulier", "modéré", "soutenu", "tempo", "sprint",
    )

    /**
     * Below 60 s the result is "45 s". Whole minutes under an hour give "10 min". Anything else
     * becomes minutes:seconds, for example 75 → "1:15"; 3600 → "60:00", because minutes are never
     * split into hours.
     */
    fun clock(sec: Int): String = when {
        sec < 60 -> "$sec s"
        sec % 60 == 0 && sec < 3600 -> "${sec / 60} min"
        else -> "%d:%02d".format(sec / 60, sec % 60)
    }

    /**
     * Minutes are converted to seconds. The fixed "60 % VMA" intensity lets paceFor() attach a
     * pace to the warm-up.
     */
    private fun warmUp(minutes: Int) = CardioBlock(
        phase = Phase.WARMUP, seconds = minutes * 60, intensity = "60 % VMA", note = "footing",
    )

    /**
     * Mirrors warmUp() for the cool-down phase, with the same intensity, so it gets a pace in the
     * same way.
     */
    private fun coolDown(minutes: Int) = CardioBlock(
        phase = Phase.COOLDOWN, seconds = minutes * 60, intensity = "60 % VMA", note = "trot",
    )

    /**
     * Intensité en %VMA → rythme de répétition (sec/km), si la VMA est connue.
     */
    fun paceFor(intensity: String, vmaKmh: Double?): Int? {
        // A missing VMA or one outside 8–30 km/h yields null. Then no pace is printed, and
        // durationSec() falls back to 360 s/km.
        val vma = vmaKmh?.takeIf { it in 8.0..30.0 } ?: return null
        // Takes the two- or three-digit percentage written before "% VMA", ignoring case. Texts
        // such as "allure 10 km" or "côte, effort fort" give null.
        val pct = Regex("""(\d{2,3})\s*%\s*VMA""", RegexOption.IGNORE_CASE)
            .find(intensity)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
        // Pace is 3600 divided by the target speed in km/h. For VMA 16 at 90 %, the speed is 14.4
        // km/h, giving 250 s, i.e. 4:10/km.
        return (3600.0 / (vma * pct / 100.0)).roundToInt()
    }

    /**
     * Builds the text in three layers: the rep with its intensity and recovery, then the optional
     * sets wrapper, then the note.
     */
    fun line(b: CardioBlock, vmaKmh: Double? = null): String {
        // A distance takes precedence over a duration. A block with neither is shown as "libre".
        val effort = b.distanceM?.let { dist(it) } ?: b.seconds?.let { clock(it) } ?: "libre"
        val what = buildString {
            append(if (b.reps > 1) "${b.reps} × $effort" else effort)
            b.stroke?.let { append(" ${it.label}") }
            if (b.intensity.isNotBlank()) {
                append(" à ${b.intensity}")
                // The pace suffix appears only when paceFor() finds both a %VMA intensity and a
                // usable VMA.
                paceFor(b.intensity, vmaKmh)?.let { append(" (≈ ${SportInsights.pace(it)})") }
            }
            when {
                // With a send-off and several reps, the departure interval replaces the recovery
                // text. A send-off on a single rep falls through to the next branch.
                b.sendOffSec != null && b.reps > 1 -> append(", départ toutes les ${clock(b.sendOffSec)}")
                b.reps > 1 || b.sets > 1 -> {
                    // A recovery distance is preferred over a recovery time. A single rep in a
                    // single set never shows a recovery.
                    val rec = b.recoveryM?.let { dist(it) } ?: b.recoverySec?.let { clock(it) }
                    if (rec != null) append(", R $rec" + (if (b.recoveryKind.isNotBlank()) " ${b.recoveryKind}" else ""))
                }
            }
        }
        // Sets wrap the whole rep text in parentheses. Without a VMA, the 30/30 block reads "2 ×
        // (10 × 30 s à 100 % VMA, R 30 s trot), 3 min entre séries".
        val full = if (b.sets > 1) "${b.sets} × ($what)" +
            (b.setRestSec?.let { ", ${clock(it)} entre séries" } ?: "") else what
        // A non-blank note is appended after a middle dot.
        return full + (if (b.note.isNotBlank()) " · ${b.note}" else "")
    }

    // --- Calculs -----------------------------------------------------------

    fun distanceM(blocks: List<CardioBlock>): Int = blocks.sumOf { b ->
        b.sets * (b.reps * (b.distanceM ?: 0) + (b.reps - 1).coerceAtLeast(0) * (b.recoveryM ?: 0))
    }

    /**
     * Each block contributes sets × (reps × per-rep time + (reps − 1) × recovery) + (sets − 1) ×
     * set rest. Recovery therefore falls only between reps, not after the last one. The 30/30
     * block gives 2 × (10 × 30 + 9 × 30) + 180 = 1320 s.
     */
    fun durationSec(blocks: List<CardioBlock>, swim: Boolean, vmaKmh: Double? = null): Int = blocks.sumOf { b ->
        // Natation : 1,35 s par mètre ; course : rythme tiré de la VMA, 6:00/km par défaut.
        val one = b.seconds ?: b.distanceM?.let {
            // A stated duration wins over a distance. A 400 m swim counts 540 s. A 1000 m run at
            // 90 % VMA with VMA 16 counts 250 s, or 360 s without a VMA.
            if (swim) (it * 1.35).roundToInt() else (it / 1000.0 * (paceFor(b.intensity, vmaKmh) ?: 360)).roundToInt()
        } ?: 0
        // Départ cadencé : le cycle complet remplace l'effort + la récup.
        val per = if (swim && b.sendOffSec != null) maxOf(b.sendOffSec, one) else one
        // Récupération en mètres comptée à 7:00/km.
        val recovery = if (swim && b.sendOffSec != null) 0 else
            b.recoverySec ?: b.recoveryM?.let { (it / 1000.0 * 420.0).roundToInt() } ?: 0
        // The send-off cycle applies to swimming only. For 8 × 50 m every 60 s, one rep is 68 s,
        // which exceeds the send-off, so the block counts 8 × 68 = 544 s. In running, send-offs
        // are ignored here and the recovery still counts.
        b.sets * (b.reps * per + (b.reps - 1).coerceAtLeast(0) * recovery) +
            (b.sets - 1).coerceAtLeast(0) * (b.setRestSec ?: 0)
    }

    /**
     * Each part is dropped when its value is zero, so an empty list gives an empty string.
     */
    fun summary(blocks: List<CardioBlock>, swim: Boolean, vmaKmh: Double? = null): String {
        val d = distanceM(blocks)
        val t = durationSec(blocks, swim, vmaKmh)
        return listOfNotNull(
            d.takeIf { it > 0 }?.let { "≈ ${dist(it)}" },
            t.takeIf { it > 0 }?.let { "≈ ${(it + 30) / 60} min" },
        ).joinToString(" · ")
    }

    /**
     * Only whole hundreds from 1000 m upward switch to kilometres, with a French comma and any
     * ",0" removed. So 1000 → "1 km" and 1500 → "1,5 km", while 950 and 1050 stay in metres.
     */
    private fun dist(m: Int): String = if (m >= 1000 && m % 100 == 0)
        "${"%.1f".format(Locale.FRENCH, m / 1000.0).removeSuffix(",0")} km" else "$m m"

    // --- Bibliothèque : les classiques de la piste --------------------------

    val RUN: List<Template> = listOf(
        Template("VMA courte 30/30", "2 × (10 × 30/30) : le classique pour développer la VMA.", listOf(
            warmUp(20),
            CardioBlock(sets = 2, reps = 10, seconds = 30, intensity = "100 % VMA",
                recoverySec = 30, recoveryKind = "trot", setRestSec = 180),
            coolDown(10),
        )),
        Template("10 × 400 m", "Fractionné court à allure 3 000 m.", listOf(
            warmUp(20),
            CardioBlock(reps = 10, distanceM = 400, intensity = "95 % VMA",
                recoverySec = 75, recoveryKind = "trot"),
            coolDown(10),
        )),
        Template("6 × 1 000 m", "Fractionné long, allure 10 km rapide.", listOf(
            warmUp(20),
            CardioBlock(reps = 6, distanceM = 1000, intensity = "90 % VMA",
                recoverySec = 120, recoveryKind = "trot"),
            coolDown(10),
        )),
        Template("3 × 300 m", "Vitesse courte, récupération complète.", listOf(
            warmUp(20),
            CardioBlock(reps = 3, distanceM = 300, intensity = "100 % VMA",
                recoverySec = 120, recoveryKind = "marche"),
            coolDown(10),
        )),
        Template("Pyramide 200 → 800 m", "200-400-600-800-600-400-200 m à 95 % VMA.", buildList {
            // Each pyramid step is its own block, so the steps render on separate lines and are
            // summed one after another.
            add(warmUp(20))
            listOf(200, 400, 600, 800, 600, 400, 200).forEach {
                // Recovery seconds are a quarter of the distance, for example 200 m → 50 s and 800
                // m → 200 s. line() and durationSec() use a block's recovery only when reps or
                // sets exceed 1.
                add(CardioBlock(distanceM = it, intensity = "95 % VMA",
                    recoverySec = it / 4, recoveryKind = "trot"))
            }
            // The cool-down is added last, so it follows the final 200 m step.
            add(coolDown(10))
        }),
        Template("Seuil 3 × 10 min", "Allure semi-marathon, en contrôle.", listOf(
            warmUp(15),
            CardioBlock(reps = 3, seconds = 600, intensity = "85 % VMA",
                recoverySec = 120, recoveryKind = "trot"),
            coolDown(10),
        )),
        Template("Tempo 25 min", "Allure soutenue continue.", listOf(
            warmUp(15),
            CardioBlock(seconds = 1500, intensity = "82 % VMA"),
            coolDown(10),
        )),
        Template("Côtes 10 × 45 s", "En côte de 5 à 8 %, retour en trottinant.", listOf(
            warmUp(20),
            CardioBlock(reps = 10, seconds = 45, intensity = "côte, effort fort",
                recoverySec = 75, recoveryKind = "descente trottée"),
            coolDown(10),
        )),
        Template("Sortie longue", "1 h 30 en endurance, dont 3 × 10 min allure marathon.", listOf(
            CardioBlock(phase = Phase.WARMUP, seconds = 1800, intensity = "70 % VMA"),
            CardioBlock(reps = 3, seconds = 600, intensity = "80 % VMA",
                recoverySec = 300, recoveryKind = "footing"),
            CardioBlock(phase = Phase.COOLDOWN, seconds = 1500, intensity = "70 % VMA"),
        )),
        Template("Footing", "Endurance fondamentale, aisance respiratoire.", listOf(
            CardioBlock(seconds = 2700, intensity = "65 % VMA"),
        )),
    )

    // --- Bibliothèque : classiques de la piscine -----------------------------

    val SWIM: List<Template> = listOf(
        Template("Découverte 600 m", "Pour reprendre en douceur.", listOf(
            CardioBlock(phase = Phase.WARMUP, reps = 4, distanceM = 25, intensity = "souple", stroke = Stroke.FREE, recoverySec = 30),
            CardioBlock(reps = 4, distanceM = 25, stroke = Stroke.KICK, recoverySec = 30),
            CardioBlock(reps = 4, distanceM = 50, intensity = "modéré", stroke = Stroke.FREE, recoverySec = 45),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 100, intensity = "souple", stroke = Stroke.CHOICE),
        )),
        Template("Technique 1 000 m", "Éducatifs, pull-buoy et nage complète.", listOf(
            CardioBlock(phase = Phase.WARMUP, distanceM = 200, intensity = "souple", stroke = Stroke.CHOICE),
            CardioBlock(reps = 4, distanceM = 50, stroke = Stroke.DRILL, recoverySec = 20, note = "rattrapé"),
            CardioBlock(reps = 4, distanceM = 50, stroke = Stroke.PULL, recoverySec = 20),
            CardioBlock(reps = 4, distanceM = 50, intensity = "modéré", stroke = Stroke.FREE, recoverySec = 30),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 100, intensity = "souple", stroke = Stroke.CHOICE),
        )),
        Template("Endurance 1 800 m", "3 × 400 m réguliers.", listOf(
            CardioBlock(phase = Phase.WARMUP, distanceM = 300, intensity = "souple", stroke = Stroke.CHOICE),
            CardioBlock(reps = 3, distanceM = 400, intensity = "régulier", stroke = Stroke.FREE, recoverySec = 45),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 300, intensity = "souple", stroke = Stroke.CHOICE, note = "100 dos, 100 brasse, 100 crawl"),
        )),
        Template("Au départ 1 800 m", "Séries cadencées sur l'horloge du bassin.", listOf(
            CardioBlock(phase = Phase.WARMUP, distanceM = 400, intensity = "souple", stroke = Stroke.CHOICE),
            CardioBlock(reps = 8, distanceM = 50, intensity = "soutenu", stroke = Stroke.FREE, sendOffSec = 60),
            CardioBlock(reps = 6, distanceM = 100, intensity = "soutenu", stroke = Stroke.FREE, sendOffSec = 120),
            CardioBlock(reps = 4, distanceM = 50, stroke = Stroke.KICK, recoverySec = 20),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 200, intensity = "souple", stroke = Stroke.CHOICE),
        )),
        Template("Vitesse 1 600 m", "Sprints courts, récupération large.", listOf(
            CardioBlock(phase = Phase.WARMUP, distanceM = 300, intensity = "souple", stroke = Stroke.CHOICE),
            CardioBlock(reps = 12, distanceM = 25, intensity = "sprint", stroke = Stroke.FREE, recoverySec = 30),
            CardioBlock(reps = 8, distanceM = 50, intensity = "tempo", stroke = Stroke.FREE, recoverySec = 20),
            CardioBlock(reps = 4, distanceM = 100, stroke = Stroke.PULL, recoverySec = 20),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 200, intensity = "souple", stroke = Stroke.CHOICE),
        )),
        Template("4 nages 1 800 m", "Une nage par 50 m, puis crawl au départ.", listOf(
            CardioBlock(phase = Phase.WARMUP, distanceM = 400, intensity = "souple", stroke = Stroke.CHOICE),
            CardioBlock(reps = 4, distanceM = 100, stroke = Stroke.IM, recoverySec = 30),
            CardioBlock(reps = 8, distanceM = 50, stroke = Stroke.IM, recoverySec = 20, note = "une nage par 50"),
            CardioBlock(reps = 4, distanceM = 100, stroke = Stroke.FREE, sendOffSec = 130),
            CardioBlock(phase = Phase.COOLDOWN, distanceM = 200, intensity = "souple", stroke = Stroke.CHOICE),
        )),
        Template("Pyramide 1 500 m", "50 → 200 → 50 m en crawl.", buildList {
            // Uses the same buildList pattern as the running pyramid, so the order of add() calls
            // is the order of the session.
            add(CardioBlock(phase = Phase.WARMUP, distanceM = 300, intensity = "souple", stroke = Stroke.CHOICE))
            listOf(50, 100, 150, 200, 150, 100, 50).forEach {
                // Steps of 150 m and more get 30 s of recovery, and shorter ones get 20 s. This
                // value, like any recovery, is only counted or shown when reps or sets exceed 1.
                add(CardioBlock(distanceM = it, intensity = "soutenu", stroke = Stroke.FREE, recoverySec = if (it >= 150) 30 else 20))
            }
            // The cool-down closes the list after the descending 50 m step.
            add(CardioBlock(phase = Phase.COOLDOWN, distanceM = 200, intensity = "souple", stroke = Stroke.CHOICE))
        }),
    )
}
