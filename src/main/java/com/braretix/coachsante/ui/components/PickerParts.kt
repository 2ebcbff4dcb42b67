package com.braretix.coachsante.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.Radius

/** Formes partagées des champs et boutons de formulaire. */
object CoachFormDefaults {
    val RoundedContainerShape = Radius.small
}

/** Écart vertical entre les blocs d'une [OrbeBottomSheet]. */
enum class OrbeSheetDensity(val gap: androidx.compose.ui.unit.Dp) {
    Regular(14.dp),
    Compact(8.dp),
}

/**
 * Feuille du bas portée par [OrbeSheet] : en-tête (contenu de tête, titre, contenu de queue), le
 * contenu, puis [endContent]. Avec [inline], le même bloc s'affiche en place, sans feuille ;
 * [hideHeader] retire l'en-tête.
 */
@Composable
fun OrbeBottomSheet(
    onDismissRequest: () -> Unit,
    title: String? = null,
    modifier: Modifier = Modifier,
    endContent: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    hideHeader: Boolean = false,
    inline: Boolean = false,
    density: OrbeSheetDensity = OrbeSheetDensity.Regular,
    content: @Composable ColumnScope.() -> Unit,
) {
    val body = @Composable {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(density.gap)) {
            if (!hideHeader && (title != null || leadingContent != null || trailingContent != null)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    leadingContent?.invoke()
                    Text(title ?: "", style = OType.sheetTitle, modifier = Modifier.weight(1f))
                    trailingContent?.invoke()
                }
            }
            content()
            endContent?.invoke()
        }
    }
    if (inline) body() else OrbeSheet(onDismissRequest = onDismissRequest) { body() }
}
