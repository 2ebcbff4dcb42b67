package com.braretix.coachsante.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.CoachChat
import com.braretix.coachsante.ai.PageInsights
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.InsightEcho
import com.braretix.coachsante.ui.orbe.LocalInsightEcho
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeSays
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Écran Intelligence en version Orbe.
val INTEL_SUGGESTIONS: List<String> get() = SUGGESTIONS

/** Orbe mascotte : halo + disque. */
@Composable
fun OrbeMascot(
    size: Dp,
    modifier: Modifier = Modifier,
    glow: Color = O.accent(0xFF7C8CFF),
    float: Boolean = false,
    mood: BuddyMood? = BuddyMood.NEUTRAL,
    animate: Boolean = true,
    persona: com.braretix.coachsante.ai.Persona? = null,
) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        IntelGlow(glow, max = 0.3f, Modifier.size(size))
        // Disque un peu plus petit que le halo pour ne pas déborder.
        IntelDisk(size * 0.86f, size * 0.66f, mood, float = float, persona = persona, animate = animate)
    }
}

/** Suggestion IA non intrusive. */
@Composable
fun SmartNudge(
    container: AppContainer,
    key: String,
    page: String,
    facts: String,
    fallback: String,
    fallbackDetail: String,
    onClick: (title: String, detail: String) -> Unit,
    modifier: Modifier = Modifier,
    /** 0 = relance si les données changent ; >0 = ne pas regénérer avant ce délai (min). */
    minRefreshMin: Int = 0,
) {
    val insights = remember(container.space) { PageInsights(container) }
    // Affichage « ce qu'on voit maintenant » : une pastille, jamais une page blanche.
    var shown by remember(key) { mutableStateOf<Pair<String, String>?>(null) }
    var face by remember(key) { mutableStateOf<PageInsights.Insight?>(null) }
    var thinking by remember(key) { mutableStateOf(false) }
    // Restarting on a new key or new facts cancels any fetch still running for the previous pair,
    // so a late answer never overwrites the newer one.
    LaunchedEffect(key, facts) {
        val hash = insights.hash(facts)
        val cached = insights.cached(key)
        // Déjà à jour (même donnée ou dans le délai) : inutile de relancer une pensée.
        val freshEnough = cached != null &&
            (cached.hash == hash || System.currentTimeMillis() - cached.at < minRefreshMin * 60_000L)
        if (freshEnough) {
            // cached is non-null here because freshEnough requires it.
            shown = cached!!.title to cached.detail
            face = cached
            return@LaunchedEffect
        }
        // Une idée reçue se montre sans quitter la pensée ; une nouvelle se mérite.
        val withKey = cached != null || container.apiKeys.get() != null
        thinking = withKey
        // The stale insight stays on screen during the fetch instead of a blank pill.
        if (cached != null) shown = cached.title to cached.detail
        val fresh = try {
            if (withKey && !container.demo) insights.get(key, page, facts) else null
        } finally {
            thinking = false
        }
        val insight = fresh ?: cached
        face = insight
        if (fresh != null) { shown = fresh.title to fresh.detail; return@LaunchedEffect }
        // The fallback is used only when nothing has been shown yet, so an earlier text is never
        // replaced by it.
        if (shown == null) shown = fallback to fallbackDetail
    }
    val (title, detail) = shown ?: (fallback to fallbackDetail)
    if (thinking) {
        AiNudge(
            "Halyn regarde tes nouvelles données…",
            onClick = {},
            modifier = modifier,
            mood = BuddyMood.THINKING,
        )
    } else {
        // Keying on the title discards the nudge's remembered state when a new title arrives, so
        // it starts again expanded.
        androidx.compose.runtime.key(title) {
            AiNudge(title, onClick = { onClick(title, detail) }, modifier = modifier, mood = face?.buddyMood ?: BuddyMood.HAPPY, detail = detail, persona = face?.voice)
        }
    }
}

/** Bloc d'analyse EN LIGNE : Halyn analyse la page et RETIENT l'analyse pour ne la relancer que si
 *  les données changent (cache par [key] + hash). Sans clé IA, montre la référence. */
@Composable
fun InlineInsight(
    container: AppContainer,
    key: String,
    page: String,
    facts: String,
    fallback: String,
    fallbackDetail: String,
    onClick: (title: String, detail: String) -> Unit,
    modifier: Modifier = Modifier,
    /** 0 = relance si les données changent ; >0 = ne pas regénérer avant ce délai (min). */
    minRefreshMin: Int = 0,
) {
    val insights = remember(container.space) { PageInsights(container) }
    // Affichage camélion : ce qu'on voit MAINTENANT (jamais blanc) + la face qui va avec.
    var shown by remember(key) { mutableStateOf<Pair<String, String>?>(null) }
    var face by remember(key) { mutableStateOf<PageInsights.Insight?>(null) }
    var thinking by remember(key) { mutableStateOf(false) }
    LaunchedEffect(key, facts) {
        val hash = insights.hash(facts)
        val cached = insights.cached(key)
        val fresh = cached != null &&
            (cached.hash == hash || System.currentTimeMillis() - cached.at < minRefreshMin * 60_000L)
        if (fresh) { shown = cached!!.title to cached.detail; face = cached; return@LaunchedEffect }
        // Nouvelle donnée à analyser (ou jamais analysée) : la pensée s'affiche à la place de l'analyse.
        val withKey = container.apiKeys.get() != null && !container.demo
        thinking = withKey
        // Clearing shown makes OrbeSays and the echo show the loading state, since both test
        // thinking && shown == null.
        shown = null
        val inFlight = try {
            if (withKey) insights.get(key, page, facts) else null
        } finally {
            thinking = false
        }
        val insight = inFlight ?: cached
        face = insight
        // The order is fetched result, then the stale cache, then the fallback text.
        shown = if (inFlight != null) inFlight.let { it.title to it.detail }
                else if (insight != null) insight.title to insight.detail
                else fallback to fallbackDetail
    }
    val (title, detail) = shown ?: (fallback to fallbackDetail)
    // Si un écho est fourni, la pensée l'alimente aussi (le tap n'entre pas dans la comparaison).
    val echoState = LocalInsightEcho.current
    if (echoState != null) {
        val thinkingNow = thinking && shown == null
        // Remembered per onClick and text pair, so the tap lambda stays the same object while they
        // do not change.
        val tap = shown?.let { p -> remember(onClick, p) { { onClick(p.first, p.second) } } }
        val echo = InsightEcho(title, detail, thinkingNow, tap)
        // Lambdas are never equal to each other, so onClick is left out of the comparison. Writing
        // only on a real change keeps this SideEffect from triggering endless recompositions of
        // the readers.
        SideEffect { if (echoState.value?.copy(onClick = null) != echo.copy(onClick = null)) echoState.value = echo }
    }
    val mood = face?.buddyMood ?: BuddyMood.NEUTRAL
    // Une pensée se défile, elle ne se recliquera pas en boucle pendant qu'elle se forme.
    val tap: (() -> Unit)? = if (shown != null && !thinking) ({ shown?.let { onClick(it.first, it.second) } }) else null
    OrbeSays(title, detail, modifier.animateContentSize(), mood = mood, loading = thinking && shown == null, onClick = tap, persona = face?.voice)
}

/** Nudge compact : Halyn dit simplement ce qu'il pense (titre). Si un détail est présent, il
 *  s'étend en bulle animée dévoilant le détail, puis se replie. **Se regonfle au changement de
 *  [text], c.-à-d. quand l'analyse arrive.** */
@Composable
fun AiNudge(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, mood: BuddyMood = BuddyMood.HAPPY, detail: String? = null, persona: com.braretix.coachsante.ai.Persona? = null) {
    val reduce = LocalReduceMotion.current
    // The nudge starts expanded only when there is a detail to reveal.
    var expanded by remember(text, detail) { mutableStateOf(detail != null) }   // regonfle quand l'analyse arrive
    // Laisse le temps de lire le message, puis se replie.
    LaunchedEffect(text, detail) { if (detail != null) { expanded = true; kotlinx.coroutines.delay(4000); expanded = false } }
    // With reduced motion the duration is 0, so size and corner changes apply at once.
    val spec = tween<IntSize>(if (reduce) 0 else 420, easing = FastOutSlowInEasing)
    val corner by androidx.compose.animation.core.animateDpAsState(if (expanded) 22.dp else 28.dp, tween(if (reduce) 0 else 420), label = "nudgeCorner")
    val shape = RoundedCornerShape(corner)
    Box(modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .animateContentSize(spec)
                .then(if (expanded) Modifier.widthIn(max = 420.dp).fillMaxWidth() else Modifier)
                .background(O.surface(0xF0161720), shape)
                // Léger dégradé + contour.
                .background(Brush.linearGradient(O.says), shape)
                .border(1.dp, O.w(0x1FFFFFFF), shape)
                // Glisser vers le bas pour replier (haut/côté laissés libres).
                .swipeDownToCollapse(enabled = expanded) { expanded = false }
                .coachClickable(onClick = onClick)
                .padding(start = if (expanded) 14.dp else 6.dp, end = 14.dp, top = if (expanded) 12.dp else 6.dp, bottom = if (expanded) 14.dp else 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OrbeMascot(size = if (expanded) 26.dp else 30.dp, mood = mood, persona = persona)
                Spacer(Modifier.width(8.dp))
                Text(text, modifier = if (expanded) Modifier.weight(1f) else Modifier, maxLines = 1, overflow = TextOverflow.Ellipsis, style = OType.bodyStrong, color = CoachColors.textPrimary)
                Spacer(Modifier.width(4.dp))
                Icon(if (expanded) Lucide.maximize2 else Lucide.chevronRight, null, Modifier.size(if (expanded) 14.dp else 16.dp), tint = CoachColors.textSecondary)
            }
            if (expanded && detail != null) Text(detail, maxLines = 4, overflow = TextOverflow.Ellipsis, style = CoachType.body, color = O.textSoft, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** Glisser vers le bas → [onCollapse] si le déplacement vertical net dépasse 24 dp.
 *  Sans effet si [enabled] = false. */
fun Modifier.swipeDownToCollapse(enabled: Boolean, onCollapse: () -> Unit): Modifier {
    // When disabled, the gesture detector is not attached at all, so a collapsed nudge passes
    // drags through.
    if (!enabled) return this
    // The Unit key keeps the detector running across recompositions instead of restarting it.
    return this.pointerInput(Unit) {
        var total = 0f
        detectVerticalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = { if (total > 24.dp.toPx()) onCollapse() },   // on compare le NET, pas une somme de micro-vibrations
            onDragCancel = { total = 0f },
        ) { change, dy -> total += dy; if (dy > 0f) change.consume() }   // on n'avale que le bas
    }
}

@Composable
fun OrbeIntelligenceScreen(
    container: AppContainer,
    conversationId: String?,
    origin: String?,
    topic: String?,
    autoSend: Boolean = false,
    onBack: () -> Unit,
    onKeySettings: () -> Unit,
    onIntelSettings: () -> Unit,
    onFollowUpPoints: () -> Unit,
    onIntegration: () -> Unit = {},
    onRecords: () -> Unit = {},
    onFiles: () -> Unit = {},
    onEditFollowUp: (String) -> Unit = {},
) { OrbeIntelligenceOrbe(container, conversationId, origin, topic, autoSend, onBack, onKeySettings, onIntelSettings, onFollowUpPoints, onIntegration, onRecords, onFiles, onEditFollowUp) }

fun intelToolLabel(name: String): String = toolLabel(name)

suspend fun intelReadAttachment(context: Context, uri: Uri): CoachChat.Attachment? = readAttachment(context, uri)

@Composable
fun intelTypewriter(id: Any, full: String, startEmpty: Boolean): String = typewriter(id, full, startEmpty)

@Composable
fun intelUsage(container: AppContainer): State<Pair<Double, Double?>> = produceUsage(container)

/** Libellé explicite d'une étape d'outil. */
private fun toolLabel(name: String): String = when (name) {
    "search_exercises" -> "Recherche d'exercices"
    "get_workouts" -> "Lecture des séances"
    "get_journal" -> "Lecture du journal"
    "get_progressive_overload" -> "Lecture des charges"
    "get_program" -> "Lecture du programme"
    "get_active_session" -> "Lecture de la séance en cours"
    "get_strength_history" -> "Lecture de l'historique de musculation"
    "save_routine" -> "Modification du programme"
    "log_strength_session" -> "Enregistrement d'une séance"
    "propose_progressive_overload" -> "Propositions de charges"
    "add_exercise_to_session" -> "Ajout d'un exercice"
    "replace_exercise_in_session" -> "Remplacement de l'exercice"
    "log_journal" -> "Inscription dans le journal"
    "add_sleep" -> "Ajout de sommeil"
    "remove_added_sleep" -> "Retrait du sommeil ajouté"
    "save_morpho_report" -> "Enregistrement de l'analyse"
    "get_metric" -> "Lecture d'une métrique"
    "get_points" -> "Lecture des points"
    "set_status" -> "Changement de statut"
    "create_follow_up" -> "Création d'un point de suivi"
    "get_sleep" -> "Lecture de la nuit"
    "get_scores" -> "Lecture des scores"
    "get_travels" -> "Lecture des voyages"
    "delete_routine" -> "Suppression d'une routine"
    "create_document" -> "Création d'un fichier"
    "correct_health_data" -> "Correction d'une donnée de santé"
    "write_file" -> "Écriture d'un fichier"
    else -> name
}

/** Lit une pièce jointe (les images sont réduites à 1600 px et recompressées en JPEG) ; null si illisible ou > 20 Mo. */
private suspend fun readAttachment(context: android.content.Context, uri: android.net.Uri): com.braretix.coachsante.ai.CoachChat.Attachment? = withContext(Dispatchers.IO) {
    // Any exception while resolving, reading or decoding ends in null rather than propagating.
    runCatching {
        val cr = context.contentResolver
        val mime = cr.getType(uri) ?: "application/octet-stream"
        val name = cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "fichier"
        // The whole stream is read into memory before the size check.
        val raw = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes.
        if (raw.size > 20 * 1024 * 1024) return@runCatching null
        when {
            mime.startsWith("image/") -> {
                // Image bytes the platform cannot decode are rejected.
                val src = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@runCatching null
                // The longest edge is scaled to 1600 px. For a 4000×3000 photo the factor is 0.4,
                // giving 1600×1200. A factor of 1 or more leaves the size as is.
                val maxEdge = 1600f; val factor = maxEdge / maxOf(src.width, src.height)
                val bmp = if (factor < 1f) android.graphics.Bitmap.createScaledBitmap(src, (src.width * factor).toInt(), (src.height * factor).toInt(), true) else src
                val out = java.io.ByteArrayOutputStream()
                // Every image, including PNG and small ones, is re-encoded as JPEG at quality 85,
                // so the MIME type becomes image/jpeg.
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                com.braretix.coachsante.ai.CoachChat.Attachment(name, "image/jpeg", out.toByteArray())
            }
            else -> com.braretix.coachsante.ai.CoachChat.Attachment(name, mime, raw)   // PDF, etc.
        }
    }.getOrNull()
}

/** Texte qui se « tape » à l'arrivée du message (la machine à écrire). */
@Composable
private fun typewriter(id: Any, full: String, startEmpty: Boolean): String {
    // Int.MAX_VALUE means "already fully typed", so an old message appears complete at once.
    var shown by remember(id) { mutableStateOf(if (startEmpty) 0 else Int.MAX_VALUE) }
    // The loop reads the latest text through this state, so streamed tokens extend the target
    // without restarting the effect.
    val target = rememberUpdatedState(full)   // le flux avance la CIBLE : l'écriture se RATTRAPE, ne repart pas
    // The loop runs until the id changes or the composable leaves, polling about once per 16 ms
    // frame.
    androidx.compose.runtime.LaunchedEffect(id) {   // stable : la boucle ne redémarre plus à chaque token
        while (true) {
            val t = target.value
            if (shown < t.length) {
                val backlog = t.length - shown
                var next = shown
                // The step is 1 word, 3 words past 200 pending chars, and 6 words past 600.
                val step = if (backlog > 600) 6 else if (backlog > 200) 3 else 1
                // avance par mots, plus vite quand le retard grandit
                repeat(step) {
                    // The search starts after the current position, so a separator just passed is
                    // not found again. The coerce keeps the start within the text.
                    val i = t.indexOfAny(charArrayOf(' ', '\n'), (next + 1).coerceAtMost(t.length))
                    // Each step lands just past a space or newline, or at the end. For "ab cd"
                    // from 0 the first stop is 3 ("ab ").
                    next = if (i < 0) t.length else i + 1
                }
                shown = next.coerceAtMost(t.length)
            }
            delay(16)
        }
    }
    // If the text got shorter than the typed count, the whole text is returned.
    return if (shown >= full.length) full else full.take(shown)
}

@Composable
fun IntelligenceSettingsScreen(container: AppContainer, onBack: () -> Unit, onPersona: () -> Unit, onModels: () -> Unit) {
    IntelligenceSettingsOrbe(container, onBack, onPersona, onModels)
}

/** Coût du mois et plafond mensuel, depuis l'usage + les réglages de points. */
@Composable
private fun produceUsage(container: AppContainer): androidx.compose.runtime.State<Pair<Double, Double?>> =
    androidx.compose.runtime.produceState<Pair<Double, Double?>>(0.0 to null, container.space) {
        val usage = container.space.usage.month()
        // The second value is the monthly cap, and null means no cap is set.
        val config = container.space.points.config.get()
        value = usage.costUsd to config.monthlyCapUsd
    }

@Composable
fun PersonaPickerScreen(container: AppContainer, onBack: () -> Unit) {
    PersonaPickerOrbe(container, onBack)
}

private val SUGGESTIONS = listOf("Comment se passe ma semaine ?", "Qu'est-ce qui améliore mon sommeil ?", "Prépare ma prochaine séance")

/** Action « demander à l'Orbe » fournie par l'écran hôte ; sans effet par défaut. */
val LocalOrbeAsk: ProvidableCompositionLocal<(String, String, String, String) -> Unit> =
    staticCompositionLocalOf { { _, _, _, _ -> } }
