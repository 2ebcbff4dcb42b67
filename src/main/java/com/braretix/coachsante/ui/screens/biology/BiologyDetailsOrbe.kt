package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

private val dFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
private val monthFmt = DateTimeFormatter.ofPattern("MMMM", Locale.FRENCH)

/**
 * Each entry maps a marker key to a title and its explanation text.
 */
private val explanationsOrbe: Map<String, Pair<String, String>> = mapOf(
    "weight" to ("Poids" to "Le poids seul dit peu de choses : sa tendance, combinée à la masse grasse et à la masse maigre, montre si tu prends du muscle ou du gras."),
    "hrv" to ("Qu'est-ce que la VFC de référence ?" to "La variabilité de ta fréquence cardiaque pendant le sommeil, lissée sur 7 nuits. Plus elle est haute par rapport à ton habitude, mieux ton système nerveux récupère."),
    "rhr" to ("Qu'est-ce que la FC de repos de référence ?" to "Ta fréquence cardiaque la plus basse au repos, lissée sur 7 jours. Elle baisse avec la condition cardio et monte avec la fatigue, le stress, l'alcool ou une maladie."),
    "fat" to ("Gras corporel" to "La part de graisse dans ton poids, mesurée par ta balance ou ta montre. Les intervalles sont standardisés selon l'âge et le sexe."),
    "lean" to ("Masse maigre" to "Tout ce qui n'est pas de la graisse : muscles, os, eau, organes. Sa hausse avec l'entraînement de force est un bon signe pour vieillir en forme."),
    "vo2" to ("Qu'est-ce que la VO₂ max ?" to "La quantité maximale d'oxygène que ton corps peut utiliser à l'effort. C'est l'un des meilleurs prédicteurs de longévité."),
)

/**
 * The exhaustive when makes a new OtherMarker fail to compile until it gets a direction.
 */
private fun goodDirection(m: OtherMarker): Int = when (m) {
    OtherMarker.VO2, OtherMarker.HRV, OtherMarker.LEAN -> 1   // monter = bien
    OtherMarker.RHR, OtherMarker.FAT -> -1                     // baisser = bien
    OtherMarker.WEIGHT -> 0
}

/** Couleur d'une variation : neutre sans direction ou sans changement, sinon selon qu'elle va dans le bon sens. */
private fun changeColor(delta: Double, dir: Int): Color = when {
    // Weight has no good direction, so it stays neutral. Differences under 1e-9 count as no
    // change, so rounding noise is not coloured.
    dir == 0 || abs(delta) < 1e-9 -> O.text
    // A positive product means the move is in the good direction, e.g. FAT (-1) with delta -0.5
    // gives 0.5. Zero is handled above, so the else branch only sees moves the wrong way.
    dir * delta > 0 -> O.normalSoft
    else -> BioO.warnSoft
}

/** Nombre signé pour l'affichage, avec un vrai signe moins (−). */
private fun signed(v: Double, format: (Double) -> String): String =
    (if (v >= 0) "+" else "\u2212") + format(abs(v))
