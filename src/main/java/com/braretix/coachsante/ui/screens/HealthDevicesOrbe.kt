/*
 * Builds the Health Connect devices screen, which shows each kind of device with its permission
 * state and its newest stored measures, plus a compact list and status line for other screens. In
 * HealthDevicesOrbe, one counter drives both rememberReadableTypes and a LaunchedEffect that
 * re-imports measures into the key-value store. The observed store flow supplies the snapshot. The
 * permission launcher's result increments that counter, so every request is followed by a reread
 * of the granted types and a new import. In demo mode nothing is read from Health Connect, and the
 * readable set stays empty.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.healthconnect.DeviceSnapshot
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthDevice
import com.braretix.coachsante.data.healthconnect.HealthDevices
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import java.time.ZoneId

/** Le bon pictogramme selon le type d'objet. */
fun deviceIcon(d: HealthDevice): ImageVector = when (d) {
    // The when has no else branch, so a new HealthDevice entry will not compile until it gets an
    // icon here.
    HealthDevice.GLUCOMETER -> Lucide.droplet
    HealthDevice.BP_MONITOR -> Lucide.heartPulse
    HealthDevice.SCALE -> Lucide.scale
    HealthDevice.THERMOMETER -> Lucide.thermometer
    HealthDevice.OXIMETER -> Lucide.wind
}

/** Ligne d'état pour un objet : sa dernière mesure formatée, ou son état (autorisé / à associer). */
fun deviceStatus(
    d: HealthDevice,
    snap: DeviceSnapshot,
    readable: Set<HcType>,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Picks the measure with the latest time. When several share that time, maxByOrNull keeps the
    // first one it meets.
    val last = snap.of(d).maxByOrNull { it.time }
    if (last != null) return HealthDevices.line(last, zone)
    // With no measure stored, one readable type is enough: a device with two types and only one
    // granted still shows as authorized.
    return if (d.types.any { it in readable }) "Autorisé · pas encore de mesure" else "À associer"
}

/** L'objet-colonne « Associer un appareil » + la liste des objets. */
@Composable
fun HealthDevicesPlate(snap: DeviceSnapshot, readable: Set<HcType>, onOpen: () -> Unit) {
    RecordPlate {
        // The header row and every device row call the same onOpen. Device rows pass null where
        // the header passes a trailing plus icon.
        RecordItem(Lucide.watch, true, "Associer un appareil",
            "Glucomètre, tensiomètre, balance, thermomètre, oxymètre : par Health Connect.",
            Lucide.plus, onOpen)
        // Entry order sets the list order, and a divider comes before each device row.
        HealthDevice.entries.forEach { d ->
            OsDivider(64.dp, 16.dp)
            RecordItem(deviceIcon(d), false, "${d.label} · ${d.measure.lowercase()}",
                deviceStatus(d, snap, readable), null, onOpen)
        }
    }
}

/** Types Health Connect lisibles (autorisés). Rien en mode Démo. */
@Composable
fun rememberReadableTypes(container: AppContainer, tick: Int): Set<HcType> {
    // Shown until the first read finishes, and also the result after any failed read.
    val readFailed = emptySet<HcType>()
    // Remembered per container so the same producer lambda is reused across recompositions.
    val producer: suspend ProduceStateScope<Set<HcType>>.() -> Unit = remember(container) {
        {
            // Any exception from readableTypes yields an empty set, so every device shows as not
            // yet authorized instead of the screen failing.
            value = if (container.demo) emptySet()
            else runCatching { container.healthConnect.readableTypes() }.getOrDefault(emptySet())
        }
    }
    // Tick is the only restart key. The previously produced set stays in place until the rerun
    // assigns a new one.
    val readable by produceState(readFailed, tick, producer)
    return readable
}

/**
 * Lays out the permission block and one section per device. Each section shows its permission
 * state, then an association hint or up to six recent measures with their source app.
 */
@Composable
fun HealthDevicesOrbe(container: AppContainer, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts at 0 so the readable-type read and the refresh both run once on opening. The
    // permission callback is the only thing that increments it.
    var recompose by remember { mutableIntStateOf(0) }
    val readable = rememberReadableTypes(container, recompose)
    val space = container.space
    // Keyed on space, although the flow is built from container.db.kv(). A new space value
    // rebuilds the observation.
    val flow = remember(space) { HealthDevices.observe(container.db.kv()) }
    // An empty DeviceSnapshot is shown until the store flow first emits.
    val snap by flow.collectAsStateWithLifecycle(initialValue = DeviceSnapshot())

    // Relecture Health Connect à l'ouverture et après chaque demande d'autorisation.
    LaunchedEffect(recompose) {
        if (!container.demo) {
            // Refresh errors are dropped, and the screen keeps showing whatever snapshot the store
            // already holds.
            runCatching { HealthDevices.refresh(container.healthConnect, container.db.kv()) }
        }
    }

    // Demande d'autorisations Health Connect (contrat AndroidX Health Connect).
    val req = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        // Runs whether the user granted or refused. The result is ignored, and only the reread
        // that the counter change triggers matters.
        recompose++
    }

    // Ne demander que ce que Health Connect propose réellement sur ce téléphone.
    val supported = remember { runCatching { container.healthConnect.supportedTypes().toSet() }.getOrDefault(emptySet()) }
    // A type goes into the set only if the phone supports it and it is not yet readable. toSet
    // removes permissions shared by several devices.
    val missing = HealthDevice.entries.flatMap { it.types }
        .filter { it in supported && it !in readable }.map { it.readPermission }.toSet()
    // Re-evaluated on every recomposition. A failed check counts as unavailable.
    val available = if (!container.demo) runCatching { container.healthConnect.isAvailable() }.getOrDefault(false) else false

    OrbePage(atmosphere = Atmosphere.AUBE, glowSize = 280.dp, glowTop = 10.dp,
        header = { OsHeader("Appareils de santé", onBack, "Par Health Connect") }) {
        item(key = "intro") { HealthDevicesIntro() }

        // Pilotage des autorisations Health Connect.
        item(key = "autoriser") {
            // Branch order matters: demo mode wins, then availability is checked, so the button
            // appears only when Health Connect is present and some supported type still lacks
            // permission.
            when {
                container.demo ->
                    Text("Mode Démo : aucun appareil réel n'est lu.", Modifier.padding(6.dp),
                        style = OType.small.copy(color = O.text2))
                !available ->
                    Text("Health Connect n'est pas disponible sur ce téléphone : installe-le ou mets-le à jour pour associer tes appareils.",
                        Modifier.padding(6.dp), style = OType.small.copy(color = O.text2))
                missing.isNotEmpty() ->
                    OsAubeButton(
                        "Autoriser dans Health Connect",
                        { runCatching { req.launch(missing) } },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        icon = Lucide.shieldCheck,
                    )
                else ->
                    Text("Tout est autorisé : les nouvelles mesures arrivent toutes seules (relues toutes les 15 min).",
                        Modifier.padding(6.dp), style = OType.small.copy(color = O.text2))
            }
        }

        // Un bloc par type d'objet.
        HealthDevice.entries.forEach { d ->
            item(key = "s-" + d.name) { OsSection(d.label) }
            // Keyed by the enum name, while the section header uses an "s-" prefix, so the two
            // keys never collide.
            item(key = d.name) {
                // Newest first, so take(6) below keeps the six most recent measures.
                val rows = snap.of(d).sortedByDescending { it.time }
                // Same rule as deviceStatus: a single readable type marks the whole device as
                // authorized.
                val ok = d.types.any { it in readable }
                RecordPlate {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(40.dp).clip(CircleShape).background(O.accent(0x24F2A3A0)),
                            contentAlignment = Alignment.Center) {
                            Icon(deviceIcon(d), null, Modifier.size(18.dp), tint = O.accent(0xFFF7B4AE))
                        }
                        Column(Modifier.weight(1f)) {
                            Text(d.measure, style = OType.bodyStrong)
                            Text(if (ok) "Autorisé dans Health Connect" else "Pas encore autorisé",
                                style = OType.small.copy(color = if (ok) O.normal else O.text3))
                        }
                    }
                    // The hint depends only on having no stored measure, not on whether permission
                    // has been granted.
                    if (rows.isEmpty()) {
                        Text(
                            "Pour l'associer : connecte l'appareil (${d.examples}) à son application, " +
                                "active-y le partage vers Health Connect, puis autorise Sanory ci-dessus.",
                            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                            style = OType.small.copy(color = O.text2),
                        )
                    }
                    // A divider comes before each row, including the first, which separates the
                    // rows from the icon row.
                    rows.take(6).forEach { m ->
                        OsDivider(16.dp, 16.dp)
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp)) {
                            Text(HealthDevices.line(m, ZoneId.systemDefault()), style = OType.body.copy(fontSize = 15.sp))
                            // The measure's origin is a package name, shown through appLabel.
                            Text(appLabel(ctx, m.origin), style = OType.small.copy(color = O.text3))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Looks up the installed application's label for the package. Any failure, such as an unknown
 * package, falls back to the raw package name.
 */
fun appLabel(ctx: Context, pkg: String): String = runCatching {
    val pm = ctx.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
}.getOrDefault(pkg)
