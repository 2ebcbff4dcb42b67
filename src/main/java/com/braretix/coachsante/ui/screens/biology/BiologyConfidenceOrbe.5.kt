package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// ── Composables ───────────────────────────────────────────────

@Composable
private fun FamilyRow(
    name: String,
    c: BioCategory,
    lines: List<FactorLine>,
) {
    // Keyed by category so each family keeps its own expanded state across recreation and rows
    // don't share one flag.
    var open by rememberSaveable("fam-${c.name}") { mutableStateOf(false) }
    val n = lines.size
    val nFresh = lines.count { it.state == Fresh.FRESH }
    val nOld = lines.count { it.state == Fresh.OLD }
    val nMissing = lines.count { it.state == Fresh.MISSING }
    val firstOld = lines.firstOrNull { it.state == Fresh.OLD }
    // An empty list is not "À jour". It falls through to "0 manquant", and old markers take
    // priority over missing ones.
    val (badge, badgeColor) = when {
        n > 0 && nFresh == n -> "À jour" to O.normal
        nOld > 0 -> "$nOld ancien${if (nOld > 1) "s" else ""}" to O.warn
        else -> "$nMissing manquant${if (nMissing > 1) "s" else ""}" to O.text3
    }
    // Branch order makes the final `first` safe. Reaching it needs n > 0, some line not fresh and
    // none old, so a MISSING line exists because `Fresh` has exactly three values.
    val sub = when {
        n == 0 -> "Aucun marqueur"
        nFresh == n -> "$n sur $n"
        // Blood shows a count, e.g. "3 sur 5", instead of naming the first stale or missing
        // marker.
        c == BioCategory.BLOOD -> "$nFresh sur $n"
        firstOld != null -> "${firstOld.title} : ancien"
        c == BioCategory.LIFESTYLE -> "Alcool, tabac · Journal"
        else -> (lines.first { it.state == Fresh.MISSING }).title + " : manquant"
    }
    // animateContentSize animates the height change when the detail list opens or closes.
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .coachClickable { open = !open }
                .padding(start = 16.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(name, style = OType.bodyStrong, maxLines = 1)
                Text(
                    sub,
                    style = OType.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // marker line
            Row(
                Modifier.width(92.dp).height(8.dp),
                horizontalArrangement = Arrangement.spacedBy(if (n > 6) 2.dp else 3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Segments split the fixed 92dp equally. With 8 markers and 2dp gaps, 92 − 7×2 =
                // 78dp, about 9.75dp each. An empty list leaves the track blank.
                lines.forEach { l ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                when (l.state) {
                                    Fresh.FRESH -> O.normal
                                    Fresh.OLD -> O.warn
                                    Fresh.MISSING -> O.w(0x1FFFFFFFuL)
                                }
                            ),
                    )
                }
            }
            // The fixed badge width leaves the weighted text column the only flexible part, so
            // marker tracks line up across families.
            SmallBadge(badge, badgeColor, width = 76.dp)
        }
        if (open) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 14.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only lines with onClick are clickable and get the chevron. The clip comes before
                // the click modifier so the ripple has rounded corners.
                lines.forEach { l ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .let { m -> if (l.onClick != null) m.coachClickable { l.onClick.invoke() } else m }
                            .padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Missing markers are dimmed to text3 in both title and subtitle.
                        Column(Modifier.weight(1f)) {
                            Text(
                                l.title,
                                style = OType.bodyStrong.copy(
                                    fontSize = 14.sp,
                                    color = if (l.state == Fresh.MISSING) O.text3 else O.text,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                l.sub,
                                style = OType.small.copy(
                                    color = if (l.state == Fresh.MISSING) O.text3 else O.text2,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        SmallBadge(l.state.label, l.state.color)
                        if (l.onClick != null) {
                            Icon(
                                Lucide.chevronRight,
                                contentDescription = null,
                                tint = O.text3,
                                modifier = Modifier.padding(start = 6.dp).size(15.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
