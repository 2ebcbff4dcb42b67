/*
 * Holds fixed Compose content pieces for the night alarm screen: a chevron for a row, three
 * section headers for lazy list items, a bulleted list explaining how the alarm works, and a music
 * block. Each piece is a top-level value, so one lambda instance is reused wherever it is passed.
 * The pieces emit into the caller's scope, so the caller's Row, LazyColumn item or Column decides
 * their placement.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.media.MusicBar
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora

/**
 * Passes the same Chevron content each time it is used, so a Row slot can take it without
 * allocating a new lambda per recomposition.
 */
internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
    Chevron()
}

/**
 * The three headers differ only in title and top padding: 14 dp for this first one and 20 dp for
 * the two that follow, so the first header sits closer to the content above it.
 */
internal val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = {
    NightSection(title = "Type de réveil", modifier = Modifier.padding(top = 14.dp))
}

internal val `lambda-3`: @Composable (LazyItemScope.() -> Unit) = {
    NightSection(
        title = "Objectif de réveil",
        modifier = Modifier.padding(top = 20.dp),
    )
}

internal val `lambda-4`: @Composable (LazyItemScope.() -> Unit) = {
    NightSection(
        title = "Répétition et son",
        modifier = Modifier.padding(top = 20.dp),
    )
}

/**
 * Each of the seven strings becomes its own Row of bullet plus text, shown in list order.
 */
internal val `lambda-5`: @Composable (ColumnScope.() -> Unit) = {
    val items = listOf(
        "L'heure butoir est confiée au système (AlarmManager.setAlarmClock) : elle sonne même si l'app est fermée, et survit au redémarrage.",
        "« Je vais dormir » lance un service qui lit la FC récente de la montre toutes les 2 min, et mesure les mouvements du téléphone s'il est posé sur le matelas (époques de 30 s).",
        "Garde ta montre au poignet. Si tu poses aussi le téléphone sur le matelas (écran vers le bas, branché), il ajoute tes mouvements.",
        "Apple Watch reliée par l'iPhone Halyn : sa FC arrive par ton iPhone toutes les 5 min, pas besoin de poser le téléphone sur le matelas (il note quand même ses mouvements, en secours).",
        "Sommeil nécessaire : sonnerie = endormissement détecté + besoin de la nuit. Avec « Réveil au plus tard », jamais après l'heure choisie, et sans endormissement détecté à l'heure estimée par le plan du soir. Sans heure au plus tard, rien ne sonne si « Je vais dormir » n'est pas lancé (sauf rendez-vous tôt dans l'agenda).",
        "Intelligente : dans la fenêtre, plus de mouvement ou une FC plus variable = sommeil plus léger → réveil. Sans signal exploitable, réveil à l'heure cible.",
        "Le matin, la nuit enregistrée par la montre remplace les estimations du téléphone pour tous les scores ; l'heure du bouton sert à mesurer ton temps d'endormissement.",
    )
    items.forEach { t ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Alignment.Top aligns top edges, so the 8 dp top padding pushes the 6 dp dot down to
            // about 8 to 14, near the middle of the first 20 sp text line at default font scale.
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(brush = Brush.linearGradient(colors = NightGrad)),
            )
            // Fixed 10 dp gap between bullet and text.
            Spacer(modifier = Modifier.width(10.dp))
            // Long items wrap in the width left after the dot and gap, and the 20 sp line height
            // keeps wrapped lines evenly spaced.
            Text(
                t,
                style = OType.body.copy(color = O.textSoft, fontSize = 14.sp, lineHeight = 20.sp),
            )
        }
    }
}

/**
 * Title first, then MusicBar 8 dp below it and SleepMusicTimerRow 10 dp below that. The vertical
 * stacking comes from the caller's Column.
 */
internal val `lambda-6`: @Composable (ColumnScope.() -> Unit) = {
    Text(
        "Musique",
        style = TextStyle(
            color = NightText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = sora,
        ),
    )
    MusicBar(modifier = Modifier.padding(top = 8.dp))
    SleepMusicTimerRow(modifier = Modifier.padding(top = 10.dp))
}
