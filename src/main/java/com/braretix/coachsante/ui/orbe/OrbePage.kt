package com.braretix.coachsante.ui.orbe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Landscape
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Page Orbe : le ciel de [atmosphere] en haut (sur [heroHeight]), fondu dans le fond de l'app,
 * puis une liste défilante : l'en-tête [header], le bloc [hero], puis les éléments de [content]
 * espacés de [spacing]. Sans [header], [title] et [onBack] en font un d'en-tête de détail.
 *
 * Les écrans nomment les mêmes réglages de plusieurs façons ; chacun de ces autres noms, quand il
 * est donné, remplace la valeur du réglage :
 * - atmosphère : [atm], [base] ;
 * - hauteur du ciel : [atmosphereHeight], [sceneHeight], [headerHeight], [haloHeight],
 *   [auroraHeight], [orbSize], [orbeSize], [glowSize], [accent] ;
 * - décalage du ciel : [glowTop], [orbTop] ;
 * - espacement : [itemSpacing], [gap] ;
 * - en-tête : [topBar], [topContent] ;
 * - état de liste : [listState] ;
 * - marge haute : [contentTop], [contentTopPadding], [topInset], [contentPadding] ;
 * - marge basse : [contentBottom], [bottomInset], [bottomChrome] ;
 * - éléments : [items], [children], [sheet].
 */
@Composable
fun OrbePage(
    atmosphere: Atmosphere = Atmosphere.JOUR,
    modifier: Modifier = Modifier,
    heroHeight: Dp = 300.dp,
    header: (@Composable () -> Unit)? = null,
    spacing: Dp = 12.dp,
    state: LazyListState? = null,
    topPadding: Dp = 8.dp,
    bottomPadding: Dp = 32.dp,
    padding: Dp = 16.dp,
    maxWidth: Dp? = null,
    landscape: Landscape? = null,
    hero: (@Composable () -> Unit)? = null,
    sheetOverlap: Dp = 0.dp,
    title: String? = null,
    backLabel: String? = null,
    onBack: (() -> Unit)? = null,
    collapseOffsetPx: Float = 0f,
    atm: Atmosphere? = null,
    base: Atmosphere? = null,
    atmosphereHeight: Dp? = null,
    sceneHeight: Dp? = null,
    headerHeight: Dp? = null,
    haloHeight: Dp? = null,
    auroraHeight: Dp? = null,
    orbSize: Dp? = null,
    orbeSize: Dp? = null,
    glowSize: Dp? = null,
    accent: Dp? = null,
    glowTop: Dp? = null,
    orbTop: Dp? = null,
    itemSpacing: Dp? = null,
    gap: Dp? = null,
    topBar: (@Composable () -> Unit)? = null,
    topContent: (@Composable () -> Unit)? = null,
    listState: LazyListState? = null,
    contentTop: Dp? = null,
    contentTopPadding: Dp? = null,
    topInset: Dp? = null,
    contentPadding: Dp? = null,
    contentBottom: Dp? = null,
    bottomInset: Dp? = null,
    bottomChrome: Dp? = null,
    items: (LazyListScope.() -> Unit)? = null,
    children: (LazyListScope.() -> Unit)? = null,
    sheet: (LazyListScope.() -> Unit)? = null,
    content: LazyListScope.() -> Unit = {},
) {
    val sky = atm ?: base ?: atmosphere
    val skyHeight = atmosphereHeight ?: sceneHeight ?: headerHeight ?: haloHeight ?: auroraHeight
        ?: orbSize ?: orbeSize ?: glowSize ?: accent ?: heroHeight
    val skyTop = glowTop ?: orbTop ?: 0.dp
    val head = header ?: topBar ?: topContent
        ?: if (title != null || onBack != null) ({ OrbeDetailHeader(title ?: "", onBack, backLabel = backLabel) }) else null
    val list = state ?: listState ?: rememberLazyListState()
    val top = contentTop ?: contentTopPadding ?: topInset ?: contentPadding ?: topPadding
    val bottom = contentBottom ?: bottomInset ?: bottomChrome ?: bottomPadding
    val body = items ?: children ?: sheet ?: content
    val status = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(modifier.fillMaxSize().background(O.bg)) {
        SkyBackdrop(sky, Modifier.padding(top = skyTop).fillMaxWidth().height(skyHeight))
        LazyColumn(
            Modifier.fillMaxSize().let { if (maxWidth != null) it.widthIn(max = maxWidth + padding * 2).align(Alignment.TopCenter) else it },
            state = list,
            contentPadding = PaddingValues(start = padding, end = padding, top = status + top - sheetOverlap, bottom = bottom),
            verticalArrangement = Arrangement.spacedBy(itemSpacing ?: gap ?: spacing),
        ) {
            if (head != null) item(key = "orbe-header") { head() }
            if (hero != null) item(key = "orbe-hero") { Box(Modifier.fillMaxWidth().height(skyHeight - status)) { hero() } }
            body()
        }
    }
}

/** Page Orbe de détail titrée, avec retour. */
@Composable
fun OrbePage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    atmosphere: Atmosphere = Atmosphere.JOUR,
    content: LazyListScope.() -> Unit,
) = OrbePage(atmosphere, modifier, title = title, onBack = onBack, content = content)

/** Ciel d'une atmosphère en dégradé, avec la lueur de son astre, fondu vers le fond de l'app. */
@Composable
private fun SkyBackdrop(atm: Atmosphere, modifier: Modifier) {
    val bottom = O.bg
    Canvas(modifier) {
        val stops = atm.sky.map { (at, c) -> at * 0.8f to c } + (1f to bottom)
        drawRect(Brush.verticalGradient(*stops.toTypedArray()))
        val c = Offset(size.width * atm.astro.first, size.height * atm.astro.second)
        drawCircle(Brush.radialGradient(listOf(atm.glow.copy(alpha = 0.45f), Color.Transparent), c, size.width * 0.4f), size.width * 0.4f, c)
    }
}

/**
 * En-tête d'une page de détail : bouton retour de verre (icône [chevron], [icon] ou [backIcon]),
 * actions à droite ([trailing], [action], [right], [actions] ou le bloc final [content]), puis
 * surtitre ([eyebrow], [kicker], [heading], [date], [ctx], [step], [page]), titre et sous-titre.
 * [back] et [onClose] sont d'autres noms de [onBack] ([onClose] montre une croix).
 */
@Composable
fun OrbeDetailHeader(
    title: String = "",
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: ImageVector? = null,
    icon: ImageVector? = null,
    backIcon: ImageVector? = null,
    back: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    backLabel: String? = null,
    eyebrow: String? = null,
    kicker: String? = null,
    heading: String? = null,
    date: String? = null,
    ctx: String? = null,
    step: String? = null,
    page: String? = null,
    action: (@Composable () -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    val goBack = onBack ?: back
    val end = trailing ?: action ?: right ?: actions ?: content
    Column(modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            when {
                goBack != null -> GlassButton(chevron ?: icon ?: backIcon ?: Lucide.chevronLeft, backLabel ?: "Retour", goBack)
                onClose != null -> GlassButton(Lucide.x, "Fermer", onClose)
            }
            if (backLabel != null && goBack != null) Text(backLabel, style = OType.caption, modifier = Modifier.padding(start = 8.dp))
            Spacer(Modifier.weight(1f))
            if (end != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { end() }
        }
        val over = eyebrow ?: kicker ?: heading ?: date ?: ctx ?: step ?: page
        if (over != null) Text(over.uppercase(), style = OType.kicker, modifier = Modifier.padding(top = 14.dp))
        if (title.isNotEmpty()) Text(title, style = OType.tabTitle, modifier = Modifier.padding(top = if (over != null) 4.dp else 14.dp))
        if (subtitle != null) Text(subtitle, style = OType.caption, modifier = Modifier.padding(top = 4.dp))
    }
}
