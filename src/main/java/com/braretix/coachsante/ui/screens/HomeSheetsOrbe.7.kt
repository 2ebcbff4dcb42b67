package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

@Composable
internal fun ColumnScope.OrbeCategoriesSheetContent(
    scoreCats: List<Category>,
    tabCats: List<Category>,
    followCats: List<Category>,
    progressCats: List<Category>,
    other: List<Category>,
    orbe: Category?,
    scores: Map<String, Int>,
    onDismiss: () -> Unit,
) {
    Text("Toutes les catégories",
        modifier = sheetGlow(Modifier, O.accent(0xFFB9A6FF), 0.12f, 340.dp, (-26).dp, 130.dp, 100.dp),
        style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp))

    if (scoreCats.isNotEmpty()) {
        CategoryKicker("Tes scores")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            scoreCats.forEach { c ->
                val (list, tint) = when (c.label) {
                    "Effort" -> O.effort to O.accent(0xFFFF8A3D)
                    "Récupération" -> O.recovery to O.accent(0xFF4FD8A0)
                    else -> O.sleep to O.accent(0xFF7C8CFF)
                }
                // A label missing from scores gives null, which MiniOrbe receives and the spoken
                // description reads as "pas encore de score".
                val value = scores[c.label]
                val shape = RoundedCornerShape(22.dp)
                // Border tone differs from the gradient tint for Effort and Sommeil
                val tone = when (c.label) { "Effort" -> O.accent(0xFFFFB066)
                                            "Sommeil" -> O.accent(0xFFB9A6FF)
                                            else -> tint }
                // Each tile calls onDismiss before the category's own onClick, on every tile in
                // this sheet.
                Column(
                    Modifier
                        .weight(1f)
                        .height(92.dp)
                        .clip(shape)
                        .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.16f), O.w(0x08FFFFFF)), Offset(0f, 0f), Offset(160f, 300f)))
                        .border(1.dp, tone.copy(alpha = 0.20f), shape)
                        .coachClickable { onDismiss(); c.onClick() }
                        .semantics(mergeDescendants = true) { contentDescription = "${c.label}, ${value ?: "pas encore de score"}"; role = Role.Button },
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MiniOrbe(value = value, colors = list, size = 44.dp, stroke = 4.4.dp, track = O.w(0x1FFFFFFF))
                    Text(c.label, style = OType.bodyStrong.copy(fontSize = 14.sp),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Weighted spacers fill the row up to 3 slots, so each tile stays a third wide even
            // with fewer scores; 2 scores leave 1 spacer. With more than 3, repeat gets a negative
            // count and adds nothing, so the tiles share the row.
            repeat(3 - scoreCats.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    // Onglets, Suivi et Progresser : tuiles avec icône en cercle et label
    // centré, par ligne de 3.
    for ((title, list) in listOf("Onglets" to tabCats, "Suivi" to followCats, "Progresser" to progressCats)) {
        // An empty group shows neither its kicker nor an empty row.
        if (list.isEmpty()) continue
        CategoryKicker(title)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            list.forEach { c ->
                val (accent, iconBg) = tileTint(c.label)
                val shape = RoundedCornerShape(22.dp)
                Column(
                    Modifier
                        .weight(1f).height(84.dp).clip(shape)
                        .background(O.w(0x0AFFFFFF))
                        .border(1.dp, O.w(0x14FFFFFF), shape)
                        .coachClickable { onDismiss(); c.onClick() }
                        .semantics(mergeDescendants = true) { role = Role.Button },
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(38.dp).clip(CircleShape).background(iconBg), contentAlignment = Alignment.Center) {
                        // The icon is decorative; the label beside it already names the tile.
                        Icon(c.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent)
                    }
                    Text(c.label,
                        style = OType.bodyStrong.copy(fontSize = 14.sp, textAlign = TextAlign.Center),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Same 3-slot padding as the score row: 1 tile takes a third and 2 spacers fill the
            // rest. More than 3 tiles add no spacer and squeeze together in the row.
            repeat(3 - list.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    if (other.isNotEmpty()) {
        CategoryKicker("Données et app")
        // Rows of up to 2 wide tiles, so labels keep room.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Labels fill rows in order: 5 entries give rows of 2, 2 and 1.
            other.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { c ->
                        Row(
                            Modifier
                                .weight(1f).height(58.dp).clip(RoundedCornerShape(20.dp))
                                .background(O.w(0x0AFFFFFF))
                                .border(1.dp, O.w(0x14FFFFFF), RoundedCornerShape(20.dp))
                                .coachClickable { onDismiss(); c.onClick() }
                                .semantics(mergeDescendants = true) { role = Role.Button }
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(34.dp).clip(CircleShape).background(O.w(0x14FFFFFF)), contentAlignment = Alignment.Center) {
                                Icon(c.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = O.gray(0xFFC9CBD6))
                            }
                            Text(c.label, modifier = Modifier.weight(1f),
                                style = OType.bodyStrong.copy(fontSize = 14.sp),
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Icon(Lucide.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = O.text3)
                        }
                    }
                    // A lone tile in the last chunk gets a spacer so it keeps half width instead
                    // of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    // Without an orbe category the sheet ends with no closing button.
    orbe?.let { c ->
        OrbeWhiteButton(text = "Demander à Halyn", onClick = { onDismiss(); c.onClick() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), height = 56.dp) {
            Icon(Lucide.chevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}
