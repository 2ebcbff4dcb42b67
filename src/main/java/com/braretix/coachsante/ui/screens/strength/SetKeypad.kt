/*
 * Shows a bottom-sheet number keypad for editing each set's load and its reps or duration, one set
 * row at a time. SetKeypadSheet holds the local state: the row index, whether the load field is
 * selected, the edit buffer and the fresh and reload flags. An effect fills the buffer from the
 * rows whenever the selected cell changes. Every key and step button goes through commit, which
 * stores the buffer and reports the parsed value through onKg or onCount. The sheet then shows the
 * stored value of the other field from the rows the caller passes back in.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.ui.components.CoachSheet
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Ink
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.lucideIcon

import kotlin.math.abs

// Clavier de série : saisie de la charge / des répétitions / de la durée via un pavé
// numérique à l'écran, nav « Suivant » + « Comme série N » (reprend la série précédente).

private val Backspace: ImageVector by lazy {
    // Built on first use and then shared; it is the icon of the erase key.
    lucideIcon(
        "delete",
        "M10 5a2 2 0 0 0-1.344.519l-6.328 5.74a1 1 0 0 0 0 1.481l6.328 5.741A2 2 0 0 0 10 19h10a2 2 0 0 0 2-2V7a2 2 0 0 0-2-2z",
        "m12 9 6 6", "m18 9-6 6",
    )
}

/** Petit champ de valeur (kg / répétitions) : valeur + unité en gris, centrées dans
 *  la case. Hauteur par défaut 44 dp. */
@Composable
fun SetValueField(
    value: String,
    unit: String,
    active: Boolean,
    style: androidx.compose.ui.text.TextStyle,
    modifier: Modifier,
    height: Dp = 44.dp,
    radius: Dp = 16.dp,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    val empty = value.isEmpty()
    Row(
        modifier
            .height(height)
            .clip(shape)
            .background(if (active) KP.accentBg else Color.Transparent)
            .border(if (active) 1.5.dp else 1.dp, if (active) KP.accent else KP.border, shape)
            .coachClickable(onClick = onClick)
            .semantics {
                contentDescription = "${if (empty) "vide" else value} $unit, modifier"; role = Role.Button
            }
            .padding(horizontal = 8.dp),
        Arrangement.Center, Alignment.CenterVertically,
    ) {
        // An empty value shows a dash in the muted colour rather than an empty slot.
        Text(if (empty) "–" else value, maxLines = 1,
            style = style.copy(color = if (empty) KP.muted else KP.text))
        // The unit is drawn 4 sp smaller than the value, but never below 12 sp: a 22 sp value
        // gives an 18 sp unit, and a 14 sp value gives 12 sp.
        Text(" $unit", maxLines = 1, style = style.copy(color = KP.muted,
            fontSize = (style.fontSize.value - 4f).coerceAtLeast(12f).sp, fontWeight = FontWeight.Normal))
    }
}

/** Bouton discret pour reprendre la valeur de la série précédente. */
@Composable
fun CopyPrevButton(index: Int, onClick: () -> Unit) {
    // The index is zero-based, so index 2 reads "Série 3 : reprendre la série 2". The copy itself
    // is left entirely to onClick.
    Box(
        Modifier
            .size(34.dp)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .coachClickable(onClick = onClick)
            .semantics { contentDescription = "Série ${index + 1} : reprendre la série $index"
                role = Role.Button },
        Alignment.Center,
    ) { Icon(Lucide.copy, null, Modifier.size(16.dp), tint = KP.muted) }
}

/** Affichage d'un kilo : vide si aucun n'est saisi. */
fun kgText(v: Double?): String = v?.let { Keypad.format(it, true) } ?: ""

/**
 * The sheet opens on startRow, in the load field when startKg is true. A null onTimed hides the
 * reps/duration switch, and onDismiss is called by OK, by a plain dismissal, and by next() past
 * the last cell.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SetKeypadSheet(
    name: String, rows: List<SetRow>, timed: Boolean, bodyweight: Boolean,
    startRow: Int, startKg: Boolean,
    onKg: (Int, Double?) -> Unit, onCount: (Int, Int?) -> Unit,
    onCopyPrev: (Int) -> Unit,             // « comme série N » : reprend la série précédente
    onTimed: ((Boolean) -> Unit)?,         // bascule réps ↔ durée ; null : pas de bascule
    onDismiss: () -> Unit,
) {
    // These are remembered without keys, so later changes to startRow or startKg do not move the
    // selection while the sheet stays composed.
    var idx by remember { mutableIntStateOf(startRow) }
    var isKg by remember { mutableStateOf(startKg) }
    var text by remember { mutableStateOf("") }
    // Fresh is set to true on each reload and to false by every commit. It is passed to
    // Keypad.press for digits and the comma, while backspace always passes false.
    var fresh by remember { mutableStateOf(true) }
    // Incrementing reload reruns the loading effect after a copy, even though idx and isKg have
    // not changed.
    var reload by remember { mutableIntStateOf(0) }   // relit la valeur source (après « comme série N »)
    // Les lignes et le mode lus par l'effet passent par rememberUpdatedState, pas par ses clés.
    val currentRows by rememberUpdatedState(rows)
    val timedNow by rememberUpdatedState(timed)
    // A missing row gives an empty string. The load goes through kgText. The count field reads
    // seconds in timed mode and reps otherwise, and a null becomes "".
    fun valueOf(r: SetRow?, kg: Boolean): String = when {
        r == null -> ""
        kg -> kgText(r.kg)
        timedNow -> r.seconds?.toString() ?: ""
        else -> r.reps?.toString() ?: ""
    }
    // Recharge la valeur UNIQUEMENT au déplacement d'une case (idx/isKg/reload/timed).
    androidx.compose.runtime.LaunchedEffect(idx, isKg, reload, timed) {
        // This overwrites any typed buffer with the stored value of the newly selected cell and
        // marks it fresh.
        text = valueOf(currentRows.getOrNull(idx), isKg); fresh = true
    }
    // Text is updated locally before the callback. The count is rounded with Math.round, so a
    // parsed 7.5 is reported as 8, and a null parse is passed on as null.
    fun commit(t: String) { text = t; fresh = false
        if (isKg) onKg(idx, Keypad.parse(t)) else onCount(idx, Keypad.parse(t)?.let { Math.round(it).toInt() }) }
    // The walk goes from a row's load to its count, then to the next row's load. With three rows
    // that is (0,kg), (0,count), (1,kg) and so on through (2,count), after which the sheet is
    // dismissed.
    fun next() { if (isKg) isKg = false
        else if (idx < currentRows.lastIndex) { idx++; isKg = true } else onDismiss() }
    val unitCount = if (timed) "s" else "réps"
    CoachSheet(
        onDismissRequest = onDismiss, containerColor = Ink.sheet,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).navigationBarsPadding()
            .padding(top = 16.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // —— En-tête : exercice + série, et (si réps) la bascule répétitions ↔ durée. —— 
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Une ligne, ellipse si trop long.
                    Text(name, maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        style = keyStyle(17f, FontWeight.SemiBold))
                    // idx is zero-based, so the header counts from 1: idx 0 of four rows reads
                    // "Série 1 sur 4".
                    Text("Série ${idx + 1} sur ${currentRows.size}", style = keyStyle(13f, FontWeight.Normal, KP.muted))
                }
                // The switch appears only while the count field is selected and a switch callback
                // exists.
                if (!isKg && onTimed != null) CountSwitch(timed, onTimed)
            }
            // —— Zone valeurs : champ poids (gauche) + champ répétitions ou durée (droite).
            //    Chacun se sélectionne au toucher, la saisie numérique ci-dessous agit sur
            //    le champ sélectionné. —— 
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The selected box shows the live buffer. The other box reads the stored row
                // value, so it reflects whatever the caller has saved.
                ValueBox(if (bodyweight) "Lest" else "Charge", if (isKg) text else valueOf(currentRows.getOrNull(idx), true), "kg", isKg, Modifier.weight(1f)) { isKg = true }
                ValueBox(if (timed) "Durée" else "Répétitions", if (!isKg) text else valueOf(currentRows.getOrNull(idx), false), unitCount, !isKg, Modifier.weight(1f)) { isKg = false }
            }
            // —— Ajustements rapides —— 
            val steps: List<Double> = if (isKg) listOf(-2.5, -1.0, 1.0, 2.5)
                else if (!timed) listOf(-1.0, 1.0, 2.0) else listOf(-5.0, 5.0, 15.0)
            // Load steps are ±1 and ±2.5, reps steps are −1, +1 and +2, and seconds steps are −5,
            // +5 and +15. Only +2.5 is accented, because v == 2.5 only occurs in the load list.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (v in steps) {
                    // A negative step is labelled with a minus sign and its absolute value, so
                    // −2.5 shows the sign followed by the formatted 2.5.
                    val sign = if (v > 0) "+" else "−"
                    KeyButton("$sign${Keypad.format(abs(v), true)}", Modifier.weight(1f), 44.dp,
                        accent = v == 2.5,
                        description = "${if (v > 0) "Ajouter" else "Retirer"} ${Keypad.format(abs(v), true)}",
                    ) { commit(Keypad.step(text, v, isKg)) }
                }
            }

            // —— Clavier 1-9 + ,0 + effacer —— 
            for (keys in listOf("123", "456", "789", ",0<")) {
                // The four strings form a three-column grid, with '<' as backspace. The comma is
                // active only for the load and always passes true as its load flag.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (c in keys) when (c) {
                        // Virgule seulement pour la charge : grisée et désactivée sinon.
                        ',' -> KeyButton(",", Modifier.weight(1f), enabled = isKg,
                            description = "Virgule") { commit(Keypad.press(text, ',', true, fresh)) }
                        '<' -> KeyButton(null, Modifier.weight(1f), icon = Backspace,
                            description = "Effacer") { commit(Keypad.press(text, '<', isKg, false)) }
                        else -> KeyButton(c.toString(), Modifier.weight(1f)) { commit(Keypad.press(text, c, isKg, fresh)) }
                    }
                }
            }
            // —— Navigation : « comme série N » (reprend la précédente) + suivant + OK. —— 
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Shown from the second row on. Because idx is zero-based, the label's number is
                // the previous row's 1-based number: at idx 2 it reads "Comme série 2".
                if (idx > 0) KeyButton("Comme série $idx", Modifier.weight(1.3f), 48.dp, icon = Lucide.copy,
                    small = true, description = "Reprendre la série $idx") { onCopyPrev(idx); reload++ }
                // Dernière case → « Terminer » plutôt qu'un « Suivant » qui ne fait que fermer
                val lastCell = !isKg && idx >= currentRows.lastIndex
                // lastCell is true on the last row's count field, where next() dismisses instead
                // of moving. With an empty row list, lastIndex is −1, so the count field also
                // counts as last.
                KeyButton(if (lastCell) "Terminer" else "Suivant", Modifier.weight(1f), 48.dp, icon = Lucide.arrowRight,
                    small = true) { next() }
                // OK closes the sheet without moving to another cell. Values have already been
                // reported on each keystroke.
                KeyButton("OK", Modifier.weight(0.8f), 48.dp, accent = true, small = true) { onDismiss() }
            }
        }
    }
}

/**
 * The "tnum" font feature gives every digit the same width, so values do not shift sideways while
 * digits are typed.
 */
private fun keyStyle(
    size: Float, weight: FontWeight = FontWeight.Medium,
    color: androidx.compose.ui.graphics.Color = KP.text,
) = androidx.compose.ui.text.TextStyle(
    color = color, fontSize = size.sp, fontWeight = weight,
    fontFamily = inter, fontFeatureSettings = "tnum",
)

/**
 * A larger variant of the value field: the label in capitals on top, then the value at 30 sp and
 * the unit at 16 sp, aligned on their bottom edges.
 */
@Composable
private fun ValueBox(label: String, value: String, unit: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    val empty = value.isEmpty()
    Column(
        modifier.clip(shape)
            .background(if (active) KP.accentBg else KP.key)
            .border(if (active) 1.5.dp else 1.dp, if (active) KP.accent else KP.border, shape)
            .coachClickable(onClick = onClick)
            .semantics { contentDescription = "$label : ${if (empty) "vide" else value} $unit"; role = Role.Button }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Text(label.uppercase(),
            style = keyStyle(11f, FontWeight.SemiBold,
                if (active) KP.accent else KP.muted).copy(letterSpacing = 0.6.sp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(if (empty) "–" else value, maxLines = 1,
                style = keyStyle(30f, FontWeight.SemiBold, if (empty) KP.muted else KP.text))
            Text(" $unit", style = keyStyle(16f, FontWeight.Normal, KP.muted),
                modifier = Modifier.padding(bottom = 4.dp))
        }
    }
}

/** Bascule réps ↔ durée d'une série à répétitions. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.CountSwitch(timed: Boolean, onTimed: (Boolean) -> Unit) {
    // A pill with two segments. The segment matching the current timed value is filled and drawn
    // in the contrasting text colour.
    Row(Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
        .background(KP.key).padding(2.dp)) {
        for ((flag, label) in listOf(false to "Réps", true to "Durée")) {
            val on = flag == timed
            Box(Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(if (on) KP.text else androidx.compose.ui.graphics.Color.Transparent)
                .coachClickable { if (!on) onTimed(flag) }
                .padding(horizontal = 12.dp, vertical = 5.dp)
                .semantics { contentDescription = if (flag) "Compter en durée" else "Compter en répétitions" }) {
                Text(label, style = keyStyle(13f, FontWeight.SemiBold,
                    if (on) O.surface(0xFF14110F) else KP.text))
            }
        }
    }
}

/**
 * A disabled key gets no click modifier at all and is tinted with the muted colour at 35% alpha.
 * An accented key has no visible border.
 */
@Composable
private fun KeyButton(
    label: String?, modifier: Modifier, height: Dp = 54.dp,
    icon: ImageVector? = null, accent: Boolean = false, enabled: Boolean = true,
    small: Boolean = false,
    description: String? = null,   // nom lu par l'accessibilité ; à défaut, le label
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier.height(height).clip(shape)
            .background(when { accent -> KP.accent; else -> KP.key })
            .border(1.dp, if (accent) androidx.compose.ui.graphics.Color.Transparent else KP.border, shape)
            .let { if (enabled) it.coachClickable(onClick = onClick) else it }
            .semantics {    // chaque touche nommée
                // Without a description, the label is read aloud. An icon-only key with neither
                // gets an empty description.
                contentDescription = description ?: label.orEmpty(); role = Role.Button },
        Arrangement.Center, Alignment.CenterVertically,
    ) {
        val tint = when {
            !enabled -> KP.muted.copy(alpha = 0.35f)
            accent -> O.surface(0xFF14110F)
            else -> KP.text
        }
        // An icon alone is drawn at 22 dp; next to a label it shrinks to 16 dp, with a 6 dp gap.
        if (icon != null) Icon(icon, null, Modifier.size(if (label == null) 22.dp else 16.dp), tint = tint)
        if (icon != null && label != null) Spacer(Modifier.width(6.dp))
        if (label != null) Text(label, textAlign = TextAlign.Center,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 1,          // une seule ligne
            style = keyStyle(if (!small) 22f else 15f,
                if (small || accent) FontWeight.SemiBold else FontWeight.Medium, tint))
    }
}
