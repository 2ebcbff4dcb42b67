/*
 * Builds the calendar settings screen as a lazy page of items, and writes the user's changes back
 * through the calendar store held by the app container. Permission state, the share toggle, the
 * wake lead, the list of calendars, the calendar to write into and upcoming events are all held in
 * local Compose state. A single LaunchedEffect fills that state and reruns whenever the permission
 * flag or a refresh counter changes. Resuming the screen and returning from the permission request
 * both bump that counter. Each control updates its local state at once, then saves in a coroutine;
 * changing the wake lead also reschedules alarms. Without permission, only the status card is
 * built.
 */
package com.braretix.coachsante.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.calendar.CalendarAccess
import com.braretix.coachsante.calendar.CalendarEvent
import com.braretix.coachsante.calendar.CalendarInfo
import com.braretix.coachsante.calendar.CalendarText
import com.braretix.coachsante.calendar.CalendarWake
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Réglages de l'agenda : accès à l'agenda du téléphone, partage avec Halyn,
 * réveil piloté par l'agenda, agenda où écrire et aperçu des prochains rendez-vous.
 */
@Composable
fun CalendarSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val space = container.space
    val cal = space.calendar
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // On relit la permission à chaque retour sur l'écran : elle peut être
    // retirée à la main dans les réglages Android.
    val refresh = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // This is read synchronously, so the very first frame already shows the right card and the
    // right button.
    var granted by remember { mutableStateOf(cal.granted()) }
    // This is set only once the permission dialog has returned. It lives in remember, so it resets
    // when the screen leaves composition, and the next tap then goes through the system dialog
    // again.
    var asked by remember { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = cal.granted(); refresh.intValue++ }

    // These are placeholder values shown until the effect below has loaded the stored ones. The
    // write target stays null when no calendar is picked.
    var share by remember { mutableStateOf(true) }
    var calendars by remember { mutableStateOf<List<CalendarInfo>>(emptyList()) }
    var writeId by remember { mutableStateOf<Long?>(null) }
    var upcoming by remember { mutableStateOf<List<CalendarEvent>>(emptyList()) }
    // Le réveil piloté par l'agenda : l'avance choisie et ce que le programmeur
    // de réveils a calculé.
    var lead by remember { mutableIntStateOf(60) }
    // remember(space) keeps one flow per container, so recompositions do not restart collection.
    // The value is null until the flow emits, and stays null while the flow emits nothing.
    val calWake by remember(space) { space.alarms.observeCalendarWake() }.collectAsStateWithLifecycle(null)
    val zone = ZoneId.systemDefault()

    // A change to either key cancels the running pass and starts a new one. Share and lead are
    // loaded even without permission. Everything after the early return needs calendar access.
    LaunchedEffect(granted, refresh.intValue) {
        share = cal.shareWithOrbe()
        lead = cal.wakeLead()
        if (!granted) return@LaunchedEffect
        // On reprogramme à chaque retour : l'alarme dépend du premier
        // rendez-vous, qui a pu changer.
        AlarmScheduler.reschedule(context)

        calendars = cal.calendars()
        // The current write target is chosen from the freshly loaded list. It becomes null when no
        // calendar is returned for it.
        writeId = cal.writeCalendar(calendars)?.id

        // The window runs from midnight today to midnight two days later, in the device zone, so
        // it covers today and tomorrow. For example, if today is day D, events are queried from D
        // 00:00 up to D+2 00:00. atStartOfDay also handles days whose midnight is skipped by a
        // clock change. At most six events are kept.
        val today = LocalDate.now(zone)
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        upcoming = cal.events(from, to).take(6)
    }

    // The result map is ignored, and permission is read back from the store instead. Setting asked
    // turns a second refusal into a button that opens app settings. Bumping the counter reruns the
    // loader, even if granted is unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        asked = true
        granted = cal.granted()
        refresh.intValue++
    }

    OrbePage(
        atmosphere = Atmosphere.JOUR,
        orbSize = 300.dp,
        itemSpacing = 10.dp,
        header = { OrbeDetailHeader("Google Agenda", onBack = onBack, backIcon = Lucide.chevronLeft) },
    ) {
        // ── Ce que ça fait, en clair ──
        item(key = "etat") {
            RgFeatured(
                O.above,
                accent = O.accent(0xFF8FB4FF),
                corner = 30.dp,
                top = O.surface(0xD61E1E34),
                bottom = O.surface(0xF014141E),
                accentAlpha = 0.18f,
                borderAlpha = 0.18f,
                padding = 18.dp,
            ) {
                Text(
                    if (granted) "AGENDA CONNECTÉ" else "AGENDA NON CONNECTÉ",
                    style = Rg.kicker.copy(color = if (granted) O.normal else O.accent(0xFF9FC8FF)),
                )
                Text(
                    if (granted) "Halyn lit et écrit ton agenda"
                    else "Relie ton agenda à Halyn",
                    modifier = Modifier.padding(top = 4.dp),
                    style = Rg.sora17.copy(fontSize = 22.sp),
                )
                Text(
                    if (granted)
                        "Halyn voit tes rendez-vous du jour et du lendemain, et peut ajouter, déplacer ou supprimer un événement après ton « Oui »."
                    else
                        "Halyn passe par l'agenda du téléphone, déjà synchronisé avec ton compte Google : aucune connexion à faire, rien ne quitte le téléphone sans toi.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = OType.body.copy(color = O.textSoft),
                )
                // Inside this branch granted is false, so blocked simply equals asked.
                if (!granted) {
                    // Déjà demandé et toujours refusé : seuls les réglages Android peuvent l'accorder.
                    val blocked = asked && !granted
                    // When blocked, the button opens this app's system detail page, built from a
                    // package URI. Otherwise it launches the permission request for
                    // CalendarAccess.PERMISSIONS.
                    OrbeButton(
                        if (blocked) "Ouvrir les réglages d'Halyn" else "Autoriser l'accès à l'agenda",
                        onClick = {
                            if (blocked) context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                ),
                            )
                            else launcher.launch(CalendarAccess.PERMISSIONS)
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        leadingIcon = Lucide.calendar,
                        height = 48.dp,
                    )
                }
            }
        }

        // Returning here stops any further items from being added. Without permission the page
        // ends after the status card.
        if (!granted) return@OrbePage

        // ── Part d'Halyn ──
        item(key = "partage-t") { RgSection("PART D'HALYN") }
        item(key = "partage") {
            RgGroup {
                // The switch updates local state first, so it moves before the save in the
                // coroutine has finished.
                RgRow(
                    title = "Partager l'agenda avec Halyn",
                    leadingIcon = Lucide.calendarClock,
                    subtitle = "Rendez-vous du jour et du lendemain dans ses réponses et ses points",
                    trailing = {
                        OrbeSwitch(
                            checked = share,
                            onCheckedChange = {
                                share = it
                                scope.launch { cal.setShareWithOrbe(it) }
                            },
                        )
                    },
                )
            }
        }

        // ── Le réveil qui suit l'agenda ──
        item(key = "reveil-t") { RgSection("RÉVEIL") }
        item(key = "reveil") {
            RgGroup {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(
                        "Si ton premier rendez-vous du matin t'oblige à te lever plus tôt que d'habitude, Halyn avance ton réveil et ton heure de coucher de la veille.",
                        style = OType.small.copy(color = O.textSoft),
                    )
                    FlowRow(
                        Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One chip is built per entry of CalendarWake.LEADS. The chip whose value
                        // equals lead is shown as selected.
                        for (m in CalendarWake.LEADS) {
                            RgChip(
                                CalendarWake.leadLabel(m),
                                selected = lead == m,
                                onClick = {
                                    lead = m
                                    scope.launch {
                                        // Both calls run in sequence in one coroutine, so the
                                        // reschedule starts only after the new lead has been
                                        // saved.
                                        cal.setWakeLead(m)
                                        AlarmScheduler.reschedule(context)
                                    }
                                },
                            )
                        }
                    }
                    // État en clair : ce que le réveil a fait, ou pourquoi il n'a rien fait.
                    val state = calWake?.second
                        ?: if (lead > 0) "Aucun rendez-vous ne t'oblige à te lever plus tôt demain."
                           else "Le réveil ne tient pas compte de l'agenda."
                    // When the scheduler has reported nothing (calWake is null), the message falls
                    // back on the lead. A lead of 0 says the calendar is ignored; any other lead
                    // says nothing moved the alarm earlier. Only a reported state gets the accent
                    // colour.
                    Text(
                        state,
                        modifier = Modifier.padding(top = 12.dp),
                        style = OType.small.copy(
                            color = if (calWake != null) O.accent(0xFF9FC8FF)
                                    else O.text3,
                        ),
                    )
                }
            }
        }

        // ── Où Halyn écrit, si tu lui dis d'ajouter une séance ──
        item(key = "ecrit-t") { RgSection("AJOUTER UN ÉVÉNEMENT DANS") }
        item(key = "ecrit") {
            RgGroup {
                // Only calendars that are both writable and visible are offered. An empty result
                // shows a single notice instead of rows.
                val writable = calendars.filter { it.writable && it.visible }
                if (writable.isEmpty()) {
                    Text(
                        "Aucun agenda modifiable sur ce téléphone.",
                        modifier = Modifier.padding(16.dp),
                        style = OType.caption,
                    )
                }
                // A divider goes before every row except the first.
                writable.forEachIndexed { i, c ->
                    if (i > 0) RgDivider()
                    // The account line is dropped when it repeats the calendar name, because
                    // takeIf returns null. The colour dot ORs in a full alpha byte, so a colour
                    // stored without alpha, such as 0x336699, is drawn as 0xFF336699 rather than
                    // invisible. A tap updates the checkmark at once and saves in the background.
                    RgRow(
                        title = c.name,
                        subtitle = c.account.takeIf { it != c.name },
                        chevron = false,
                        onClick = {
                            writeId = c.id
                            // On l'enregistre tout de suite.
                            scope.launch { cal.setWriteCalendar(c.id) }
                        },
                        leading = {
                            // La pastille de couleur de l'agenda.
                            Box(
                                Modifier.size(14.dp).clip(CircleShape)
                                    .background(Color(c.color or 0xFF000000.toInt())),
                            )
                        },
                        trailing = {
                            if (writeId == c.id) {
                                // Only the row whose id equals writeId gets the check, so at most
                                // one row is marked.
                                Icon(Lucide.check, null, Modifier.size(20.dp), tint = O.normal)
                            }
                        },
                    )
                }
            }
        }

        // ── Ce qui arrive ──
        item(key = "prochains-t") { RgSection("CE QU'HALYN VOIT") }
        item(key = "prochains") {
            RgGroup {
                if (upcoming.isEmpty()) {
                    Text("Rien de prévu.", modifier = Modifier.padding(16.dp), style = OType.caption)
                }
                // Rows come straight from the loader, capped at six and spanning today and
                // tomorrow.
                upcoming.forEachIndexed { i, e ->
                    if (i > 0) RgDivider(inset = 16.dp)
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        // A blank title is replaced so the row never renders empty.
                        Text(e.title.ifBlank { "(sans titre)" }, style = OType.body.copy(color = O.text))
                        // The time text is formatted in the same zone used to build the query
                        // window, and the calendar name is appended.
                        Text(
                            CalendarText.span(e.start, e.end, e.allDay, zone) +
                                " · " + e.calendar,
                            style = OType.small.copy(color = O.text3),
                        )
                    }
                }
            }
        }

        // This note is reached only with permission, because of the early return above.
        item(key = "note") {
            Text(
                "Halyn ne se connecte à rien. Il lit ce que Google Agenda a déjà copié sur ce téléphone, et tout reste lui aussi dans ce téléphone : ni ton agenda ni tes rendez-vous ne sont partagés avec quiconque, y compris Halyn.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = OType.caption,
            )
        }
    }
}
