/*
 * Shows a full-screen French prompt asking whether the user went a day without sleeping, and
 * reports the choice through onAnswer as one of three fixed keys: "later", "none" or "insomnia".
 * SleeplessOrbe lays everything out over a night-themed backdrop: a date-and-time kicker, the
 * buddy illustration, the question and its explanation, then a column of SlChoice rows, plus a
 * footer pinned to the bottom. SlChoice draws one tappable answer row, and only the insomnia row
 * is drawn highlighted. The screen keeps no state beyond a remembered timestamp; what follows a
 * choice is left to the caller.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.OrbeBackdrop
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.lucideIcon
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once at file level and reused; with the French locale the pattern yields the full weekday
 * name, the day number without zero padding and the full month name.
 */
private val slKickerFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

/**
 * Lazy, so the icon is built on first use and then shared by every composition instead of being
 * rebuilt each time.
 */
private val SlMoonStar: ImageVector by lazy {
    lucideIcon(
        "moon-star",
        "M12 3a6 6 0 0 0 9 9 9 9 0 1 1-9-9Z",
        "M19 3v4", "M21 5h-4",
    )
}

@Composable
fun SleeplessOrbe(onAnswer: (String) -> Unit) {
    // The timestamp is remembered from the first composition, so the time shown in the kicker
    // stays fixed while the screen stays composed rather than changing on each recomposition.
    val now = remember { System.currentTimeMillis() }
    // The date and time are joined with a middle dot, and the whole string is uppercased with
    // French casing rules.
    val kicker = "${slKickerFmt.format(LocalDate.now())} · ${F.time(now)}"
        .uppercase(Locale.FRENCH)
    // The content sits in a box scope, which is what lets the footer Row further down use
    // align(BottomCenter).
    OrbeBackdrop(Atmosphere.NUIT, height = 520.dp) {
        // The 96dp bottom padding leaves room so the end of the scrolled content is not hidden
        // under the footer row drawn in the same box.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .statusBarsPadding().padding(bottom = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(34.dp))
            Text(
                kicker,
                style = TextStyle(
                    O.w(0xB3E2DEFF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    letterSpacing = 1.2.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                ),
            )
            Spacer(Modifier.height(36.dp))
            // The glow's radius defaults to half the 140dp box (70dp) and fades to transparent at
            // 0.7 of it, so it is gone about 49dp from the center, inside the 128dp buddy's
            // outline.
            Box(
                Modifier.size(140.dp).background(
                    Brush.radialGradient(
                        0f to O.accent(0x47B9A6FF),
                        0.7f to Color.Transparent,
                    ),
                    CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) { OrbeBuddy(BuddyMood.THINKING, size = 128.dp) }
            Spacer(Modifier.height(24.dp))
            Text(
                "As-tu passé une journée sans dormir ?",
                style = TextStyle(
                    O.text,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = sora,
                    letterSpacing = (-0.4).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 34.sp,
                ),
                modifier = Modifier.padding(horizontal = 28.dp),
            )
            Text(
                "Aucune nuit n'est arrivée depuis hier soir. Ta nouvelle journée commence quand même maintenant.",
                style = OType.body.copy(
                    color = O.w(0xFFC9CAE0), fontSize = 16.sp,
                    lineHeight = 24.sp, textAlign = TextAlign.Center,
                ),
                modifier = Modifier.padding(start = 28.dp, end = 28.dp, top = 12.dp),
            )
            Spacer(Modifier.height(76.dp))
            // spacedBy puts 10dp between the answer rows without adding space before the first or
            // after the last.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Answer key "later" is for a user who still expects to sleep.
                SlChoice(
                    icon = Lucide.clock,
                    iconBg = O.accent(0x2E8A98FF), iconTint = O.accent(0xFFB9C2FF),
                    title = "Je dormirai plus tard",
                    subtitle = "Ta nuit comptera dès qu'elle arrive",
                    highlighted = false,
                    onClick = { onAnswer("later") },
                )
                // Answer key "none" is for a night with no sleep at all.
                SlChoice(
                    icon = Lucide.sunrise,
                    iconBg = O.accent(0x29FFC94A), iconTint = O.accent(0xFFFFD36A),
                    title = "Nuit blanche",
                    subtitle = "Je ne dormirai pas cette nuit",
                    highlighted = false,
                    onClick = { onAnswer("none") },
                )
                // This is the only row passed highlighted = true, so it alone gets the gradient
                // fill and accent border.
                SlChoice(
                    icon = SlMoonStar,
                    iconBg = O.accent(0x38B9A6FF), iconTint = O.accent(0xFFD2C6FF),
                    title = "Insomnie",
                    subtitle = "Je n'arrive pas à dormir · Halyn t'aide",
                    highlighted = true,
                    onClick = { onAnswer("insomnia") },
                )
            }
        }
        // This row sits outside the scrolling Column, so it stays anchored at the bottom while the
        // content scrolls. navigationBarsPadding keeps it above the system navigation bar.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 32.dp, end = 32.dp, bottom = 34.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, and the text beside it
            // carries the meaning.
            Icon(Lucide.info, null, Modifier.size(14.dp), tint = O.text3)
            Text(
                "Ta réponse aide Halyn à lire ta journée.",
                style = OType.caption.copy(color = O.text3, textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * Draws one fixed-height answer row: an icon badge, a title with a subtitle, and a trailing
 * chevron. The highlighted flag switches the fill from a solid color to a gradient and also
 * changes the border and subtitle colors.
 */
@Composable
private fun SlChoice(
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    title: String,
    subtitle: String,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // The subtitle and the chevron share this color so they always match for both highlighted and
    // plain rows.
    val subColor = if (highlighted) O.gray(0xFFC9C2EC) else O.gray(0xFFA9ABC8)
    // Clipping comes before the background so the fill follows the rounded corners, and the border
    // reuses the same shape. Padding is applied after coachClickable, so the clickable area covers
    // the whole row, padding included.
    Row(
        Modifier
            .fillMaxWidth()
            .height(74.dp)
            .clip(shape)
            .background(
                if (highlighted) Brush.linearGradient(
                    listOf(
                        O.accent(0x38B9A6FF),
                        O.accent(0x1A7C8CFF),
                    ),
                ) else SolidColor(O.surface(0x8C1C1A46)),
            )
            .border(
                1.dp,
                if (highlighted) O.accent(0x4DC9BEFF) else O.w(0x1FFFFFFF),
                shape,
            )
            .coachClickable(onClick = onClick)
            .padding(start = 14.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 44dp circular badge holds a 20dp icon centered inside it, with each row supplying its
        // own badge and tint colors.
        Box(Modifier.size(44.dp).clip(CircleShape).background(iconBg), Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = iconTint)
        }
        // weight(1f) gives the text column all the width the badge and chevron leave, which pushes
        // the chevron to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.bodyStrong.copy(fontSize = 16.sp))
            Text(subtitle, style = OType.caption.copy(color = subColor), modifier = Modifier.padding(top = 2.dp))
        }
        Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = subColor)
    }
}
