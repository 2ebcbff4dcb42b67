/*
 * Builds the coach's Compose cards for a day when the body is not ready: a "pause" card, a "light
 * day" card with reduced loads, and a new-night card that asks the user to choose again. `tiles`
 * reads the `HealthState` for one date and returns up to four metric tiles. The first two cards
 * lay those tiles out two per row through `AptitudeTile`. Planned sessions are shown with
 * `SessionChip`, risks with `Risk`, and the filled buttons of the new-night card with `Primary`.
 * The cards hold no state of their own: each button only calls a lambda passed in by the caller.
 * Only the new-night card wraps itself in a `Dialog`; the other two are bare columns the caller
 * must host.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.ui.theme.sora

/** Format « 8 h 25 ». */
private fun formatHoursMinutes(min: Int): String =
    "${min / 60} h ${(min % 60).toString().padStart(2, '0')}"

/**
 * Builds up to four tiles in a fixed order: sleep, recovery, HRV, then resting heart rate. Each
 * tile is added only when its raw value exists, so the list may be empty. When no ready baseline
 * exists, a tile still shows the raw value with a "still learning" subtitle instead of a
 * deviation.
 */
private fun tiles(state: HealthState, date: LocalDate): List<AptTile> = buildList {
    val day = state.day(date)
    val scores = state.score(date)
    val sleep = day?.sleep
    val baselines = scores?.baselines
    // The sleep need is read from the score of the day before `date`, not from `date` itself; null
    // means no need has been computed yet.
    val need = state.score(date.minusDays(1))?.sleepNeed?.totalMin
    if (sleep != null) {
        // Positive means short of the need. For example, a need of 480 min and 455 min asleep
        // gives 25, shown as "0 h 25 sous ton besoin".
        val deficit = need?.minus(sleep.asleepMin)
        add(
            AptTile(
                "Sommeil", O.sleepSoft,
                formatHoursMinutes(sleep.asleepMin),
                suffix = need?.let { "/ ${formatHoursMinutes(it)}" },
                sub = when {
                    // A null need yields a null deficit, so this branch also covers the missing "/
                    // need" suffix above.
                    deficit == null -> "besoin en cours d'apprentissage"
                    // A deficit of zero or below falls to "besoin couvert", so sleeping exactly
                    // the need counts as covered.
                    deficit > 0 -> "${formatHoursMinutes(deficit)} sous ton besoin"
                    else -> "besoin couvert"
                },
            ),
        )
    }
    // Score de récupération du jour, quand il est calculable.
    scores?.recovery?.let { s ->
        val (word, color) = when {
            // Bands are checked in order: below 20, below 34, below 67, otherwise good. For
            // example, 50 lands on "moyenne" with `O.warn`.
            s < 20 -> "très basse" to O.accent(Color(0xFFFF9A9A))
            s < 34 -> "basse" to O.accent(Color(0xFFFF9A9A))
            s < 67 -> "moyenne" to O.warn
            else -> "bonne" to O.normal
        }
        // The recovery value is shown as a percentage, and its text colour comes from the band
        // picked above.
        add(
            AptTile(
                "Récupération", O.recoverySoft, "$s %", valueColor = color,
                sub = word,
            ),
        )
    }
    // VFC : valeur du jour + écart à la normale (baseline ln, moyenne géométrique).
    day?.hrv?.let { value ->
        val normal = baselines?.lnHrv?.takeIf { it.ready }?.let { exp(it.mean) }
        // The `> 0` guard keeps the division on the next line away from a zero normal.
        if (normal != null && normal > 0) {
            // Relative deviation rounded to whole percent. For example, 45 ms against a normal of
            // 50 gives -10, and 48 ms gives -4.
            val pct = ((value / normal - 1.0) * 100).roundToInt()
            // The sign is written separately from `abs(pct)`, using the "−" character for
            // negatives, so 0 shows as "+0 %" with the "above normal" subtitle.
            add(
                AptTile(
                    "VFC · ${F.n1(value)} ms", O.muted,
                    "${if (pct >= 0) "+" else "−"}${abs(pct)} %",
                    when {
                        // -10 % or lower is an alert, any smaller drop is a warning, and any rise
                        // counts as normal.
                        pct <= -10 -> O.alert
                        pct < 0 -> O.warn
                        else -> O.normal
                    },
                    sub = if (pct < 0) "sous ta normale" else "au-dessus de ta normale",
                ),
            )
        } else {
            // Fallback when the baseline is not ready: the raw value is rounded to an integer with
            // "ms" as a suffix.
            add(AptTile("VFC", O.muted, value.roundToInt().toString(), suffix = "ms", sub = "normale en cours d'apprentissage"))
        }
    }
    // FC au repos : valeur + écart à la normale (baseline), sinon valeur brute.
    // Repli sur la FC nocturne.
    (day?.restingHr ?: day?.nightHr)?.let { rhr ->
        val normal = baselines?.restingHr?.takeIf { it.ready }?.mean
        // No `> 0` check is needed here because the normal is only subtracted, never divided by.
        if (normal != null) {
            // Positive means above the usual rate. For example, 58 against 54 gives +4 (warn), 60
            // gives +6 (alert), and 55 gives +1, which stays normal because a warning needs more
            // than 1.0.
            val delta = rhr - normal
            add(
                AptTile(
                    "FC repos · ${F.n1(rhr)}", O.muted,
                    "${F.signed1(delta)} bpm",
                    when {
                        // Thresholds run from the most severe first. A resting rate at or below
                        // normal is always shown with the normal colour.
                        delta >= 5.0 -> O.alert
                        delta > 1.0 -> O.warn
                        else -> O.normal
                    },
                    sub = "vs ${F.n1(normal)} d'habitude",
                ),
            )
        } else {
            // Fallback tile when there is no ready resting-HR baseline; the value is still passed
            // through `F.n1`.
            add(AptTile("FC repos", O.muted, F.n1(rhr), suffix = "bpm", sub = "normale en cours d'apprentissage"))
        }
    }
}

/**
 * The "aptitude du jour" recommendation sheet: hero + optional note +
 * "Aptitude du jour" tile grid + risks + concerned session chips + buttons.
 */
@Composable
fun OrbeReadinessDialog(note: String?, state: HealthState, date: LocalDate, readiness: Readiness,
                                strength: Boolean, heavy: List<String>, onStay: () -> Unit, onPause: () -> Unit) {
    // The same shape is passed to shadow, clip and border so all three follow the same 28dp
    // corners.
    val shape = RoundedCornerShape(28.dp)
    Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp).widthIn(max = 420.dp).fillMaxWidth()
        .shadow(30.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
        .clip(shape).background(O.surface(0xF21C1E2A))
        .drawBehind {
            // Top-center + bottom-right accent glows (radialGradient, not blur).
            val tc = Offset(size.width * 0.5f, 5.dp.toPx())
            // The oval is 240×180dp, and its top-left is moved back by half its size so it is
            // centred on `tc`. Since `clip` comes earlier in the chain, the part above the card is
            // cut away.
            drawOval(Brush.radialGradient(listOf(O.accent(0x388A98FF), O.accent(0x108A98FF), Color.Transparent), center = tc, radius = 120.dp.toPx()), topLeft = Offset(tc.x - 120.dp.toPx(), tc.y - 90.dp.toPx()), size = Size(240.dp.toPx(), 180.dp.toPx()))
            // The second glow sits 20dp in from the right edge and 100dp up from the bottom, so it
            // follows the card's measured size as the content grows.
            val br = Offset(size.width - 20.dp.toPx(), size.height - 100.dp.toPx())
            // A smaller 200×150dp oval with a two-stop gradient, centred on `br` the same way as
            // the top glow.
            drawOval(Brush.radialGradient(listOf(O.accent(0x14FF8A3D), Color.Transparent), center = br, radius = 100.dp.toPx()), topLeft = Offset(br.x - 100.dp.toPx(), br.y - 75.dp.toPx()), size = Size(200.dp.toPx(), 150.dp.toPx()))
        }
        .border(1.dp, O.w(0x1FFFFFFF), shape)
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp)) {

        // Hero: sleeping buddy with "zz".
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The description sits on the wrapper box so TalkBack announces the hero once; the
            // decorative children below add nothing of their own.
            Box(Modifier.size(56.dp).semantics { contentDescription = "Halyn est fatigué" }) {
                // A soft radial halo drawn slightly below centre (53 % of the height) behind the
                // buddy.
                Box(Modifier.size(56.dp).drawBehind {
                    drawCircle(Brush.radialGradient(listOf(O.accent(0x4DC9B6FF), Color.Transparent),
                        center = Offset(size.width / 2f, size.height * 0.53f), radius = 30.dp.toPx()),
                        radius = 30.dp.toPx(), center = Offset(size.width / 2f, size.height * 0.53f))
                })
                // `OrbeBuddy` is drawn after the halo, so it appears on top of it.
                OrbeBuddy(mood = BuddyMood.TIRED, size = 56.dp)
                // The two "z" letters are offset past the buddy's right edge; offset does not
                // change layout, so they overflow the 56dp box. Their semantics are cleared so
                // screen readers skip them.
                Text("z", Modifier.offset(x = 54.dp, y = 2.dp).clearAndSetSemantics { },
                    style = OType.small.copy(color = O.w(0x80E2DEFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora))
                // The second "z" is smaller, fainter and higher, giving a rising effect.
                Text("z", Modifier.offset(x = 64.dp, y = (-10).dp).clearAndSetSemantics { },
                    style = OType.small.copy(color = O.w(0x4DE2DEFF), fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora))
            }
        }

        // The time comes from the current clock, not from `date`, so it shows when the card was
        // composed.
        Text("Aptitude du jour · ${F.time(System.currentTimeMillis())}".uppercase(), Modifier.fillMaxWidth().padding(top = 10.dp),
            style = OType.tileLabel.copy(color = O.text2, letterSpacing = 1.2.sp, textAlign = TextAlign.Center))
        // The title is fixed: this card is only meant for the not-ready case, whatever the tiles
        // contain.
        Text("Ton corps n'est pas prêt aujourd'hui", Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() },
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp, textAlign = TextAlign.Center))
        // The optional note is centred under the title; a null note adds no row and no spacing.
        if (note != null) Text(note, Modifier.fillMaxWidth().padding(top = 6.dp),
            style = OType.small.copy(color = O.text2, textAlign = TextAlign.Center, lineHeight = 17.sp))

        // Aptitude du jour tiles, two per row.
        val tiles = tiles(state, date)
        // The guard skips the column and its 14dp top padding when no tile could be built.
        if (tiles.isNotEmpty()) Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows of two: with three tiles, the second row holds one tile plus a weighted
            // `Spacer`, so the lone tile keeps half the width instead of stretching.
            tiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { it.let { tile -> AptitudeTile(tile, Modifier.weight(1f)) } }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // Recommendation + risks.
        Text(buildAnnotatedString {
            // Only the middle phrase is highlighted, with white semibold styling, inside one
            // paragraph.
            append("Je te conseille de ")
            withStyle(SpanStyle(color = O.w(Color.White), fontWeight = FontWeight.SemiBold)) { append("passer en pause aujourd'hui") }
            append(" pour éviter :")
        }, Modifier.padding(top = 14.dp), style = OType.body.copy(color = O.w(0xFFE6E5EC), lineHeight = 21.sp))
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Strength days list three risks and other days list two. The third strength risk
            // names the heavy lifts, so `["Squat", "Développé"]` becomes " (Squat, Développé)"; an
            // empty list adds nothing.
            if (strength) {
                Risk(Lucide.circleAlert, O.warn, "une séance de mauvaise qualité")
                Risk(Lucide.trendingDown, O.warn, "une récupération qui s'enfonce")
                Risk(Lucide.triangleAlert, O.alert,
                    "un risque de blessure sur les charges lourdes" +
                        (if (heavy.isNotEmpty()) " (${heavy.joinToString(", ")})" else ""))
            } else {
                Risk(Lucide.circleAlert, O.warn, "une séance intense mal encaissée")
                Risk(Lucide.trendingDown, O.warn, "une récupération qui s'enfonce")
            }
        }

        // Concerned (postponed) sessions.
        if (readiness.postpone.isNotEmpty()) {
            Text("Séances concernées".uppercase(), Modifier.padding(top = 14.dp),
                style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp))
            Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                readiness.postpone.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { s -> SessionChip(s, Modifier.weight(1f)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Buttons.
        Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // With weights of 1 and 1.25, the pause button takes about 56 % of the row width left
            // after the 10dp gap.
            OrbeGhostButton("Rester actif", onStay, Modifier.weight(1f), height = 50.dp)
            // A hand-built filled button: shadow before clip, so the shadow can fall outside the
            // pill shape while the gradient is cut to it.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1.25f).height(50.dp)
                    .shadow(12.dp, RoundedCornerShape(50), ambientColor = O.accent(0xFF8A98FF), spotColor = O.accent(0xFF8A98FF))
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(O.accent(0xFF8A98FF), O.accent(0xFFC9BEFF))))
                    .coachClickable(onClick = onPause)
                    .semantics(true) {
                        role = Role.Button
                    }) {
                // The icon and label share the same `onAccent` tint so they read as a single unit
                // on the gradient.
                Icon(Lucide.pause, null, Modifier.size(15.dp), tint = O.onAccent(0xFF12132A))
                Spacer(Modifier.width(7.dp))
                Text("Passer en pause", maxLines = 1, style = OType.bodyStrong.copy(color = O.onAccent(0xFF12132A), fontWeight = FontWeight.Bold))
            }
        }
        // The footer explains what pausing does; it is plain text and has no action of its own.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Icon(Lucide.info, null, Modifier.padding(top = 2.dp).size(13.dp), tint = O.text3)
            Spacer(Modifier.width(6.dp))
            Text("La pause gèle tes objectifs d'effort jusqu'à demain ; une marche reste possible.",
                style = OType.small.copy(color = O.text3, textAlign = TextAlign.Center, lineHeight = 17.sp))
        }
    }
}

/**
 * Light-day card, shown when training is allowed at a reduced load. `one` switches the title, the
 * end of the advice sentence, the label of the sessions section, and whether postponed sessions
 * are shown at all. The tiles and layout are the same as in `OrbeReadinessDialog`, with an amber
 * glow instead of a blue one.
 */
@Composable
fun OrbeLightDayDialog(
    one: Boolean,
    note: String?,
    state: HealthState,
    date: LocalDate,
    r: Readiness,
    onOk: () -> Unit,
    onAsk: () -> Unit,
) {
    // Carte du jour léger : compagnon somnolent, aptitude du jour, évaluation,
    // séances à garder / à reporter, boutons Compris + "Mes charges avec Halyn".
    val colors = O
    // The card's chrome (padding, max width, shadow, clip, border, scroll) repeats the readiness
    // card, so visual changes must be made in both places.
    Column(
        Modifier.padding(horizontal = 20.dp, vertical = 24.dp)
            .widthIn(max = 420.dp).fillMaxWidth()
            .shadow(30.dp, RoundedCornerShape(28.dp), ambientColor = Color.Black, spotColor = Color.Black)
            .clip(RoundedCornerShape(28.dp))
            .background(colors.surface(0xF21C1E2A))
            .drawBehind {
                // Lueur ovale ambrée centrée en haut de la carte.
                val glowCenter = Offset(size.width * 0.5f, 5.dp.toPx())
                // A single amber glow centred at the top, built the same way as the readiness
                // card's first oval.
                drawOval(Brush.radialGradient(
                    listOf(colors.accent(0x33FFB15C), colors.accent(0x0FFFB15C), Color.Transparent),
                    center = glowCenter,
                    radius = 120.dp.toPx()),
                    topLeft = Offset(glowCenter.x - 120.dp.toPx(), glowCenter.y - 90.dp.toPx()),
                    size = Size(240.dp.toPx(), 180.dp.toPx()))
            }
            .border(1.dp, colors.w(0x1FFFFFFF), RoundedCornerShape(28.dp))
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp)) {
        // The buddy's description is passed through the modifier, so it is the only text read for
        // the hero.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            OrbeBuddy(
                BuddyMood.DROWSY,
                56.dp,
                Modifier.semantics { contentDescription = "Halyn est un peu fatigué" })
        }
        // Same clock-based header as the readiness card; it does not use `date`.
        Text(("Aptitude du jour · ${F.time(System.currentTimeMillis())}")
            .uppercase(),
            Modifier.fillMaxWidth().padding(top = 10.dp),
            style = OType.tileLabel.copy(color = colors.text2, letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center))
        // Heading text depends only on `one`, not on the readiness values.
        Text(if (one) "Une seule séance aujourd'hui" else "Séance légère aujourd'hui",
            Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() },
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp,
                textAlign = TextAlign.Center))
        // A null note adds no row.
        if (note != null) Text(note, Modifier.fillMaxWidth().padding(top = 6.dp),
            style = OType.small.copy(color = colors.text2, lineHeight = 17.sp,
                textAlign = TextAlign.Center))

        // Tuiles d'aptitude, deux par ligne.
        val apt = tiles(state, date)
        // Skipped when empty so no 14dp gap is left behind.
        if (apt.isNotEmpty()) Column(Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start) {
            // Tiles are laid out two per row, with a spacer keeping a lone final tile at half
            // width.
            apt.chunked(2).forEach { row ->
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { AptitudeTile(it, Modifier.weight(1f)) }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // Évaluation : la charge visée ("environ X %") est mise en avant.
        val annotated = buildAnnotatedString {
            // For example, `loadPct` 70, `one` true and one reason "sommeil court" gives: "Tu peux
            // t'entraîner, mais vise environ 70 % de tes charges habituelles et garde une seule
            // séance. Pourquoi : sommeil court."
            append("Tu peux t'entraîner, mais ")
            // Only the target load phrase is emphasised with `colors.text` and semibold weight.
            withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.SemiBold)) {
                append("vise environ ${r.loadPct} % de tes charges habituelles")
            }
            // The sentence always ends with a full stop, either after the single-session clause or
            // straight after the load phrase.
            append(if (one) " et garde une seule séance." else ".")
            // Reasons are joined with commas. With none, the "Pourquoi" clause is left out
            // completely rather than shown empty.
            if (r.reasons.isNotEmpty()) append(" Pourquoi : " + r.reasons.joinToString(", ") + ".")
        }
        Text(annotated, Modifier.padding(top = 14.dp),
            style = OType.body.copy(color = colors.textSoft, lineHeight = 21.sp))

        // Sections ("Séances du jour" / "À reporter") en grille de 2 colonnes ;
        // seules les séances exigeantes sont gardées.
        val keepV = r.keep.filter { it.demanding }
        // When no demanding session is kept, both the label and the grid are skipped.
        if (keepV.isNotEmpty()) {
            // In single-session mode the section reads as "keep this one"; otherwise it is the
            // day's session list.
            Text((if (one) "À garder" else "Séances du jour").uppercase(),
                Modifier.padding(top = 14.dp),
                style = OType.tileLabel.copy(color = colors.text3, letterSpacing = 1.2.sp))
            // Same two-column grid as the tiles, with a `Spacer` for an odd last chip.
            Column(Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                // Rows of two chips; a lone chip keeps half the row width.
                keepV.chunked(2).forEach { row ->
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip gets weight 1, so the two chips in a row split the width
                        // evenly.
                        row.forEach { SessionChip(it, Modifier.weight(1f)) }
                        // The `Spacer` fills the empty right half when a row has only one chip.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // Postponed sessions appear only in single-session mode, so with `one` false they are not
        // listed even when `r.postpone` has entries.
        if (one && r.postpone.isNotEmpty()) {
            // Uses 12dp top padding, tighter than the 14dp above the previous section.
            Text("À reporter".uppercase(), Modifier.padding(top = 12.dp),
                style = OType.tileLabel.copy(color = colors.text3, letterSpacing = 1.2.sp))
            // Same grid layout as the kept sessions.
            Column(Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                // Postponed sessions are chunked in pairs the same way.
                r.postpone.chunked(2).forEach { row ->
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips share the row evenly by weight.
                        row.forEach { SessionChip(it, Modifier.weight(1f)) }
                        // Keeps a lone last chip at half width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Boutons : Compris + "Mes charges avec Halyn".
        Row(Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // With weights of 1 and 1.4, the amber action button takes about 58 % of the row width
            // after the gap.
            OrbeGhostButton("Compris", onOk, Modifier.weight(1f), height = 50.dp)
            // Same filled-pill recipe as `Primary`, but with amber colours, so it is built inline
            // rather than reusing that helper.
            Row(Modifier.weight(1.4f).height(50.dp)
                .shadow(12.dp, RoundedCornerShape(50), ambientColor = colors.accent(0xFFFFB15C), spotColor = colors.accent(0xFFFFB15C))
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(colors.accent(0xFFFFB15C), colors.accent(0xFFFFD58A))))
                .coachClickable(onClick = onAsk)
                .semantics(mergeDescendants = true) { role = Role.Button },
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Icon and label share a dark `onAccent` tint chosen for the amber gradient.
                Icon(Lucide.dumbbell, null, Modifier.size(15.dp), tint = colors.onAccent(0xFF2A1A08))
                // The 7dp gap matches the other filled buttons.
                Spacer(Modifier.width(7.dp))
                // A single line; a longer label is clipped rather than wrapped.
                Text("Mes charges avec Halyn",
                    maxLines = 1,
                    style = OType.bodyStrong.copy(color = colors.onAccent(0xFF2A1A08), fontWeight = FontWeight.Bold))
            }
        }
        // Note : l'avis peut être mis à jour à l'arrivée d'une nouvelle nuit.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The 2dp top padding lines the small icon up with the first line of the centred text.
            Icon(Lucide.info, null, Modifier.padding(top = 2.dp).size(13.dp), tint = colors.text3)
            // A fixed gap between the info icon and the footer text.
            Spacer(Modifier.width(6.dp))
            // The footer is informational only; this card triggers nothing when a new night
            // arrives.
            Text("Si une nouvelle nuit arrive (montre en retard), je mets cet avis à jour.",
                style = OType.small.copy(color = colors.text3, lineHeight = 17.sp,
                    textAlign = TextAlign.Center))
        }
    }
}

/**
 * Shows the new-night card in a dialog that cannot be closed with Back or by tapping outside, and
 * whose dismiss request does nothing. The card therefore stays until the caller stops composing
 * it, which must happen from one of the four button lambdas. `usePlatformDefaultWidth = false`
 * lets the content's own 420dp cap and padding set the width.
 */
@Composable
fun OrbeNewNightDialog(
    sl: SleepSummary,
    text: String,
    still: Boolean,
    inapt: Boolean,
    onReset: () -> Unit,
    onKeep: () -> Unit,
    onPause: () -> Unit,
    onStayLowered: () -> Unit,
) {
    // The dismiss request is an empty lambda: the user must pick one of the buttons.
    Dialog(onDismissRequest = { /* bloqué : choix obligatoire */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        // Arguments are positional and not in this function's parameter order. Four of them are
        // lambdas of the same type, so swapping two would still compile and wire the wrong action.
        OrbeNewNightDialogContent(still, text, sl, onKeep, onReset, inapt, onPause, onStayLowered)
    }
}

// ══════════════════════════════════════════════════════════════════════════
//  Coach « orbe » : composants de l'écran d'accueil.
// ══════════════════════════════════════════════════════════════════════════

// Hauteur de la bulle de Leo, transmise par composition ; null quand la bulle
// est absente.
val LocalOnboardingLeoBubbleHeight = compositionLocalOf<androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp?>?> { null }

private data class SiTone(val fg: Color, val bg: Color, val bd: Color)

@Composable
private fun rememberSiTones(): Map<String, SiTone> = remember(O.themeRevision, O.scheme) {
    val s = O.semantic
    mapOf(
        "ok" to SiTone(s.cool, O.accent(0x2E4DADEA), O.accent(0x821E7FBF)),
        "warn" to SiTone(s.warm, O.accent(0x2EF0AC82), O.accent(0x82B86414)),
        "acute" to SiTone(s.acute, O.accent(0x2EE9A8A8), O.accent(0x82A4453C)),
        "chronic" to SiTone(s.diet, O.accent(0x2EA9A4E1), O.accent(0x825C5780)),
        "info" to SiTone(O.text3, O.adaptWhite(0x0EFFFFFFL), O.adaptWhite(0x1FFFFFFFL)),
    )
}

private data class SiLine(val text: String, val tone: String = "neutral", val tip: String? = null)

// ── Rapport « nuit manquée » ──────────────────────────────────────────────
private data class OrbeInsightPiece(val id: String, val tone: String, val text: String)
private data class OrbeInsightReport(val status: String?, val pieces: List<OrbeInsightPiece?>?)

private val AptTileShape = RoundedCornerShape(14.dp)

// Premier cran (sur 5) dont le plafond de charge 1 − 0,42·amp passe sous le
// poids donné ; 0 si aucun.
private fun ceilingRangForWeight(weight: Double): Int {
    val n = 5
    val g = n - 1
    var tightRang = 0
    for (r in 0 until n) {
        val plat = r.toDouble() / g
        val amp = if (r <= (n - 1) / 2) 1.0 else (n - r).toDouble() / (n - (n - 1) / 2)
        val c = 1.0 - 0.42 * amp
        if (c <= weight + 1e-6) { tightRang = r; break }
    }
    return tightRang
}

// ── Nouvelle nuit capturée : contenu du dialogue de recalcul du coach ──
@Composable
fun OrbeNewNightDialogContent(still: Boolean, text: String, sl: SleepSummary, onKeep: () -> Unit, onReset: () -> Unit, inapt: Boolean, onPause: () -> Unit, onStayLowered: () -> Unit) {
    // The shape is shared by shadow, clip and border.
    val dRadius = RoundedCornerShape(28.dp)
    // The card chrome matches the other two cards, using the long-typed `0x...L` colour overloads.
    Column(
        Modifier
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .shadow(30.dp, dRadius, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(dRadius)
            .background(O.surface(0xF21C1E2AL))
            .drawBehind {
                // Same blue top glow as the readiness card, centred at mid-width and 5dp down.
                val g = Brush.radialGradient(listOf(O.accent(0x388A98FF), O.accent(0x108A98FF), Color.Transparent), center = Offset(size.width * 0.5f, 5.dp.toPx()), radius = 120.dp.toPx())
                // The top-left is computed inline: the centre minus half of the 240×180dp oval.
                drawOval(g, topLeft = Offset(size.width * 0.5f - 120.dp.toPx(), 5.dp.toPx() - 90.dp.toPx()), size = Size(240.dp.toPx(), 180.dp.toPx()))
            }
            .border(1.dp, O.w(0x1FFFFFFF), dRadius)
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The buddy's mood follows `still`: tired when the advice stands, happy when starting
        // over.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // No content description is set here, unlike the hero in the light-day card.
            OrbeBuddy(if (still) BuddyMood.TIRED else BuddyMood.HAPPY, size = 56.dp)
        }
        // The header time comes from the current clock.
        Text("NOUVELLE NUIT · ${F.time(System.currentTimeMillis())}".uppercase(), style = OType.tileLabel.copy(color = O.text2, letterSpacing = 1.2.sp, textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
        // `still` picks both the title and, further down, which set of buttons appears.
        Text(
            if (still) "Nouvelles données, même avis" else "Nouvelles données : on reprend de zéro",
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp, textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() }
        )

        // Two equal tiles built on the spot, separate from the `tiles` helper.
        Row(Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The subtitle distinguishes manually estimated minutes (`manualMin > 0`) from a main
            // night with no manual part.
            AptitudeTile(AptTile("Dormi", O.text3, F.hm(sl.asleepMin),
                    sub = if (sl.manualMin > 0) "dont ${F.hm(sl.manualMin)} estimées" else "nuit principale"),
                Modifier.weight(1f))
            // Priority for the wake-time source: a manual entry wins, then a phone-based end time
            // when `phoneFromMs` is set, otherwise the watch.
            AptitudeTile(AptTile("Réveil", O.text3, F.time(sl.wake),
                    sub = when { sl.manualMin > 0 -> "heure donnée"; sl.phoneFromMs != null -> "fin estimée (téléphone)"; else -> "d'après la montre" }),
                Modifier.weight(1f))
        }

        // Le corps : un paragraphe par bloc séparé d'une ligne vide.
        text.split("\n\n").forEach { p ->
            Text(p, style = OType.body.copy(color = O.w(0xFFE6E5ECL), lineHeight = 21.sp),
                modifier = Modifier.padding(top = 12.dp))
        }

        // Actions : fantôme à gauche (garder mes choix), bouton plein à droite
        // (reprendre de zéro).
        if (!still) {
            // Weights of 1 and 1.25 make the reset button the wider of the two.
            Row(Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OrbeGhostButton("Garder mes choix", onKeep, Modifier.weight(1f), height = 50.dp)
                // Reset is the filled, more prominent action here.
                Primary("Reprendre de zéro", Lucide.RotateCcw, onReset, Modifier.weight(1.25f))
            }
        } else if (inapt) {
            // Inapte : la pause en bouton plein, rester actif en fantôme.
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // When not fit, pausing is the filled default.
                Primary("Passer en pause (pas de salle)", Lucide.Pause, onPause, Modifier.fillMaxWidth())
                // Staying active remains available as the secondary ghost option.
                OrbeGhostButton("Rester actif, charges baissées", onStayLowered, Modifier.fillMaxWidth(), height = 50.dp)
            }
        } else {
            // Apte : rester actif en bouton plein, la pause en fantôme.
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // When fit, staying active at lowered loads is the filled default and pausing
                // becomes the ghost option.
                Primary("Rester actif, charges baissées", Lucide.Dumbbell, onStayLowered, Modifier.fillMaxWidth())
                // Same labels as the unfit branch with the emphasis swapped, so wording changes
                // must be made in both branches.
                OrbeGhostButton("Passer en pause (pas de salle)", onPause, Modifier.fillMaxWidth(), height = 50.dp)
            }
        }
    }
}

/**
 * Filled gradient pill used by the new-night card. The caller's modifier comes first, so weight or
 * `fillMaxWidth` applies before the fixed 50dp height and styling.
 */
@Composable
private fun Primary(label: String, icon: ImageVector, onClick: () -> Unit,
                    modifier: Modifier) {
    // `RoundedCornerShape(50)` is a percentage, so the corners are always half the height and the
    // ends are fully round.
    val shape = RoundedCornerShape(50)
    // Ombre portée colorée accent. Le clip reste APRÈS le shadow
    // (le shadow dessine l'ombre hors-forme, le clip découpe le fond).
    Row(modifier.height(50.dp)
            .shadow(elevation = 12.dp, shape = shape,
                ambientColor = O.accent(Color(0xFF8A98FF)), spotColor = O.accent(Color(0xFF8A98FF)))
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(O.accent(Color(0xFF8A98FF)), O.accent(Color(0xFFC9BEFF)))))
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // The icon has a null description; merged semantics let the label name the button.
        Icon(icon, null, Modifier.size(15.dp), tint = O.onAccent(Color(0xFF12132A)))
        // The 7dp gap between icon and label matches the inline buttons in the other cards.
        Spacer(Modifier.width(7.dp))
        // Libellé sur onAccent, en gras (bodyStrong).
        Text(label, maxLines = 1,
            style = OType.bodyStrong.copy(color = O.onAccent(Color(0xFF12132A)), fontWeight = FontWeight.Bold))
    }
}

/**
 * UNE tuile d'aptitude : 16dp arrondis, fond et bordure blancs translucides adaptés au thème
 * (O.w(Color(0x0DFFFFFF)) et O.w(Color(0x14FFFFFF))), padding 12/7, hauteur fixe 62dp.
 * Étiquette 10.5sp uppercase + couleur, valeur Sora 17sp SemiBold + suffixe optionnel Inter 12sp
 * TEXT3, sous-texte MICRO. Chaque texte tient sur une seule ligne.
 *
 * a11y : `mergeDescendants` pour que TalkBack lise étiquette + valeur en une seule phrase.
 */
@Composable
private fun AptitudeTile(t: AptTile, modifier: Modifier) {
    // A 16dp radius, independent of the unused-by-this-function `AptTileShape`.
    val shape = RoundedCornerShape(16.dp)
    // Blanc translucide adapté au thème par O.w.
    Column(modifier.height(62.dp).clip(shape)
            .background(O.w(Color(0x0DFFFFFF)))
            .border(1.dp, O.w(Color(0x14FFFFFF)), shape)
            .padding(horizontal = 12.dp, vertical = 7.dp)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Étiquette (LABEL 10.5sp uppercase) — tronquée.
        Text(t.label.uppercase(), style = OType.tileLabel.copy(color = t.labelColor, fontSize = 10.5.sp, lineHeight = 13.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Valeur (Sora 17 SemiBold) + suffixe optionnel (Inter 12 TEXT3).
        val valueText = buildAnnotatedString {
            // The value and the optional suffix are two spans of one `Text`, so they share one
            // line and one baseline.
            withStyle(SpanStyle(color = t.valueColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = Sora)) { append(t.value) }
            // The leading space is added here, so suffixes are passed without one, for example
            // "ms" becomes " ms".
            t.suffix?.let {
                // The suffix is always in `O.text3`, whatever `valueColor` is.
                withStyle(SpanStyle(color = O.text3, fontSize = 12.sp, fontFamily = Inter)) { append(" $it") }
            }
        }
        // The value has `maxLines = 1` but no ellipsis, so text that is too long is cut rather
        // than ending in "…". All three lines must stay single-line to fit the fixed 62dp height.
        Text(valueText, style = OType.body.copy(lineHeight = 22.sp), modifier = Modifier.padding(top = 2.dp),
            maxLines = 1)
        // Sous-texte (MICRO, couleur dédiée) — tronqué.
        Text(t.sub, style = OType.micro.copy(color = t.subColor),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One risk line: a coloured icon with no description, followed by text that wraps freely.
 */
@Composable
private fun Risk(icon: ImageVector, color: Color, text: String) {
    // Top alignment plus the icon's 2dp padding keeps the icon level with the first line of
    // wrapped text.
    Row(verticalAlignment = Alignment.Top) {
        // The icon has a null description, so only the text is announced.
        Icon(icon, null, tint = color, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        // The 9dp gap separates the icon from the risk text.
        Spacer(Modifier.width(9.dp))
        // The text is always in `textSoft`; only the icon carries the severity colour.
        Text(
            text, style = OType.caption.copy(color = O.textSoft, fontSize = 14.sp, lineHeight = 20.sp)
        )
    }
}

/**
 * Compact chip for a planned session: its name, then its kind and set count, each cut to one line
 * to fit the fixed 44dp height.
 */
@Composable
private fun SessionChip(p: PlannedToday, modifier: Modifier) {
    // A 14dp radius, smaller than the tiles' 16dp.
    val shape = RoundedCornerShape(14.dp)
    // Background and border use the same orange hue at two alphas.
    Column(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(O.accent(0x14FF8A3D))
            .border(1.dp, O.accent(0x2EFF8A3D), shape)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Long session names end with an ellipsis.
        Text(
            p.name, style = OType.bodyStrong.copy(fontSize = 13.sp, lineHeight = 17.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The second line combines a highlighted kind word and a plain set count.
        Text(
            buildAnnotatedString {
                // Only the kind word gets the effort colour and the `sora` font.
                withStyle(SpanStyle(color = O.effortSoft, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    // `when` is used as an expression over the three `Kind` values, so adding a
                    // new kind will not compile until a label is added here.
                    append(
                        when (p.kind) {
                            // Strength sessions are labelled "Musculation".
                            PlannedToday.Kind.STRENGTH -> "Musculation"
                            // Cardio sessions keep the label "Cardio".
                            PlannedToday.Kind.CARDIO -> "Cardio"
                            // Walking sessions are labelled "Marche".
                            PlannedToday.Kind.WALK -> "Marche"
                        }
                    )
                }
                // The set count is shown only when it is positive. For example, 4 gives
                // "Musculation · 4 séries", and 0 shows the kind alone.
                if (p.sets > 0) append(" · ${p.sets} séries")
            },
            style = OType.micro.copy(color = O.text2), maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
