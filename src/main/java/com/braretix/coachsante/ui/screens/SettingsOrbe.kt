/*
 * Builds the settings summary and its simpler pages as Compose screens over the shared
 * AppContainer. Most pages read AppSettings through rememberSettings and show no items until the
 * first value arrives. Each change is written from a coroutine on the composition's scope through
 * helpers such as saveNotification or setMonitorStyle. Switches and selections hold no local copy
 * and redraw from the next emitted settings. The Points page follows the same loop with its own
 * PointsConfigStore, saving whole copies of the config. The data page combines a file-export
 * launcher, a confirmation dialog kept in local state and the demo toggle.
 */
package com.braretix.coachsante.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.Appearance
import com.braretix.coachsante.data.prefs.EnergyStyle
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.data.prefs.NotifTheme
import com.braretix.coachsante.data.prefs.StressStyle
import com.braretix.coachsante.data.prefs.WidgetAppearance
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.points.PointsConfig
import com.braretix.coachsante.points.PointsConfigStore
import com.braretix.coachsante.points.StaleMode
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSegmented
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.rememberDemoToggle
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

// ── Réglages : le sommaire et ses pages simples ─────────────────────────────

@Composable
private fun rememberSettings(container: AppContainer): AppSettings? {
    // remember(container) keeps one flow instance across recompositions, so collection is not
    // restarted each frame; the initial value null stands for "not loaded yet" and every caller
    // must handle it.
    val s by remember(container) { container.settings.settings }.collectAsStateWithLifecycle(null)
    return s
}

/** Sommaire des réglages : une ligne par page. */
@Composable
fun OrbeSettingsScreen(container: AppContainer, nav: SettingsNav) {
    // May be null on the first frames; rows below fall back to a default title or an absent
    // subtitle instead of waiting.
    val settings = rememberSettings(container)
    OrbePage(title = "Réglages", onBack = nav.back) {
        item("profil") {
            RgGroup {
                RgRow(
                    settings?.profile?.firstName ?: "Mon profil",
                    subtitle = "Âge, taille, poids, sommeil, zones cardiaques",
                    onClick = nav.profile,
                    leading = { settings?.profile?.let { ProfileAvatar(it, 36.dp) } },
                )
            }
        }
        item("app-t") { RgSection("Application") }
        item("app") {
            RgGroup {
                RgRow("Affichage", icon = Lucide.sun, subtitle = settings?.appearance?.label, onClick = nav.display)
                RgDivider()
                RgRow(
                    "Notifications", icon = Lucide.bell,
                    subtitle = settings?.notifs?.let { NotifTheme.summary(it) }, onClick = nav.notifications,
                )
                RgDivider()
                RgRow("Réveil", icon = Lucide.alarmClock, onClick = nav.alarm)
                RgDivider()
                RgRow("Agenda", icon = Lucide.calendarClock, onClick = nav.calendar)
                RgDivider()
                RgRow("Voyages et fuseaux", icon = Lucide.globe, onClick = nav.travel)
                RgDivider()
                RgRow("Pauses et travail", icon = Lucide.treePalm, onClick = nav.breaks)
            }
        }
        item("halyn-t") { RgSection("Halyn") }
        item("halyn") {
            RgGroup {
                RgRow("Intelligence", icon = Lucide.sparkles, onClick = nav.intelligence)
                RgDivider()
                RgRow("Points", icon = Lucide.messageCircle, onClick = nav.points)
                RgDivider()
                RgRow("Budget", icon = Lucide.gauge, onClick = nav.budget)
            }
        }
        item("donnees-t") { RgSection("Montre et données") }
        item("donnees") {
            RgGroup {
                // The stored watch string is parsed into a WatchModel for its label; an unknown
                // value is shown raw instead of being hidden.
                RgRow("Montre", icon = Lucide.watch, subtitle = settings?.primaryWatch?.let { WatchModel.parse(it)?.label ?: it }, onClick = nav.watch)
                RgDivider()
                RgRow("Sources", icon = Lucide.database, onClick = nav.sources)
                RgDivider()
                RgRow("Autorisations", icon = Lucide.shieldCheck, onClick = nav.permissions)
                RgDivider()
                RgRow("Compte", icon = Lucide.user, onClick = nav.account)
                RgDivider()
                RgRow("Mes données", icon = Lucide.download, onClick = nav.data)
                RgDivider()
                RgRow("Confidentialité", icon = Lucide.Lock, onClick = nav.privacy)
                RgDivider()
                RgRow("Diagnostic", icon = Lucide.activity, onClick = nav.diagnostic)
            }
        }
        item("plus") {
            RgGroup {
                RgRow("Revoir la visite guidée", icon = Lucide.lightbulb, onClick = nav.tour)
                RgDivider()
                RgRow("À propos", icon = Lucide.info, onClick = nav.about)
            }
        }
    }
}

/** Notifications : un interrupteur par sorte, groupées par thème. */
@Composable
fun NotificationsSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val settings = rememberSettings(container)
    val scope = rememberCoroutineScope()
    OrbePage(title = "Notifications", onBack = onBack) {
        // Leaving the builder early renders an empty page until settings arrive, so no switch ever
        // shows a default value that is not stored.
        val prefs = settings?.notifs ?: return@OrbePage
        // groups() yields theme-to-kinds pairs; theme.name goes into both item keys with a t- or
        // g- prefix, so each header and group pair gets distinct keys.
        NotifTheme.groups().forEach { (theme, kinds) ->
            item("t-${theme.name}") { RgSection(theme.label) }
            item("g-${theme.name}") {
                RgGroup {
                    kinds.forEachIndexed { i, k ->
                        if (i > 0) RgDivider(16.dp)
                        // Ends in Unit because launch returns a Job while the switch and the row
                        // both need a (Boolean) -> Unit.
                        val toggle = { v: Boolean -> scope.launch { saveNotification(container, k, v) }; Unit }
                        // Tapping the row flips the value read from the last emitted prefs, the
                        // same result as tapping the switch.
                        RgRow(k.label, subtitle = k.subtitle, chevron = false, onClick = { toggle(!prefs.isOn(k)) }) {
                            OrbeSwitch(prefs.isOn(k), toggle)
                        }
                    }
                }
            }
        }
    }
}

/** Affichage : apparence de l'app et des widgets, styles des cartes. */
@Composable
fun DisplaySettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val settings = rememberSettings(container)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    OrbePage(title = "Affichage", onBack = onBack) {
        val s = settings ?: return@OrbePage
        item("app-t") { RgSection("Apparence") }
        item("app") {
            // The selected index is the enum ordinal and the callback maps back through
            // entries[i], so the labels must come from entries in the same order.
            OrbeSegmented(Appearance.entries.map { it.label }, s.appearance.ordinal, { i ->
                scope.launch { saveAppearance(container, Appearance.entries[i]) }
            })
        }
        item("widget-t") { RgSection("Widgets") }
        item("widget") {
            Column {
                // Unlike the app appearance, the widget writes also receive the context.
                OrbeSegmented(WidgetAppearance.entries.map { it.label }, s.widgetAppearance.ordinal, { i ->
                    scope.launch { saveWidgetAppearance(container, WidgetAppearance.entries[i], context) }
                })
                RgRow("Fond transparent", chevron = false) {
                    OrbeSwitch(s.widgetTransparent, { v -> scope.launch { setWidgetTransparent(container, v, context) } })
                }
            }
        }
        item("monitor-t") { RgSection("Mesures de la nuit") }
        item("monitor") {
            RgGroup {
                MonitorStyle.entries.forEachIndexed { i, st ->
                    if (i > 0) RgDivider(16.dp)
                    // Exactly one row per enum shows as selected, the one equal to the stored
                    // style; tapping saves it and the check mark moves on the next emission.
                    StyleRow(st.label, st.desc, s.monitorStyle == st) { scope.launch { setMonitorStyle(container, st) } }
                }
            }
        }
        item("stress-t") { RgSection("Stress") }
        item("stress") {
            RgGroup {
                StressStyle.entries.forEachIndexed { i, st ->
                    if (i > 0) RgDivider(16.dp)
                    StyleRow(st.label, st.desc, s.stressStyle == st) { scope.launch { setStressStyle(container, st) } }
                }
            }
        }
        item("energy-t") { RgSection("Énergie") }
        item("energy") {
            RgGroup {
                EnergyStyle.entries.forEachIndexed { i, st ->
                    if (i > 0) RgDivider(16.dp)
                    StyleRow(st.label, st.desc, s.energyStyle == st) { scope.launch { setEnergyStyle(container, st) } }
                }
            }
        }
    }
}

/**
 * Shows a check icon with the normal tint on the selected style only; other rows get no icon and
 * no tint.
 */
@Composable
private fun StyleRow(title: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    RgRow(
        title, subtitle = desc, chevron = false, onClick = onClick,
        icon = if (selected) Lucide.check else null, tint = if (selected) O.normal else null,
    )
}

/** Points : déclencheurs d'analyse, synthèses, rafraîchissement et suivis. */
@Composable
fun PointsSettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenFollowUp: (String) -> Unit,
    onCreateFollowUp: () -> Unit,
    onOpenIntelligence: () -> Unit,
) {
    // The store is created once per container, and its observe() flow is remembered per store so
    // collection survives recomposition.
    val store = remember(container) { PointsConfigStore(container.db) }
    val config by remember(store) { store.observe() }.collectAsStateWithLifecycle(null)
    val scope = rememberCoroutineScope()
    // Every edit saves a full PointsConfig copy with one field changed; the switches show the new
    // value once the store emits it back.
    val save: (PointsConfig) -> Unit = { c -> scope.launch { store.save(c) } }
    OrbePage(title = "Points", onBack = onBack) {
        val c = config ?: return@OrbePage
        item("quand-t") { RgSection("Quand Halyn fait le point") }
        item("quand") {
            RgGroup {
                // Row tap and switch write the same field; the row negates the current value while
                // the switch passes the value it was given.
                RgRow("Au réveil", subtitle = "Après chaque nuit", chevron = false, onClick = { save(c.copy(sleepEnabled = !c.sleepEnabled)) }) {
                    OrbeSwitch(c.sleepEnabled, { save(c.copy(sleepEnabled = it)) })
                }
                RgDivider(16.dp)
                RgRow("Après une séance", subtitle = "Séances d'au moins ${c.workoutMinMinutes} min", chevron = false, onClick = { save(c.copy(workoutEnabled = !c.workoutEnabled)) }) {
                    OrbeSwitch(c.workoutEnabled, { save(c.copy(workoutEnabled = it)) })
                }
                RgDivider(16.dp)
                RgRow("Bilan de la semaine", subtitle = "${dayName(c.weeklyDay)} à ${hhmm(c.weeklyMinute)}", chevron = false, onClick = { save(c.copy(weeklyEnabled = !c.weeklyEnabled)) }) {
                    OrbeSwitch(c.weeklyEnabled, { save(c.copy(weeklyEnabled = it)) })
                }
                RgDivider(16.dp)
                RgRow("Bilan du mois", subtitle = "Le ${c.monthlyDay} à ${hhmm(c.monthlyMinute)}", chevron = false, onClick = { save(c.copy(monthlyEnabled = !c.monthlyEnabled)) }) {
                    OrbeSwitch(c.monthlyEnabled, { save(c.copy(monthlyEnabled = it)) })
                }
            }
        }
        // The section header shows how many slots exist; the slots themselves are read-only here,
        // with no click handler.
        item("slots-t") { RgSection("Créneaux", count = c.slots.size.toString()) }
        item("slots") {
            RgGroup {
                c.slots.forEachIndexed { i, slot ->
                    if (i > 0) RgDivider(16.dp)
                    // Days are sorted before joining, so the subtitle order does not depend on
                    // stored order, e.g. days {5, 1} read "lun, ven".
                    RgRow(hhmm(slot.minute), subtitle = slot.days.sorted().joinToString { dayName(it) }, chevron = false)
                }
            }
        }
        item("stale-t") { RgSection("Quand un point n'est plus à jour") }
        item("stale") {
            // Same ordinal/entries mapping as the display segments: index i always maps to
            // StaleMode.entries[i].
            OrbeSegmented(StaleMode.entries.map { it.label }, c.staleMode.ordinal, { i ->
                save(c.copy(staleMode = StaleMode.entries[i]))
            })
        }
        item("suivis-t") { RgSection("Suivis", count = c.followUps.size.toString()) }
        item("suivis") {
            RgGroup {
                // Each follow-up is followed by a divider, so the "Nouveau suivi" row always comes
                // last and is separated from the list.
                c.followUps.forEach { f ->
                    RgRow(f.name, subtitle = "${hhmm(f.minute)} · ${f.days.sorted().joinToString { dayName(it) }}", onClick = { onOpenFollowUp(f.id) })
                    RgDivider()
                }
                RgRow("Nouveau suivi", icon = Lucide.plus, onClick = onCreateFollowUp)
            }
        }
        item("ia") {
            RgGroup { RgRow("Modèles et clé d'Halyn", icon = Lucide.sparkles, onClick = onOpenIntelligence) }
        }
    }
}

/**
 * Turns minutes since midnight into zero-padded hours and minutes, e.g. 450 gives 450 / 60 = 7 and
 * 450 % 60 = 30, so "07:30"; there is no wrap at 24 hours.
 */
private fun hhmm(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)

/**
 * Days are numbered 1 for Monday up to 7 for Sunday, e.g. 7 gives index 6 and "dim"; any value
 * outside 1..7 shows "?".
 */
private fun dayName(d: Int) = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim").getOrElse(d - 1) { "?" }

/** Montre : la montre choisie et les pages qui la concernent. */
@Composable
fun WatchSettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onAppleWatch: () -> Unit,
    onSources: () -> Unit,
    onDiagnostic: () -> Unit,
    onWakeAlarm: () -> Unit,
) {
    val settings = rememberSettings(container)
    OrbePage(title = "Montre", onBack = onBack) {
        item("montre") {
            RgGroup {
                // The current value may be null while settings load; PrimaryWatchRows then shows
                // that no watch has been chosen yet.
                PrimaryWatchRows(container, settings?.primaryWatch)
            }
        }
        item("pages") {
            RgGroup {
                RgRow("Apple Watch et compte", icon = Lucide.user, subtitle = "Relier une Apple Watch par l'iPhone", onClick = onAppleWatch)
                RgDivider()
                RgRow("Sources Health Connect", icon = Lucide.database, subtitle = "Ce que chaque app envoie", onClick = onSources)
                RgDivider()
                RgRow("Délais de la montre", icon = Lucide.activity, subtitle = "Mesurer le temps d'arrivée des données", onClick = onDiagnostic)
                RgDivider()
                RgRow("Réveil au poignet", icon = Lucide.alarmClock, subtitle = "Vibrer la montre ou sonner le téléphone", onClick = onWakeAlarm)
            }
        }
    }
}

/** Exporter (choix du fichier puis écriture JSON) et demander l'effacement. */
@Composable
internal fun rememberDataActions(container: AppContainer, askDelete: () -> Unit = {}): DataActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The system file picker suggests a JSON document; a null uri means the user cancelled, and
    // then nothing is written.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) scope.launch { exportDataAction(context, container, uri) }
    }
    // The export launches with "halyn-export.json" as the suggested file name; askDelete is passed
    // through unchanged and does nothing by default.
    return DataActions({ export.launch("halyn-export.json") }, askDelete)
}

/** Mes données : exporter, effacer ce téléphone, mode démo. */
@Composable
fun DataSettingsOrbe(container: AppContainer, onBack: () -> Unit) {
    val settings = rememberSettings(container)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val demoToggle = rememberDemoToggle(container)
    // The erase confirmation is held only in this composition and is not saved.
    var askClear by remember { mutableStateOf(false) }
    // Asking to delete only opens the dialog below; the erase itself only runs from its confirm
    // button.
    val data = rememberDataActions(container) { askClear = true }
    OrbePage(title = "Mes données", onBack = onBack) {
        item("donnees") {
            RgGroup {
                RgRow(
                    "Exporter mes données", icon = Lucide.download,
                    subtitle = "Fichier JSON : mesures, points, journal, séances",
                    onClick = data.export,
                )
                RgDivider()
                RgRow(
                    "Effacer les données locales", icon = Lucide.trash2, tint = O.alert,
                    subtitle = "Les mesures sont relues depuis Health Connect",
                    onClick = data.askDelete,
                )
            }
        }
        item("mesures") { MeasureSwitches(container) }
        item("demo") {
            RgGroup {
                RgRow("Mode démo", subtitle = "Données d'exemple, tes données restent intactes", chevron = false) {
                    // Comparing with true keeps the switch off while settings are still null.
                    OrbeSwitch(settings?.demoMode == true, { demoToggle(it) })
                }
            }
        }
    }
    // The dialog is drawn after the page, outside its item list, so it sits on top of the whole
    // page.
    if (askClear) {
        OrbeDialog(
            onDismiss = { askClear = false },
            title = "Effacer les données locales ?",
            body = "Scores, journal, séances et conversations de ce téléphone sont supprimés.",
            confirm = "Effacer",
            onConfirm = { askClear = false; scope.launch { clearLocalDataAction(container, context) } },
            destructive = true,
        )
    }
}

/** À propos : version et politique de confidentialité. */
@Composable
fun OrbeAboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val version = remember(context) {
        // A missing package entry or a null versionName both fall back to a dash, so the row never
        // shows "null".
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "—"
    }
    OrbePage(title = "À propos", onBack = onBack) {
        item("app") {
            RgGroup {
                RgRow("Halyn", icon = Lucide.info, subtitle = "Version $version", chevron = false)
                RgDivider()
                RgRow(
                    "Politique de confidentialité", icon = Lucide.shieldCheck, subtitle = "coach.example",
                    onClick = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://coach.example/confidentialite.html"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                )
            }
        }
        item("note") {
            Text(
                "Tes données de santé restent sur ce téléphone.",
                style = OType.caption, modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}
