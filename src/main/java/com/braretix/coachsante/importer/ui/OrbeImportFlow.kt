package com.braretix.coachsante.importer.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate

/**
 * Import d'un export Apple Santé vers Health Connect : fichier, types et sources, analyse
 * (comptage à blanc), permissions, import en tâche de fond, rapport.
 */
@Composable
fun OrbeImportFlow(onExit: () -> Unit) {
    val vm: AppViewModel = viewModel()
    val s by vm.state.collectAsStateWithLifecycle()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> uri?.let(vm::onFilePicked) }
    val perms = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { vm.onPermissionsResult(it) }
    val saveLog = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri -> uri?.let(vm::exportLog) }
    BackHandler { if (!vm.back()) onExit() }

    OrbePage(title = "Import Apple Santé", onBack = { if (!vm.back()) onExit() }) {
        s.message?.let { m -> item { Text(m, style = OType.small.copy(color = O.warn)) } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (s.screen) {
                    Screen.HOME -> {
                        Text("Choisis l'export d'Apple Santé (export.zip ou export.xml).", style = OType.body)
                        s.file?.let { Text("${it.name} · ${Fmt.bytes(it.size)}", style = OType.small.copy(color = O.text2)) }
                        OrbeGhostButton("Choisir le fichier", { pick.launch(arrayOf("application/zip", "text/xml", "application/xml", "*/*")) }, Modifier.fillMaxWidth())
                        if (s.file != null) OrbeButton("Continuer", { vm.goTo(Screen.SETTINGS) }, Modifier.fillMaxWidth())
                        if (s.resumeAvailable) OrbeButton("Reprendre l'import", vm::startImport, Modifier.fillMaxWidth(), primary = false)
                    }
                    Screen.SETTINGS -> {
                        OrbePlate {
                            DataType.entries.filter { it !in s.unavailable }.forEach { t ->
                                OrbeChip(t.label, selected = t in s.types, onClick = { vm.toggleType(t, t !in s.types) })
                            }
                        }
                        if (s.knownSources.isNotEmpty()) OrbePlate {
                            s.knownSources.forEach { src ->
                                val on = s.sources?.contains(src.name) ?: true
                                OrbeChip("${src.name} (${kindLabel(src.kind)})", selected = on, onClick = { vm.toggleSource(src.name, !on) })
                            }
                        }
                        OrbeButton("Analyser", vm::runAnalysis, Modifier.fillMaxWidth(), enabled = s.types.isNotEmpty())
                    }
                    Screen.ANALYSIS -> {
                        val a = s.analysis
                        if (a.running) {
                            LinearProgressIndicator(progress = { a.progress }, modifier = Modifier.fillMaxWidth())
                            Text("${Fmt.n(a.itemsRead)} éléments lus${a.currentType?.let { " · ${it.label}" } ?: ""}", style = OType.small)
                        }
                        a.error?.let { Text(it, style = OType.small.copy(color = O.alert)) }
                        if (s.analysisUpToDate) {
                            s.types.forEach { t -> Text("${t.label} : ${Fmt.n(s.plannedFor(t))}", style = OType.small) }
                            Text("Total : ${Fmt.n(s.plannedTotal)} enregistrements", style = OType.bodyStrong)
                            OrbeButton("Importer", { if (s.missingPermissions.isEmpty()) vm.startImport() else vm.goTo(Screen.PERMISSIONS) }, Modifier.fillMaxWidth())
                        }
                    }
                    Screen.PERMISSIONS -> {
                        Text("Health Connect doit autoriser l'écriture de ${s.missingPermissions.size} type(s).", style = OType.body)
                        OrbeButton("Autoriser", { perms.launch(s.requiredPermissions) }, Modifier.fillMaxWidth())
                        if (s.missingPermissions.isEmpty()) OrbeButton("Importer", vm::startImport, Modifier.fillMaxWidth())
                    }
                    Screen.IMPORT -> {
                        val u = s.importUi
                        u.progress?.let { p -> LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth()) }
                            ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("${u.typeLabel} · ${Fmt.n(u.written)} écrits · ${Fmt.n(u.skipped)} ignorés · ${Fmt.n(u.errors)} erreurs", style = OType.small)
                        OrbeGhostButton("Annuler l'import", vm::cancelImport, Modifier.fillMaxWidth())
                    }
                    Screen.SUMMARY -> {
                        Text(s.report?.toText() ?: "Aucun rapport.", style = OType.small)
                        OrbeGhostButton("Exporter le journal", { saveLog.launch("import_log.txt") }, Modifier.fillMaxWidth())
                        OrbeButton("Terminer", onExit, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
