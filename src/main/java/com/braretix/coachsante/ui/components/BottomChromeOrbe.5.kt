package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide

// Round 58dp button: solid with a stronger shadow when white, glass otherwise.
@Composable
private fun OrbeRound(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    white: Boolean = false
) {
    val shape = CircleShape
    Box(
        modifier = Modifier
            .size(58.dp)
            .shadow(if (white) 14.dp else 10.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .then(
                if (white) Modifier.clip(shape).background(O.text)
                else Modifier.orbeGlass(shape, tint = O.surface(0xD9282A38), border = O.w(0x24FFFFFF))
            )
            .coachClickable(onClick = onClick)
            .semantics {
                contentDescription = description
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon has no description of its own because the Box semantics already label the
        // button, so screen readers announce it once. The tint flips to the background colour so
        // the glyph stays visible on the white fill.
        Icon(icon, null, Modifier.size(24.dp), tint = if (white) O.bg else O.text)
    }
}

@Composable
private fun OrbeCompactRow(
    tab: com.braretix.coachsante.ui.components.TabSpec,
    mood: BuddyMood,
    thinking: Boolean,
    preview: String,
    menuOpen: Boolean,
    onTabs: () -> Unit,
    onCoach: () -> Unit,
    onMenu: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OrbeRound(tab.icon, "Afficher les onglets (${tab.label})", onTabs)
        Spacer(Modifier.width(10.dp))
        // The pill takes all leftover width while both rounds stay 58dp, and its matching height
        // keeps the row even.
        OrbeAskPill(
            mood = mood,
            onClick = onCoach,
            modifier = Modifier.weight(1f),
            height = 58.dp,
            thinking = thinking,
            preview = preview,
            buddy = 34.dp,
            textSize = 17
        )
        Spacer(Modifier.width(10.dp))
        // Both states call the same onMenu, and only the icon, label and white style change.
        if (menuOpen) OrbeRound(Lucide.x, "Fermer le menu", onMenu, white = true)
        else OrbeRound(Lucide.plus, "Actions rapides", onMenu)
    }
}
