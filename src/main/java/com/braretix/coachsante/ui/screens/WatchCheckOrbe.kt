package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import java.time.LocalDate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.healthconnect.HcScan
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.scoring.Availability
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.hcType
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

// Les deux appels lancés depuis l'orbe : confirmer l'écart de données
// relevé dans l'état de santé du jour, ou remettre la vérification à zéro.
internal suspend fun confirmWatchCheck(c: AppContainer, today: LocalDate) {
    val kv = c.db.kv()
    // The gap is taken from the health state as it stands at this call.
    val gap = MissingData.of(c.health.state.value, today)
    WatchCheck.confirm(kv, gap)
}

internal suspend fun resetWatchCheck(c: AppContainer) {
    WatchCheck.reset(c.db.kv())
}

/** Format de la date de dernière confirmation, lu par la ligne de verdict. */
private val confirmFmt = java.time.format.DateTimeFormatter.ofPattern("d MMMM", java.util.Locale.FRENCH)

/**
 * « Ce que ta montre envoie » : écran d'état des mesures. Le diagnostic « reçoit / autorisé »
 * répond à « mes capteurs fonctionnent-ils ? ». Une fois l'état compris, « C'est bien tout ce que
 * ta montre envoie ? » le verrouille : l'accueil arrête de proposer le réglage et n'affiche plus
 * que ce qui arrive.
 *
 * En mode Exemples, aucune montre n'est lue : l'écran le dit et n'offre pas de confirmation.
 */
@Composable
fun WatchCheckOrbe(container: AppContainer, onBack: () -> Unit, onDone: () -> Unit) {
  val ctx = LocalContext.current
  // État d'acquisition réactif.
  val state by container.health.state.collectAsStateWithLifecycle()
  val scan by Measures.scan.collectAsStateWithLifecycle()
  val confirmed by WatchCheck.confirmed.collectAsStateWithLifecycle()

  // En mode Exemples, aucune montre n'est lue : ce serait relire la réalité de l'appareil
  // par-dessus les données fictives.
  var reading by remember { mutableStateOf(!container.demo) }
  var round by remember { mutableIntStateOf(0) }
  // Keyed on `round`, so each "Relire" tap restarts the whole read. In demo mode it returns at
  // once, and `reading` keeps its initial false.
  androidx.compose.runtime.LaunchedEffect(round) {
    if (container.demo) return@LaunchedEffect
    reading = true
    // Synchronise depuis la montre si le cloud la voit active, sinon relit l'acquisition locale.
    runCatching {
      val c = container.cloud
      // A cloud refresh when the cloud sees the watch active, otherwise the local acquisition is
      // reread.
      if (!c.appleActive()) container.health.refresh() else c.refreshFromWatch()
    }
    // Puis le scan complet de Health Connect.
    runCatching {
      val fresh = HcScan.run(ctx.applicationContext, container.healthConnect, container.db.kv())
      // A null scan keeps the previous result instead of clearing it.
      if (fresh != null) Measures.scan.value = fresh
    }
    reading = false
  }

  val today = LogicalDay.today()
  // Recalculées quand une lecture s'achève (updatedAt / scan.at), pas à chaque recomposition.
  val lines = remember(state.updatedAt, scan?.at) { watchLines(state, scan, today) }
  // Derived measures count as received here, both for the mood and for the headline total.
  val received = lines.count { it.status == Availability.RECEIVED || it.status == Availability.DERIVED }

  // Les types de donnée clés, puis ceux des mesures : autorisation réelle par type.
  val keyTypes = listOf(
      HcType.STEPS, HcType.HEART_RATE, HcType.SLEEP, HcType.EXERCISE) +
      Measure.entries.mapNotNull { it.hcType }.distinct()
  // null tant que le scan n'a pas répondu : on ne ment pas sur des droits inconnus.
  val allowed = scan?.let { s -> keyTypes.distinct().count { s.isGranted(it) } }

  OrbePage(
      atmosphere = Atmosphere.JOUR,
      haloHeight = 300.dp,
      itemSpacing = 10.dp,
      header = {
        OrbeDetailHeader(
            title = "Ce que ta montre envoie",
            onBack = onBack,
            subtitle = "Ces 30 derniers jours",
            backIcon = Lucide.ChevronLeft,
        )
      },
  ) {
    // Le verdict : ce que le diagnostic dit, en un cadre. Pas de badge de section — c'est le titre.
    item(key = "verdict") {
      RgFeatured(
          tint = O.sleep[1],
          ink = O.accent(0xFFB9A6FF),
          cornerOrnament = 0.16f,
      ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          OrbeBuddy(
              mood = when {
                reading -> BuddyMood.THINKING
                // Six or more received or derived types give the happy mood. While reading, the
                // thinking mood takes precedence.
                received >= 6 -> BuddyMood.HAPPY
                else -> BuddyMood.NEUTRAL
              },
              size = 44.dp,
          )
          Column(Modifier.weight(1f)) {
            Text(
                text = when {
                  container.demo -> "Mode exemples : aucune montre lue"
                  reading -> "Je relis ta montre…"
                  else -> "Ta montre envoie $received type" + (if (received > 1) "s" else "") +
                      " de mesure sur ${lines.size}"
                },
                style = Rg.sora17,
            )
            Text(
                text = when {
                  reading -> "Je synchronise, puis je vérifie chaque type dans Health Connect."
                  allowed == null -> "Health Connect n'a pas pu être vérifié."
                  else -> "Health Connect : $allowed type" + (if (allowed > 1) "s" else "") +
                      " autorisé" + (if (allowed > 1) "s" else "") + " sur ${keyTypes.distinct().size}. Je regarde ensuite si des données arrivent vraiment, et de quelle app."
                },
                modifier = Modifier.padding(top = 3.dp),
                style = OType.caption.copy(color = O.textSoft),
            )
          }
        }
      }
    }

    if (reading) {
      item(key = "lecture") {
        Text(
            "Je vérifie le journal d'un mois entier, origine par origine : ça prend une ou deux dizaines de secondes.",
            style = OType.caption.copy(color = O.textMuted),
        )
      }
    } else {
      // État de réception, en quatre listes.
      for ((status, title) in listOf(
          Availability.RECEIVED to "Ta montre envoie",
          Availability.DERIVED to "Calculé par Halyn",
          Availability.NOT_ALLOWED to "Pas autorisé dans Health Connect",
          Availability.MISSING to "Ta montre n'envoie pas",
      )) {
        val group = lines.filter { it.status == status }
        if (group.isEmpty()) continue
        // Keys combine a prefix with the status name, so each header and group keeps a unique key
        // in the list.
        item(key = "h-${status.name}") { RgSection(title = title, count = group.size.toString()) }
        item(key = "g-${status.name}") {
          RgGroup {
            group.forEachIndexed { i, l ->
              if (i > 0) RgDivider(16.dp)
              RgRow(
                  title = l.label,
                  subtitle = l.detail,
                  icon = when (status) {
                    Availability.RECEIVED -> Lucide.CircleCheck
                    Availability.DERIVED -> Lucide.Sparkles
                    Availability.NOT_ALLOWED -> Lucide.Lock
                    else -> Lucide.EyeOff
                  },
                  leadingTint = when (status) {
                    Availability.RECEIVED -> O.normal
                    Availability.NOT_ALLOWED -> O.warn
                    else -> O.text
                  },
                  minHeight = 56.dp,
                  onClick = if (status == Availability.NOT_ALLOWED) { { openHc(ctx) } } else null,
                  trailingChevron = status == Availability.NOT_ALLOWED,
              )
            }
          }
        }
      }

      // Les conseils issus du scan Health Connect.
      val advice = scan?.advice().orEmpty()
      if (advice.isNotEmpty()) {
        item(key = "h-advice") { RgSection(title = "Comment débloquer la suite") }
        item(key = "advice") {
          RgGroup {
            advice.forEachIndexed { i, a ->
              if (i > 0) RgDivider(16.dp)
              RgRow(title = a, icon = Lucide.Lightbulb, minHeight = 44.dp, trailingChevron = false)
            }
          }
        }
      }

      // Fermer la boucle : confirmer ce diagnostic fait taire les conseils de réglage de l'accueil.
      item(key = "confirm") {
        Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
          confirmed?.let { ok ->
            RgNote(
                "Tu as confirmé le ${java.time.Instant.ofEpochMilli(ok.at)
                    .atZone(java.time.ZoneId.systemDefault()).format(confirmFmt)} : l'accueil n'affiche que ce qui arrive. Si une nouvelle mesure arrive, elle apparaît toute seule.",
            )
          } ?: RgNote(
              "C'est bien tout ce que ta montre envoie ? Confirme : Halyn arrête de te demander de régler ta montre et l'accueil n'affiche plus que ce qui arrive. Si une nouvelle mesure arrive un jour, elle apparaît toute seule.",
          )
          // In demo mode there is nothing real to confirm, so the button is hidden.
          if (!container.demo) {
            OrbeButton(
                label = if (confirmed == null) "C'est tout ce que j'ai" else "Confirmer à nouveau",
                leading = Lucide.CircleCheck,
                onClick = { container.scope.launch { confirmWatchCheck(container, today) }; onDone() },
                modifier = Modifier.fillMaxWidth(),
            )
          }
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OrbeGhostButton(
                label = "Health Connect",
                onClick = { openHc(ctx) },
                modifier = Modifier.weight(1f),
                height = 44.dp,
            )
            OrbeGhostButton(
                label = "Relire",
                leading = Lucide.RefreshCw,
                onClick = { round++ },
                modifier = Modifier.weight(1f),
                enabled = !container.demo,
                height = 44.dp,
            )
          }
          if (confirmed != null) {
            // L'inverse de la confirmation : remettre les conseils sur l'accueil à la main.
            OrbeGhostButton(
                label = "Remettre les conseils sur l'accueil",
                onClick = { container.scope.launch { resetWatchCheck(container) } },
                modifier = Modifier.fillMaxWidth(),
                height = 44.dp,
            )
          }
        }
      }
    }

    item(key = "fin") { RgCard { BrandSignature() } }
  }
}

/** Ouvre l'écran de gestion des données de Health Connect. */
private fun openHc(ctx: android.content.Context) {
  // If the Health Connect screen cannot be opened, the tap simply does nothing.
  runCatching {
    ctx.startActivity(
        androidx.health.connect.client.HealthConnectClient.getHealthConnectManageDataIntent(ctx))
  }
}

/**
 * Les lignes de l'écran : l'autorisation et la preuve de données dans Health Connect, puis
 * l'acquisition. [sc] = lecture bas niveau ; absente, seule l'acquisition HealthState sert.
 */
private fun watchLines(state: HealthState, sc: HcScan?, today: LocalDate): List<WatchLine> {
  // La fenêtre de vérification (30 derniers jours, aujourd'hui inclus).
  val span = 30
  // Both bounds are inclusive: the window holds `span` days, today included.
  // Days after today are dropped.
  val window = state.days.filter { it.localDate >= today.minusDays(span.toLong() - 1) && it.localDate <= today }
  fun line(name: String, t: HcType, daysWithData: Int, unit: String, missing: String): WatchLine {
    // Reçue si l'acquisition OU le scan Health Connect la montrent.
    val received = daysWithData > 0 || sc?.received(t) == true
    val s = when {
      received -> Availability.RECEIVED
      // Refused access is only claimed when a scan exists. Without a scan, permissions are
      // unknown, so the line falls back to MISSING rather than NOT_ALLOWED.
      sc != null && !sc.isGranted(t) -> Availability.NOT_ALLOWED
      else -> Availability.MISSING
    }
    val detail = when (s) {
      Availability.RECEIVED -> {
        // Names the measured origin that covers the most days. With no scan or no measured origin
        // this is null, and `listOfNotNull` drops it, leaving only the day count, if any.
        val from = sc?.type(t)?.filter { it.measured }?.maxByOrNull { it.days }?.let { sc.label(it.origin) }
        // La période est explicite : de quelle fenêtre sont ces chiffres.
        listOfNotNull(
            from,
            if (daysWithData > 0) "$daysWithData $unit${if (daysWithData > 1) "s" else ""} sur $span jours" else null,
        ).joinToString(" · ").ifEmpty { "Reçue de ta montre" }
      }
      Availability.NOT_ALLOWED -> "Halyn n'a pas le droit de le lire. Touche pour l'autoriser dans Health Connect."
      else -> missing
    }
    return WatchLine(name, s, detail)
  }
  // L'intervalle médian entre les mesures de l'origine hors HcScan.SELF qui couvre le plus de jours.
  val gap = sc?.heart?.filter { it.origin !in HcScan.SELF }?.maxByOrNull { it.days }?.medianGapMin
  // Jours avec du pouls : une mesure horaire ou un pouls au repos.
  val hrDays = window.count { d ->
    d.hrHourly.any { it != null } || d.restingHr != null
  }
  val lines = listOf(
      line("Pas", HcType.STEPS, window.count { (it.steps ?: 0L) > 0L }, "jour",
          "Ni ta montre ni ton téléphone n'ont compté de pas."),
      line("Fréquence cardiaque", HcType.HEART_RATE, hrDays, "jour",
          "Rien reçu : dans l'app de ta montre, active la mesure du cœur en continu et le partage avec Health Connect.")
          .let { hr ->
            // Précise à quel rythme tombent les mesures reçues.
            hr.copy(detail = hr.detail + if (hr.status == Availability.RECEIVED && gap != null)
                " · une mesure toutes les $gap min environ" else "")
          },
      line("Sommeil", HcType.SLEEP, window.count { it.sleep != null }, "nuit",
          "Aucune nuit : sans la montre au poignet pour dormir, pas de score de sommeil ni de récupération."),
      line("Séances", HcType.EXERCISE, window.sumOf { it.workouts.size }, "séance",
          "Aucune séance enregistrée par ta montre."),
  )
  // The measure lines always come after the four key lines, which fixes their order inside each
  // status group.
  return lines + Measures.status(state, today).map { (m, s) ->
    WatchLine(
        label = m.label,
        status = s,
        detail = when (s) {
          // A measure with no Health Connect type, or whose source line comes back null, gets the
          // generic "Reçue de ta montre" text.
          Availability.RECEIVED -> sc?.sourceLine(m.hcType ?: return@map WatchLine(m.label, s, "Reçue de ta montre"))
              ?: "Reçue de ta montre"
          Availability.DERIVED -> m.why
          Availability.NOT_ALLOWED -> "Halyn n'a pas le droit de la lire. Touche pour l'autoriser dans Health Connect."
          Availability.MISSING -> m.why
        },
    )
  }
}
