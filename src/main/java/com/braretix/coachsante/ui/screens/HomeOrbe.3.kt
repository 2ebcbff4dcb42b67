package com.braretix.coachsante.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.GlassPill
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeTabHeader
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.localShare
import com.braretix.coachsante.ui.share.shareRoute
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// Colonne du jour : en-tête (salutation, date, actions), pastille de statut et sa feuille.
@Composable
fun OrbeHomeContent(
    container: AppContainer, date: LocalDate, today: LocalDate,
    epochDay: MutableLongState, calendarOpen: MutableState<Boolean>,
    healthState: State<HealthState>, nowState: State<Long>, settingsState: State<AppSettings?>,
    nav: HomeNav, sync: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Le jour affiché (ou l'heure courante) selon le contexte
        val kicker = (if (date == today) "${kickerFmt.format(date)} · " + F.time(nowState.value) else Fmt2.dayKicker(date, today))
            .replaceFirstChar { it.uppercase() }
        // Falls back to the plain greeting when settings are not loaded yet or no first name is
        // set.
        val displayName = settingsState.value?.profile?.firstName?.let { "Bonjour ${it}" } ?: "Bonjour"
        OrbeTabHeader(
            kicker = kicker, displayName = displayName,
            onKickerClick = { calendarOpen.value = true }, modifier = Modifier.tourTarget("home.title"),
        ) {
            // Shown only when another day is displayed. It writes today's epoch day back into the
            // shared state that drives the date.
            if (date != today) GlassButton(Lucide.rotateCcw, "Revenir à aujourd'hui", {
                epochDay.longValue = today.toEpochDay()
            }, size = 38.dp)
            val share = localShare.current
            GlassButton(Lucide.share2, "Partager ma journée", { share(shareRoute(ShareKind.HOME, date)) }, size = 38.dp)
            OrbeWeatherPill(container, date)
            Box(
                Modifier.tourTarget("home.profile").size(38.dp).clip(CircleShape)
                    .background(O.glass).border(
                        1.dp,
                        O.borderStrong,
                        CircleShape,
                    ).coachClickable(onClick = nav.settings),
                contentAlignment = Alignment.Center,
            ) {
                // (la photo de profil ; à défaut, l'initiale)
                val photoPath = settingsState.value?.profile?.photoPath
                // Keyed on photoPath, so the file is decoded again only when the path changes. A
                // null or blank path yields null, as does a file BitmapFactory cannot decode, and
                // either way the initial is shown instead.
                val photo by produceState<Bitmap?>(null, photoPath) {
                    value = photoPath?.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it) }
                }
                // Copied into a local val because a delegated property cannot be smart-cast to
                // non-null for the Image call.
                val bitmap = photo
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), "Photo de profil", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                } else Text(
                    (settingsState.value?.profile?.firstName?.firstOrNull() ?: 'T').uppercase(), style = OType.numberSmall,
                )
            }
        }
        // Ligne statut + dernière donnée reçue
        val statusOpen = remember { mutableStateOf(false) }
        // A null blocker means no status is set. The pill then shows "Actif" with the normal dot,
        // while any blocker shows its kind label with the warning dot.
        val blocker = healthState.value.statusNow()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.tourTarget("home.status")) {
                GlassPill(onClick = { statusOpen.value = true }, height = 26.dp, contentDescription = "Statut") {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (blocker == null) O.normal else O.warn))
                    Text(blocker?.kind?.label ?: "Actif", style = OType.micro.copy(color = O.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                    Icon(Lucide.chevronDown, null, Modifier.size(12.dp), O.text2)
                }
            }
            // The last-data line and its refresh action appear only for today, because past days
            // have no live data to refresh.
            if (date == today) LastDataLine(healthState.value, nowState.value, onRefresh = { sync() })
        }
        // The save is launched on container.scope, so the sheet callback returns at once without
        // waiting for saveStatus.
        if (statusOpen.value) StatusSheet(blocker, { kind, area, until ->
            container.scope.launch { saveStatus(container, kind, until, area) } },
            onDismiss = { statusOpen.value = false },
        )
    }
}

/**
 * French names, capitalised later by replaceFirstChar. For example, a Monday 3 March formats as
 * "lundi 3 mars" and is shown as "Lundi 3 mars".
 */
val kickerFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
