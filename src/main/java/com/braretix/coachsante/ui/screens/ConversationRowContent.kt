/*
 * Draws one conversation as a rounded card: a tap reports its id through onPick, and a long press
 * opens an action menu for that row. The invoke operator renders the title, the relative age and
 * status badges from the entity, the selected id and the pinned set. A row's menu is open only
 * while the shared MutableState holds that row's id, and each menu action resets it to null before
 * calling its callback. The row changes no data itself; renaming, pinning and deleting are only
 * reported to the caller.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.ConversationEntity
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/**
 * All fields are fixed at construction, and rowMenu is the only one the row writes: it gets the
 * entity id on long press and null on dismiss or any menu action.
 */
internal class ConversationRowContent(
    private val entity: ConversationEntity,
    private val current: String,
    private val onPick: (String) -> Unit,
    private val rowMenu: MutableState<String?>,
    private val pinned: Set<String>,
    private val onPin: (String, Boolean) -> Unit,
    private val onEdit: (String) -> Unit,
    private val onDelete: (String) -> Unit,
) {
    /**
     * As an operator, the instance is called like a composable function, and the outer Box clips
     * to the same 18 dp radius as the card.
     */
    @Composable
    operator fun invoke(swipeScope: RowScope) {
        // Fond drawerBg derrière la carte de conversation.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(drawerBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // If current is "a" and the entity id is "a", the card gets the highlight fill and
            // border; otherwise both are transparent, and the 1 dp border keeps the same size
            // either way.
            val active = entity.id == current
            // One shape is shared by clip and border so that the fill and the outline follow the
            // same corners.
            val cardShape = RoundedCornerShape(18.dp)
            // The clickable comes before padding so that the whole card, padding included, takes
            // taps. The 64 dp minimum keeps rows with short content at a uniform height.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clip(cardShape)
                    .background(
                        // Sélection = fond blanc léger.
                        if (active) O.w(0x12FFFFFF) else Color.Transparent,
                    )
                    .border(
                        1.dp,
                        if (active) O.w(0x1AFFFFFF) else Color.Transparent,
                        cardShape,
                    )
                    .combinedClickable(
                        onLongClickLabel = "Options de la conversation",
                        onLongClick = { rowMenu.value = entity.id },
                    ) { onPick(entity.id) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is cut to one line with an ellipsis so that a long name cannot make
                // the row taller.
                Text(
                    text = entity.title,
                    style = OType.bodyStrong.copy(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Sous-titre = âge relatif + badges d'état.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The age is measured from updatedAt, so any activity in the conversation
                    // resets it.
                    Text(
                        ago(entity.updatedAt),
                        style = OType.caption.copy(color = intelKicker),
                    )
                    // Fil fantôme : minutes restantes avant disparition (au moins 1).
                    if (IntelligenceThreads.isGhost(entity.id)) {
                        // The window is one hour from createdAt. Created 20 minutes ago:
                        // (3,600,000 − 1,200,000) / 60,000 = 40. Integer division rounds down, so
                        // at 59.5 minutes the result is 0 and it is raised to 1, as it is after
                        // the hour has passed.
                        val minutes = ((3_600_000L -
                            (System.currentTimeMillis() - entity.createdAt)) / 60_000)
                            .coerceAtLeast(1)
                        // An unpinned ghost thread shows only this countdown, because the when
                        // below skips expiry for ghosts. A pinned ghost shows this badge and the
                        // pinned badge.
                        PanelBadge(
                            Lucide.ghost,
                            "Disparaît dans $minutes min",
                            O.accent(0x26B9A6FF),
                            intelLilacSoft,
                        )
                    }
                    // Badge de la page d'origine, fourni par pageBadge.
                    entity.pageKey?.let { pageKey ->
                        val (icon, label, colors) = pageBadge(pageKey)
                        // The third item returned is a pair whose two colours are passed in order,
                        // and an entity with no pageKey shows no page badge. Expiry labels below:
                        // daysLeft 0 shows "Effacée aujourd'hui", 2 shows "Effacée dans 2 j", and
                        // 3 or null shows nothing.
                        PanelBadge(icon, label, colors.first, colors.second)
                    }
                    when {
                        // Verrouillée > Éphémère : la protection l'emporte.
                        entity.id in pinned ->
                            PanelBadge(
                                Lucide.pin,
                                "Épinglée",
                                O.accent(0x26B9A6FF),
                                intelLilacSoft,
                            )
                        // Fil éphémère : signaler quand il disparaît, dès J-2.
                        !IntelligenceThreads.isGhost(entity.id) ->
                            IntelligenceThreads.daysLeft(entity)?.takeIf { it <= 2 }?.let { d ->
                                PanelBadge(
                                    Lucide.clock,
                                    if (d == 0L) "Effacée aujourd'hui" else "Effacée dans $d j",
                                    O.accent(0x1FFFB547),
                                    O.warn,
                                )
                            }
                    }
                }
            }
            // Menu d'actions de la conversation, ouvert par appui long.
            IntelGlassMenu(
                open = rowMenu.value == entity.id,
                onDismiss = { rowMenu.value = null },
            ) {
                // The id is read once, so all three actions act on the same conversation.
                val id = entity.id
                // Each action closes the menu first by clearing rowMenu, then calls its callback.
                MenuRow(
                    Lucide.edit,
                    "Renommer",
                    labelColor = O.t1,
                    idleIcon = O.t2,
                ) { rowMenu.value = null; onEdit(id) }
                // The callback receives the new state: if the id is pinned, the label reads
                // "Désépingler" and onPin(id, false) is sent.
                MenuRow(
                    Lucide.pin,
                    if (id in pinned) "Désépingler" else "Épingler",
                    labelColor = O.t1,
                    active = id in pinned,
                    idleIcon = O.t2,
                ) { rowMenu.value = null; onPin(id, id !in pinned) }
                // The menu state is cleared before onDelete, so it does not keep the id of a
                // conversation that has just been deleted.
                MenuRow(
                    Lucide.trash,
                    "Supprimer",
                    labelColor = O.semantic.danger,
                    idleIcon = O.semantic.danger,
                ) { rowMenu.value = null; onDelete(id) }
            }
        }
    }

}
