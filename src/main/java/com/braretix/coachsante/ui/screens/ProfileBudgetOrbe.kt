/*
 * Shows two settings screens: one edits the stored profile, the other edits the monthly spending
 * cap. The profile screen reads the settings flow and copies each profile value into local text
 * state. On every recomposition it checks each numeric field with profileNumber. Save stays
 * disabled until all checks pass. Saving writes a copy of the profile through orbeProfileSave and
 * leaves the screen. The budget screen shows this month's cost and passes both state holders to
 * orbeBudgetSave.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.points.PointsConfig
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSegmented
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Enregistre le profil (photo comprise). */
fun orbeProfileSave(scope: CoroutineScope, container: AppContainer, profile: Profile) {
    // The launch returns before the write ends, so the caller's next step does not wait for it.
    scope.launch { container.settings.setProfile(profile) }
}

/**
 * Nombre saisi d'un champ du profil : vide → null (non renseigné) ; hors de [range] ou illisible
 * → [Result.failure], et le profil n'est pas enregistré.
 */
internal fun profileNumber(text: String, range: IntRange): Result<Int?> {
    // An empty or blank field gives success(null), so clearing a field removes that value from the
    // profile.
    val t = text.trim()
    if (t.isEmpty()) return Result.success(null)
    // A comma is read as a decimal point, then rounded half up. For example, "72,6" becomes 72.6
    // and then 73, which passes 30..300. Text such as "abc" gives null and so a failure.
    val v = t.replace(',', '.').toDoubleOrNull()?.let { Math.round(it).toInt() }
    return if (v != null && v in range) Result.success(v) else Result.failure(IllegalArgumentException(t))
}

/**
 * The hint appears as a placeholder and is also the field's accessibility label. A true error
 * turns the border to the alert colour.
 */
@Composable
internal fun RgField(value: String, onChange: (String) -> Unit, hint: String, error: Boolean = false, number: Boolean = false) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(shape).background(O.glass)
            .border(1.dp, if (error) O.alert else O.border, shape).padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint sits in the same Box beneath the text field and is drawn only while the value
        // is empty.
        if (value.isEmpty()) Text(hint, style = OType.body.copy(color = O.text3))
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth().semantics { contentDescription = hint }, singleLine = true,
            textStyle = OType.body.copy(color = O.text),
            keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        )
    }
}

/** Profil : prénom, âge, sexe, taille, poids, FC max, besoin de sommeil, cycle, zones cardiaques. */
@Composable
fun OrbeProfileScreen(container: AppContainer, onBack: () -> Unit, onAskHalyn: (String) -> Unit = {}) {
    // The initial value is null, so the next branch shows an empty page until the first settings
    // arrive or while no profile exists.
    val settings by remember(container) { container.settings.settings }.collectAsStateWithLifecycle(null)
    val p = settings?.profile
    if (p == null) {
        OrbePage(title = "Mon profil", onBack = onBack) {}
        return
    }
    val scope = rememberCoroutineScope()
    // These fields are keyed on p. Whenever a new profile is emitted, for example after the zones
    // sheet saves, any edits not yet saved are replaced by the stored values.
    var name by remember(p) { mutableStateOf(p.firstName.orEmpty()) }
    var age by remember(p) { mutableStateOf(p.age?.toString().orEmpty()) }
    var height by remember(p) { mutableStateOf(p.heightCm?.toString().orEmpty()) }
    // Weight is shown in whole kilograms: 72.4 is shown as "72".
    var weight by remember(p) { mutableStateOf(p.weightKgManual?.let { Math.round(it).toString() }.orEmpty()) }
    var hrMax by remember(p) { mutableStateOf(p.hrMaxManual?.toString().orEmpty()) }
    // Minutes become whole hours by integer division, so 450 is shown as "7".
    var sleepH by remember(p) { mutableStateOf(p.sleepNeedMinutes?.let { (it / 60).toString() }.orEmpty()) }
    var sex by remember(p) { mutableStateOf(p.sex) }
    var cycle by remember(p) { mutableStateOf(p.cycleTracking) }
    // This flag is not keyed on p, so the open sheet stays open when the profile changes.
    var zones by remember { mutableStateOf(false) }
    val ageN = profileNumber(age, 10..110)
    val heightN = profileNumber(height, 100..250)
    val weightN = profileNumber(weight, 30..300)
    val hrN = profileNumber(hrMax, 100..230)
    val sleepN = profileNumber(sleepH, 4..12)
    // This is true only if every numeric field is empty or within its range, and it enables the
    // save button.
    val valid = listOf(ageN, heightN, weightN, hrN, sleepN).all { it.isSuccess }
    OrbePage(title = "Mon profil", onBack = onBack) {
        item("nom") { RgField(name, { name = it }, "Prénom") }
        item("age") { RgField(age, { age = it }, "Âge (ans)", ageN.isFailure, number = true) }
        item("sexe") {
            // The segment index is the enum ordinal, and a tapped index is mapped back through
            // Sex.entries.
            OrbeSegmented(Sex.entries.map { it.label }, sex.ordinal, { sex = Sex.entries[it] })
        }
        item("taille") { RgField(height, { height = it }, "Taille (cm)", heightN.isFailure, number = true) }
        item("poids") { RgField(weight, { weight = it }, "Poids (kg)", weightN.isFailure, number = true) }
        item("fc") { RgField(hrMax, { hrMax = it }, "FC max (bpm)", hrN.isFailure, number = true) }
        item("sommeil") { RgField(sleepH, { sleepH = it }, "Besoin de sommeil (h)", sleepN.isFailure, number = true) }
        item("autres") {
            RgGroup {
                RgRow("Suivre mon cycle", chevron = false) { OrbeSwitch(cycle, { cycle = it }) }
                RgDivider(16.dp)
                // The subtitle shows the stored zones, or the defaults if none are stored, joined
                // by " · ".
                RgRow("Zones cardiaques", subtitle = (p.hrZonesBpm ?: Profile.DEFAULT_ZONES).joinToString(" · "), onClick = { zones = true })
            }
        }
        item("save") {
            OrbeButton(
                "Enregistrer", {
                    // getOrNull is null only for empty fields, because the button is enabled only
                    // when every result succeeded. Sleep hours are turned back into minutes: 8
                    // becomes 480.
                    orbeProfileSave(
                        scope, container,
                        p.copy(
                            firstName = name.trim().ifEmpty { null },
                            age = ageN.getOrNull(), sex = sex, heightCm = heightN.getOrNull(),
                            weightKgManual = weightN.getOrNull()?.toDouble(), hrMaxManual = hrN.getOrNull(),
                            sleepNeedMinutes = sleepN.getOrNull()?.let { it * 60 }, cycleTracking = cycle,
                        ),
                    )
                    // This runs right after the save is launched, without waiting for the write.
                    onBack()
                },
                Modifier.fillMaxWidth(), enabled = valid,
            )
        }
    }
    if (zones) {
        // The sheet saves only the zones onto p, the last stored profile, so text edits not yet
        // saved are not included.
        HrZonesSheet(p.hrZonesBpm, { zones = false }) { z -> orbeProfileSave(scope, container, p.copy(hrZonesBpm = z)); zones = false }
    }
}

/** Budget d'Halyn : plafond mensuel et dépense du mois. */
@Composable
fun OrbeBudgetScreen(container: AppContainer, onBack: () -> Unit) {
    // This is kept as a State object rather than a delegate, because the whole holder is passed to
    // orbeBudgetSave.
    val cfg = remember(container) { container.space.points.config.observe() }.collectAsStateWithLifecycle(PointsConfig())
    val month by remember(container) { container.space.usage.observeMonth() }.collectAsStateWithLifecycle(null)
    // The field is keyed on the stored cap, so a new stored value refills the field and replaces
    // any text being typed.
    val cap = remember(cfg.value.monthlyCapUsd) { mutableStateOf(cfg.value.monthlyCapUsd?.toString().orEmpty()) }
    val scope = rememberCoroutineScope()
    OrbePage(title = "Budget", onBack = onBack) {
        item("mois") {
            RgGroup {
                // Before the month's usage is first emitted, a dash is shown. The cost is then
                // formatted with two decimals in the default locale.
                RgRow("Dépensé ce mois", subtitle = month?.let { "%.2f $".format(it.costUsd) } ?: "—", chevron = false)
            }
        }
        item("cap") { RgField(cap.value, { cap.value = it }, "Plafond mensuel ($), vide = aucun", number = true) }
        // Unlike the profile screen, this button is always enabled and does not go back after
        // saving.
        item("save") { OrbeButton("Enregistrer", { scope.launch { orbeBudgetSave(container, cfg, cap) } }, Modifier.fillMaxWidth()) }
    }
}
