package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseLibrary
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.ExerciseStat
import com.braretix.coachsante.strength.Muscles
import com.braretix.coachsante.strength.OverloadStore
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.DragHandle
import com.braretix.coachsante.ui.components.DragReorderState
import com.braretix.coachsante.ui.components.MuscleThumb
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.ThinkingLine
import com.braretix.coachsante.ui.screens.bleed
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pièces des écrans de séances (surcharge, Mes exercices, résumé, édition des exercices).

private val partsPointFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

// ── Surcharge progressive ─────────────────────────────────────────────────────

/** Sort choisi pour une proposition de surcharge : appliquée, gardée pour plus tard, ou refusée. */
internal enum class ApplyMode(val label: String) { ACCEPT("Appliquer"), LATER("Plus tard"), REJECT("Refuser") }

/** En-tête de la page de surcharge : retour, date du dernier point, « Demander à Halyn ». */
@Composable
internal fun OrbeHeader(onBack: () -> Unit, point: LocalDate?, onAsk: () -> Unit) =
    OrbeDetailHeader(
        title = "Surcharge progressive",
        onBack = onBack,
        subtitle = point?.let { "Point du ${partsPointFmt.format(it)}" },
        trailing = { GlassButton(Lucide.messageCircle, "Demander à Halyn", onAsk) },
    )

/** Texte d'introduction de la page de surcharge. */
@Composable
internal fun OrbeIntro() = Text(
    "Halyn propose de nouvelles charges quand tes séries tiennent l'objectif deux séances de suite. " +
        "Applique, garde pour plus tard ou refuse chaque proposition, puis valide.",
    style = OType.caption,
)

/** Titre de section, avec à droite un libellé ([right] ou [count]) facultatif. */
@Composable
internal fun SeanceSection(
    title: String,
    modifier: Modifier = Modifier,
    titleSize: TextUnit = 17.sp,
    right: String? = null,
    count: String? = null,
) {
    Row(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = OType.section.copy(fontSize = titleSize), modifier = Modifier.weight(1f))
        val end = right ?: count
        if (end != null) Text(end, style = OType.caption.copy(color = SO.Meta))
    }
}

/**
 * Plaque des séances : empile son contenu. [padding] ou [pad] en fixent les marges, [cornerRadius]
 * les coins, [gap] l'espacement ; [tint] pose un voile ; [onClick] la rend touchable.
 */
@Composable
internal fun SeancePlate(
    modifier: Modifier = Modifier,
    padding: Dp? = null,
    tint: Color? = null,
    cornerRadius: Dp = 24.dp,
    pad: PaddingValues? = null,
    gap: Dp = 8.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = OrbePlate(
    modifier, onClick = onClick, radius = cornerRadius, spacing = gap,
    contentPadding = pad ?: PaddingValues(padding ?: 16.dp), color = SO.Plate, tint = tint, content = content,
)

/** Plaque des séances en ligne : son contenu est posé à l'horizontale. */
@Composable
internal fun SeancePlate(
    modifier: Modifier = Modifier,
    radius: Dp,
    padding: PaddingValues,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) = OrbePlate(modifier, padding = padding, radius = radius, color = SO.Plate, onClick = onClick) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Bouton plein braise des séances : [icon] avant le libellé. */
@Composable
internal fun SeanceButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    textSize: TextUnit = 15.sp,
    icon: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier.heightIn(min = height).clip(shape).background(Brush.horizontalGradient(SO.Braise))
            .coachClickable(onClick = onClick).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) icon()
        Text(label, style = OType.bodyStrong.copy(color = SO.OnEmber, fontSize = textSize), maxLines = 1)
    }
}

/** Pictogramme « demander à Halyn » des boutons de séance. */
@Composable
internal fun SeanceAskIcon() = Icon(Lucide.messageCircle, null, Modifier.size(18.dp), tint = SO.OnEmber)

/** Une proposition de surcharge : charge actuelle → proposée, raison, et le choix de son sort. */
@Composable
internal fun ProposalItem(
    proposal: Progression.Proposal,
    choice: SnapshotStateMap<String, ApplyMode>,
    container: AppContainer,
) {
    val mode = choice[proposal.exerciseId] ?: ApplyMode.ACCEPT
    SeancePlate(cornerRadius = 22.dp, pad = PaddingValues(14.dp), gap = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OrbeExerciseTile(container, proposal.exerciseId, size = 44.dp)
            Column(Modifier.weight(1f)) {
                Text(proposal.name, style = OType.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(Progression.describe(proposal).removePrefix("${proposal.name} : "), style = OType.numberSmall.copy(color = SO.Ember))
            }
        }
        Text(proposal.reason, style = OType.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ApplyMode.entries.forEach { m ->
                OrbeChip(m.label, selected = m == mode, onClick = { choice[proposal.exerciseId] = m })
            }
        }
    }
}

/**
 * Validation des propositions : applique celles choisies (par défaut toutes), refuse les refusées,
 * garde les autres en attente, puis l'annonce par [onToast]. Inactif tant qu'un [toast] s'affiche.
 */
@Composable
internal fun ValidateSection(
    scope: CoroutineScope,
    pending: List<Progression.Proposal>,
    store: OverloadStore,
    choice: SnapshotStateMap<String, ApplyMode>,
    toast: String?,
    onToast: (String?) -> Unit,
) {
    val modes = pending.map { choice[it.exerciseId] ?: ApplyMode.ACCEPT }
    val n = modes.count { it == ApplyMode.ACCEPT }
    SeanceButton(
        label = if (n == pending.size) "Tout appliquer" else "Valider mes choix ($n sur ${pending.size})",
        onClick = {
            if (toast == null) scope.launch {
                val accepted = pending.filter { (choice[it.exerciseId] ?: ApplyMode.ACCEPT) == ApplyMode.ACCEPT }.map { it.exerciseId }.toSet()
                val rejected = pending.filter { choice[it.exerciseId] == ApplyMode.REJECT }.map { it.exerciseId }.toSet()
                store.decide(accepted, rejected)
                (accepted + rejected).forEach { choice.remove(it) }
                onToast("${accepted.size} nouvelle${if (accepted.size > 1) "s" else ""} charge${if (accepted.size > 1) "s" else ""} appliquée${if (accepted.size > 1) "s" else ""}")
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        height = 52.dp,
        icon = { Icon(Lucide.check, null, Modifier.size(18.dp), tint = SO.OnEmber) },
    )
}

/** En-tête de la liste des cibles. */
@Composable
internal fun TargetsHeader() = SeanceSection(title = "Cibles en cours", modifier = Modifier.padding(top = 14.dp), titleSize = 18.sp)

/** Plaque affichée quand aucune cible n'est posée. */
@Composable
internal fun TargetsEmpty() = SeancePlate(padding = 20.dp) {
    Text("Aucune cible en cours", style = OType.bodyStrong)
    Text("Les propositions que tu appliques deviennent les charges de tes prochaines séances.", style = OType.caption)
}

/** Une cible de surcharge : charge de base → cible, depuis quand, et son retrait. */
@Composable
internal fun TargetItem(target: Progression.Target, scope: CoroutineScope, store: OverloadStore) {
    SeancePlate(cornerRadius = 22.dp, pad = PaddingValues(14.dp), gap = 6.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(target.name, style = OType.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "${Progression.fmt(target.baseKg)} → ${Progression.fmt(target.targetKg)} kg" +
                        (target.reps?.let { " × $it rép." } ?: ""),
                    style = OType.numberSmall.copy(color = SO.Ember),
                )
                val since = runCatching { LocalDate.parse(target.since) }.getOrNull()
                if (since != null) Text("depuis le ${partsPointFmt.format(since)}", style = OType.small)
            }
            GlassButton(Lucide.x, "Retirer la cible ${target.name}", { scope.launch { store.clearTarget(target.exerciseId) } }, size = 34.dp)
        }
    }
}

/** Message passager en bas de l'écran ; il s'efface seul après 2,5 s. */
@Composable
internal fun BoxScope.OrbeToast(toast: String?, onDismiss: () -> Unit) {
    LaunchedEffect(toast) { if (toast != null) { delay(2500); onDismiss() } }
    if (toast == null) return
    val shape = RoundedCornerShape(18.dp)
    Box(
        Modifier.align(Alignment.BottomCenter).padding(horizontal = 24.dp, vertical = 36.dp)
            .clip(shape).background(O.plateStrong).border(1.dp, O.borderStrong, shape)
            .coachClickable(onClick = onDismiss).padding(horizontal = 16.dp, vertical = 12.dp),
    ) { Text(toast, style = OType.bodyStrong) }
}

/** Dégradé linéaire à la manière de CSS : [angle] en degrés (0 = vers le haut, 90 = vers la droite). */
internal fun cssGradient(angle: Float, vararg stops: Pair<Float, Color>): Brush {
    val rad = angle * PI.toFloat() / 180f
    val dx = sin(rad)
    val dy = -cos(rad)
    // Sur une boîte unité, puis étiré : les bouts du dégradé sont aux coins opposés de l'angle.
    return object : ShaderBrush() {
        override fun createShader(size: Size): Shader = LinearGradientShader(
            from = Offset(size.width / 2 - dx * size.width / 2, size.height / 2 - dy * size.height / 2),
            to = Offset(size.width / 2 + dx * size.width / 2, size.height / 2 + dy * size.height / 2),
            colors = stops.map { it.second },
            colorStops = stops.map { it.first },
        )
    }
}

// ── Mes exercices ─────────────────────────────────────────────────────────────

/** Thème des anciens écrans : ses couleurs sont celles d'[O]. */
internal object TeraTheme {
    val colors: O get() = O
}

/** Teintes des plans et de leurs puces. */
internal enum class PlanTone {
    STRENGTH;

    val color: Color get() = when (this) { STRENGTH -> SO.Ember }
}

/** Palette des cartes d'exercice. */
internal object OrbePalette {
    val TextPrimary: Color get() = O.text
    val TextMuted: Color get() = O.text3
}

/** Gris des chevrons. */
internal val Fog: Color get() = O.text3

/** Charge lisible : « 52,5 kg ». */
internal fun fmtKg(kg: Double): String = "${Progression.fmt(kg)} kg"

/** Volume soulevé lisible : en tonnes au-delà d'une tonne. */
internal val ExerciseStat.prettyVolume: String
    get() = if (volumeKg >= 1000) "${F.n1(volumeKg / 1000)} t" else "${F.n0(volumeKg)} kg"

/** Légende discrète. */
@Composable
internal fun OrbeCaption(text: String, modifier: Modifier = Modifier) = Text(text, modifier, style = OType.caption)

/** Surtitre en capitales. */
@Composable
internal fun OrbeEyebrow(text: String, modifier: Modifier = Modifier) =
    Text(text.uppercase(), modifier.padding(top = 4.dp), style = OType.eyebrow)

/** Champ de texte Orbe : libellé en filigrane tant qu'il est vide. */
@Composable
internal fun OrbeTextField(
    label: String,
    textFieldValue: String,
    onTextFieldChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    // Garde la sélection entre deux frappes ; un texte changé par l'appelant place le curseur à la fin.
    var field by remember { mutableStateOf(TextFieldValue(textFieldValue, TextRange(textFieldValue.length))) }
    if (field.text != textFieldValue) field = TextFieldValue(textFieldValue, TextRange(textFieldValue.length))
    Box(
        modifier.fillMaxWidth().clip(shape).background(O.glass).border(1.dp, O.border, shape)
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        if (textFieldValue.isEmpty()) Text(label, style = OType.body.copy(color = O.textFaint))
        BasicTextField(
            value = field,
            onValueChange = { field = it; onTextFieldChange(it) },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            textStyle = OType.body,
            singleLine = singleLine,
            cursorBrush = SolidColor(O.text),
        )
    }
}

/** Puces à choix unique : une par (libellé, valeur). */
@Composable
internal fun <T> OrbeChipSwitcher(chips: List<Pair<String, T>>, selected: T, onSelected: (T) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        chips.forEach { (label, v) -> OrbeChip(label, selected = v == selected, onClick = { onSelected(v) }) }
    }
}

/** Carte Orbe touchable ; [hero] la rehausse, [spineTone] trace sa tranche colorée à gauche. */
@Composable
internal fun OrbeCard(
    hero: Boolean = false,
    spineTone: PlanTone? = null,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spine = spineTone?.color
    val click = onClick
    var m = modifier
    if (spine != null) m = m.drawBehind { drawRect(spine, size = size.copy(width = 4.dp.toPx())) }
    if (click != null && onClickLabel != null) m = m.semantics { this.onClick(label = onClickLabel) { click(); true } }
    OrbePlate(m, onClick = click, color = if (hero) O.plateStrong else O.plate, tint = spine, content = content)
}

/** Ligne de carte : titre, grande valeur et son unité, puis les puces teintées. */
@Composable
internal fun OrbeCardRow(
    title: String,
    value: String,
    unit: String? = null,
    pills: List<Pair<String, PlanTone?>> = emptyList(),
    animateNumber: Boolean = true,
) {
    Text(title, style = OType.cardTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Row(verticalAlignment = Alignment.Bottom) {
        Text(value, style = OType.number)
        if (unit != null) Text(" $unit", style = OType.small, modifier = Modifier.padding(bottom = 2.dp))
    }
    if (pills.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        pills.forEach { (text, tone) ->
            val c = tone?.color ?: O.text2
            Text(
                text, style = OType.small.copy(color = c),
                modifier = Modifier.clip(RoundedCornerShape(50)).background(c.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

/** Filet de séparation qui déborde des marges de la liste. */
@Composable
internal fun OLineBleed() = Box(Modifier.bleed(4.dp).fillMaxWidth().height(1.dp).background(O.line))

/** Ligne touchable de liste : [label] la décrit pour l'accessibilité. */
@Composable
internal fun ORow(
    modifier: Modifier = Modifier,
    role: Role = Role.Button,
    onClick: () -> Unit,
    label: String? = null,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier.fillMaxWidth().coachClickable(role = role, onClick = onClick)
        .semantics { if (label != null) contentDescription = label },
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/**
 * Vignette d'un exercice : le muscle principal dessiné (de [muscles], sinon de la fiche de la
 * bibliothèque), ou un haltère. [imgSize]/[icon] règlent le dessin, [radius]/[corner] les coins.
 */
@Composable
internal fun OrbeExerciseTile(
    container: AppContainer,
    exerciseId: String,
    muscles: List<String> = emptyList(),
    size: Dp = 48.dp,
    imgSize: Dp? = null,
    radius: Dp? = null,
    icon: Dp? = null,
    corner: Dp? = null,
) {
    val libMuscles by produceState(emptyList<String>(), exerciseId, muscles) {
        if (muscles.isEmpty()) value = container.exercises.byId(exerciseId)?.let { it.primary + it.secondary }.orEmpty()
    }
    val group = (muscles.ifEmpty { libMuscles }).firstNotNullOfOrNull { Muscles.group(it) }
    val art = imgSize ?: icon ?: (size * 0.7f)
    Box(
        Modifier.size(size).clip(RoundedCornerShape(corner ?: radius ?: 14.dp)).background(O.w(0x14FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        if (group != null) MuscleThumb(group, SO.Muscle, Modifier.size(art))
        else Icon(Lucide.dumbbell, null, Modifier.size(art * 0.6f), tint = O.text2)
    }
}

/** Vignette d'exercice de la bibliothèque, de côté [size]. */
@Composable
internal fun vendorExerciseThumb(container: AppContainer, exerciseId: String, size: Dp) =
    OrbeExerciseTile(container, exerciseId, size = size)

// ── Résumé de séance ─────────────────────────────────────────────────────────

/** Lire la valeur pendant la composition : la liste se recompose quand les données arrivent. */
internal fun <T> sessionData(data: State<T>): T = data.value

/** Plaque d'attente pendant le chargement. */
@Composable
internal fun OrbeLoadingPlate(modifier: Modifier = Modifier) = OrbePlate(modifier, padding = 20.dp, spacing = 12.dp) {
    ThinkingLine(Modifier.fillMaxWidth(0.6f))
    ThinkingLine()
}

/** Supprime la séance puis revient en arrière, sur le scope de l'appelant. */
internal fun deleteSession(scope: CoroutineScope, container: AppContainer, session: WorkoutSession, onBack: () -> Unit) {
    scope.launch {
        container.space.strength.delete(session.id)
        onBack()
    }
}

/** « J'étais sans montre » : la séance ne les attend plus et compte avec ses séries. */
internal suspend fun syncWatchSession(container: AppContainer, session: WorkoutSession) {
    container.space.strength.save(session.copy(noWatch = true))
}

// ── Modifier les exercices ────────────────────────────────────────────────────

/** Bouton rond blanc d'une action principale de barre haute. */
@Composable
internal fun WhiteRoundButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier.size(40.dp).clip(CircleShape).background(O.text).coachClickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(18.dp), tint = O.bg) }
}

/** Note posée dans la liste (message d'une lecture). */
@Composable
internal fun OrbeNote(text: String, modifier: Modifier = Modifier) = OrbePlate(modifier, padding = 14.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(Lucide.messageCircle, null, Modifier.size(16.dp), tint = O.text2)
        Text(text, style = OType.caption)
    }
}

/** Poignée de déplacement d'une carte. */
@Composable
internal fun OrbeDragBar(state: DragReorderState, key: Any, name: String) = DragHandle(state, key, name)

/** Rangée en pointillés qui invite à ajouter. */
@Composable
internal fun OrbeDashedAddRow(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val line = O.borderStrong
    Row(
        modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(20.dp))
            .drawBehind {
                drawRoundRect(
                    line, cornerRadius = androidx.compose.ui.geometry.CornerRadius(20.dp.toPx()),
                    style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))),
                )
            }
            .coachClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.plus, null, Modifier.size(18.dp), tint = O.text2)
        Spacer(Modifier.width(8.dp))
        Text(label, style = OType.bodyStrong.copy(color = O.text2))
    }
}

/**
 * Relie les exercices lus à la bibliothèque : un exercice lu sans fiche prend celle qui porte
 * le même nom (sans casse ni accents). Tous les exercices lus sont rendus.
 */
internal suspend fun ExerciseLibrary.merge(read: List<ExerciseReader.ReadExercise>): List<ExerciseReader.ReadExercise> {
    if (read.all { it.libraryId != null }) return read
    val byName = catalog().associateBy { ExerciseLibrary.normalize(it.name).trim() }
    return read.map { r -> if (r.libraryId != null) r else r.copy(libraryId = byName[ExerciseLibrary.normalize(r.name).trim()]?.id) }
}

/**
 * Menu « ajouter » de l'édition d'une séance : chercher dans la bibliothèque, copier une routine,
 * ou décrire la séance en texte (lu par [ExerciseReader]) ; les exercices lus vont à [onRead]
 * avec le résumé de la lecture. Il s'ouvre en feuille, qui n'a pas à se placer : [offset], le
 * décalage sous son ancre que les appelants donnent, ne sert pas.
 */
@Composable
internal fun OrbeExerciseAddMenu(
    container: AppContainer,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onSearch: () -> Unit,
    onRoutine: (Routine) -> Unit,
    onRead: (List<ExerciseReader.ReadExercise>, String?) -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String) -> Unit,
    offset: Dp = 0.dp,
) {
    val scope = rememberCoroutineScope()
    val reader = remember(container) { ExerciseReader(container) }
    var text by remember { mutableStateOf("") }
    if (!expanded) return
    val routines by produceState(emptyList<Routine>(), container.space) { value = container.space.strength.routines() }
    OrbeSheet(onDismiss = onDismiss, title = "Ajouter") {
        OrbeRow("Chercher un exercice", icon = Lucide.search, chevron = true, onClick = { onDismiss(); onSearch() })
        if (routines.isNotEmpty()) OrbeSectionHeader("Copier une routine")
        routines.forEach { r -> OrbeRow(r.name, icon = Lucide.copy, onClick = { onDismiss(); onRoutine(r) }) }
        OrbeSectionHeader("Décris ta séance")
        OrbePlate(padding = 14.dp) {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Décris ta séance" },
                textStyle = OType.body,
                cursorBrush = SolidColor(O.text),
            )
            if (text.isEmpty()) Text("Ex. : 4 × 8 développé couché à 60 kg, 3 × 12 tirage…", style = OType.body.copy(color = O.muted))
        }
        OrbeGhostButton("Lire", onClick = {
            onBusy(true); onDismiss()
            scope.launch {
                readExerciseText(reader, text, onBusy, onRead, onError)
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = text.isNotBlank())
    }
}

/**
 * Carte d'un exercice de la séance : vignette, nom, menu et progression, puis ses séries (charge,
 * répétitions ou durée) que l'on touche pour les saisir au pavé ; retirer ou ajouter une série.
 */
@Composable
internal fun OrbeSetCard(
    container: AppContainer,
    exerciseId: String,
    name: String,
    timed: Boolean,
    bodyweight: Boolean,
    muscles: List<String>,
    rows: List<SetRow>,
    onKg: (Int, Double?) -> Unit,
    onCount: (Int, Int?) -> Unit,
    onRemoveSet: (Int) -> Unit,
    onAddSet: () -> Unit,
    onProgression: () -> Unit,
    menu: List<OrbeMenuItem>,
    dragBar: (@Composable () -> Unit)?,
    onTimed: (Boolean) -> Unit,
    onCopyPrev: (Int) -> Unit,
) {
    var keypad by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    SeancePlate(cornerRadius = 24.dp, pad = PaddingValues(14.dp), gap = 10.dp) {
        if (dragBar != null) dragBar()
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OrbeExerciseTile(container, exerciseId, muscles, size = 44.dp, icon = 32.dp, corner = 12.dp)
            Text(name, style = OType.bodyStrong.copy(fontSize = 16.sp), modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            GlassButton(Lucide.trendingUp, "Progression de $name", onProgression, size = 34.dp)
            GlassButton(Lucide.Ellipsis, "Options de $name", { showMenu = true }, size = 34.dp)
        }
        rows.forEachIndexed { k, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${k + 1}", style = OType.numberSmall.copy(color = O.text2), modifier = Modifier.width(22.dp))
                if (!timed) SetValueField(
                    if (bodyweight && row.kg == null) "" else kgText(row.kg), "kg", keypad == k to true,
                    OType.numberSmall, Modifier.weight(1f),
                ) { keypad = k to true }
                SetValueField(
                    (if (timed) row.seconds else row.reps)?.toString() ?: "", if (timed) "s" else "rép.", keypad == k to false,
                    OType.numberSmall, Modifier.weight(1f),
                ) { keypad = k to false }
                if (k > 0) CopyPrevButton(k) { onCopyPrev(k) }
                if (rows.size > 1) GlassButton(Lucide.x, "Retirer la série ${k + 1}", { onRemoveSet(k) }, size = 30.dp)
            }
        }
        OrbeGhostButton("Ajouter une série", onClick = onAddSet, modifier = Modifier.fillMaxWidth(), height = 40.dp, icon = Lucide.plus)
    }
    keypad?.let { (row, isKg) ->
        SetKeypadSheet(name, rows, timed, bodyweight, row, isKg, onKg, onCount, onCopyPrev, onTimed) { keypad = null }
    }
    if (showMenu) OrbeSheet(onDismiss = { showMenu = false }, title = name) {
        menu.forEach { item ->
            OrbeRow(item.label, icon = item.icon, tint = if (item.danger) O.alert else null, onClick = { showMenu = false; item.onClick() })
        }
    }
}
