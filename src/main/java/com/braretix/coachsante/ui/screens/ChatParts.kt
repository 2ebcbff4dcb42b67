/*
 * Turns the raw text of an assistant message into a vertical stack of Markdown blocks and action
 * cards. splitParts cuts the text at [[followup:…]], [[file:…]] and [[upload:…]] markers, and
 * AssistantBody draws each part with the matching composable. Follow-up cards read their data from
 * the container's points config. File cards resolve a path under the app's files directory and
 * open it through a chooser, and upload markers become chips. AttachmentCard is the shared layout
 * for the first two kinds of card. StepsTrail and ShimmerText draw the progress line, which is
 * expanded while a reply is live and folds into a step count once the reply is done.
 */
package com.braretix.coachsante.ui.screens

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.Exports
import com.braretix.coachsante.points.FollowUp
import com.braretix.coachsante.ui.components.MarkdownText
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Adapt
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import java.io.File

// Marqueurs textuels [[followup|file|upload:…]] insérés dans le texte de l'assistant,
// parsés ici pour rendre des cartes.
private val MARKER = Regex("""\[\[(followup|file|upload):([^\]]+)\]\]""")

/** Découpe le texte brut d'un message de l'assistant en segments + marqueurs d'actions. */
internal fun splitParts(text: String): List<ChatPart> {
    val out = ArrayList<ChatPart>()
    // Holds every marker string already emitted, so a marker repeated verbatim gives only one
    // card. Its text is still cut out, because last advances for duplicates too.
    val seen = HashSet<String>()
    // Index just past the previous marker. The text between two markers is trimmed, and stretches
    // that are only whitespace are dropped.
    var last = 0
    for (m in MARKER.findAll(text)) {
        val before = text.substring(last, m.range.first)
        if (before.isNotBlank()) out.add(ChatPart.Text(before.trim()))
        if (seen.add(m.value)) {
            // Group 1 is always one of the three kinds the regex allows. Group 2 is everything up
            // to the first ']', so an argument can never contain ']'.
            val kind = m.groupValues[1]
            val arg = m.groupValues[2]
            out.add(
                when (kind) {
                    "followup" -> ChatPart.FollowUpCard(arg)
                    "file" -> ChatPart.FileCard(arg)
                    else -> {
                        // The upload argument has the form name|mime. split always returns at
                        // least one element, so p[0] exists. For example, "notes.pdf" gives the
                        // name notes.pdf with an empty mime, and any segments after the second are
                        // ignored.
                        val p = arg.split("|")
                        ChatPart.Upload(p[0], if (p.size > 1) p[1] else "")
                    }
                },
            )
        }
        // range.last is inclusive, so adding 1 resumes scanning right after the closing brackets.
        last = m.range.last + 1
    }
    // This is the text after the last marker. With no markers at all, the whole message becomes
    // one Text part, or no part if it is blank.
    val after = text.substring(last)
    if (after.isNotBlank()) out.add(ChatPart.Text(after.trim()))
    return out
}

/** Carte « point de suivi » — relue depuis le store. */
@Composable
fun FollowUpAttachment(
    container: AppContainer,
    id: String,
    onOpen: (String) -> Unit,
) {
    // Reloads only when id changes. Until the lookup finishes, or when no follow-up has that id,
    // the value is null, so the card reads "Supprimé" and taps do nothing.
    val fu by androidx.compose.runtime.produceState<FollowUp?>(null, id) {
        value = container.space.points.config.get().followUps.firstOrNull { it.id == id }
    }
    val f = fu
    val sub = f?.let {
        // everyWeeks takes precedence over the day list. everyWeeks=2 gives "toutes les 2 sem.",
        // seven days give "chaque jour", and three days give "3 j/sem.".
        val freq = when {
            it.everyWeeks > 1 -> "toutes les ${it.everyWeeks} sem."
            it.days.size == 7 -> "chaque jour"
            else -> "${it.days.size} j/sem."
        }
        // minute is read as minutes since midnight. For example, 545 gives 09:05.
        val hm = "%02d:%02d".format(it.minute / 60, it.minute % 60)
        "${it.name} · $freq · $hm" + if (it.isOverload()) " · surcharge progressive" else ""
    } ?: "Supprimé"
    // onClick checks the loaded value at tap time, so the editor only opens for a follow-up that
    // was found.
    AttachmentCard(
        icon = Lucide.calendarClock,
        tint = O.accent(Color(0xFFB9A6FF)),
        title = "Point de suivi créé",
        sub = sub,
        action = "Modifier",
        onClick = { if (fu != null) onOpen(id) },
    )
}

/** Carte « fichier » — l'assistant a exporté un fichier (chemin stocké). */
@Composable
fun FileAttachment(path: String) {
    val ctx = LocalContext.current
    // The stored path is resolved relative to filesDir. Both values are remembered per path, so
    // the canonical-path check is not redone on every recomposition.
    val file = remember(path) { File(ctx.filesDir, path) }
    val inside = remember(path) { isInsideDir(ctx.filesDir, file) }
    val ext = file.extension.lowercase()
    val icon = when (ext) {
        "csv" -> Lucide.table
        "pdf" -> Lucide.fileText
        "html" -> Lucide.globe
        else -> Lucide.fileText
    }
    // The size uses integer division by 1024 with a floor of 1. A 500-byte file shows 1 Ko, and a
    // 3000-byte file shows 2 Ko. A file outside filesDir or missing shows "Fichier introuvable".
    AttachmentCard(
        icon = icon,
        tint = O.accent(Color(0xFFFFC94A)),
        title = file.name,
        sub = if (inside && file.exists()) {
            "${ext.uppercase()} · ${(file.length() / 1024).coerceAtLeast(1)} Ko"
        } else {
            "Fichier introuvable"
        },
        action = "Ouvrir",
        onClick = {
            if (!inside || !file.exists()) return@AttachmentCard
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
            val mime = Exports.mime(ext)
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val send = Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching {
                // The chooser lists viewers for the file and also offers the send intent as an
                // initial choice, so the user can share instead of view. Any exception, for
                // example when no app can handle it, is swallowed and nothing happens.
                ctx.startActivity(Intent.createChooser(view, file.name).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(send)))
            }
        },
    )
}

/**
 * Compares canonical paths, so "../" segments and symlinks are resolved before the check. The root
 * itself does not match, because a separator must follow it. An I/O error while resolving gives
 * false.
 */
private fun isInsideDir(base: File, file: File): Boolean = runCatching {
    val root = base.canonicalFile.path
    file.canonicalFile.path.startsWith(root + File.separator)
}.getOrDefault(false)

/** Carte d'action générique (points de suivi / fichiers exportés). */
@Composable
fun AttachmentCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    sub: String,
    action: String?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Lays out the card as an icon tile, then the title and subtitle, then an optional action
    // pill. The whole row is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .intelCss(135f, 0f to tint.copy(alpha = 0.14f), 0.6f to O.surface(Color(0xD91C1E2A)), 1f to O.surface(Color(0xD91C1E2A)))
            .border(1.dp, tint.copy(alpha = 0.22f), shape)
            .coachClickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(20.dp), tint = tint) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text every width the tile and the pill leave over. A long title is
        // ellipsized instead of pushing the pill off the card.
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, style = OType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // A null action removes the pill and its spacer, leaving the text column to fill the
        // space.
        if (action != null) {
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .height(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Adapt.w(Color.White.copy(alpha = 0.08f)))
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(action, style = OType.caption.copy(color = O.text, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/** Pastille d'un fichier joint. */
@Composable
fun UploadChip(name: String, mime: String, onRemove: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(50)
    // The end padding shrinks to 4.dp when a remove button is present, so the 26.dp button sits
    // near the chip's edge.
    Row(
        Modifier
            .height(30.dp)
            .clip(shape)
            .background(Adapt.w(Color.White.copy(alpha = 0.08f)))
            .border(1.dp, O.w(Color.White.copy(alpha = 0.14f)), shape)
            .padding(start = 10.dp, end = if (onRemove != null) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checks run in order: an image/ type wins, then any type containing "csv" (such as
        // text/csv), and everything else, including an empty mime, gets the generic file icon.
        val icon = when {
            mime.startsWith("image/") -> Lucide.image
            mime.contains("csv") -> Lucide.table
            else -> Lucide.fileText
        }
        Icon(icon, null, Modifier.size(14.dp), tint = O.muted)
        Spacer(Modifier.width(6.dp))
        Text(
            name,
            style = OType.caption.copy(color = O.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 180.dp),
        )
        // The remove button exists only when a callback is given, and it carries an accessibility
        // label naming the file.
        if (onRemove != null) {
            Spacer(Modifier.width(2.dp))
            Box(
                Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(50))
                    .coachClickable(onClick = onRemove)
                    .semantics { contentDescription = "Retirer $name" },
                contentAlignment = Alignment.Center,
            ) { Icon(Lucide.x, null, Modifier.size(14.dp), tint = O.text2) }
        }
    }
}

/**
 * Ligne de progression de l'assistant. Pendant qu'elle est active (`live`) elle
 * s'ouvre pour montrer l'étape en cours ; une fois la réponse reçue elle se replie
 * sous le label discret « N étapes ». L'utilisateur reste libre de la déplier/replier.
 */
@Composable
fun StepsTrail(steps: List<String>, live: Boolean, label: (String) -> String) {
    // An empty list draws nothing at all, not even the header.
    if (steps.isEmpty()) return
    // Déployé automatiquement pendant la réponse, replié de lui-même une fois reçue.
    var open by remember(live) { mutableStateOf(live) }
    Column(Modifier.padding(start = 34.dp), verticalArrangement = Arrangement.Top) {
        // A tap toggles open. Because the state is keyed on live, a manual choice lasts only until
        // live changes, when open is reset to the new live value.
        Row(
            Modifier
                .coachClickable { open = !open }
                .padding(vertical = 4.dp)
                .semantics { stateDescription = if (open) "Déroulé" else "Replié" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (open) Lucide.chevronDown else Lucide.chevronRight,
                null,
                Modifier.size(14.dp),
                tint = O.text3,
            )
            Spacer(Modifier.width(6.dp))
            // Expanded or finished, the header shows a count with plural handling: 1 gives "1
            // étape" and 3 give "3 étapes".
            val head = when {
                // Réflexion en cours, ligne repliée → dernière étape.
                live && !open -> "${label(steps.last())}…"
                else -> "${steps.size} étape${if (steps.size > 1) "s" else ""}"
            }
            // Étape en cours : un effet de lumière passe sur le texte. Une fois la
            // réponse reçue, il reste « N étapes » uni.
            if (live) ShimmerText(head, OType.caption.copy(fontWeight = FontWeight.Medium))
            else Text(head, color = O.text3, style = OType.caption.copy(fontWeight = FontWeight.Medium))
        }
        AnimatedVisibility(open) {
            Column(Modifier.padding(start = 20.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // A down arrow goes before every step except the first, so n steps show n-1
                // arrows.
                steps.forEachIndexed { i, id ->
                    if (i > 0) {
                        Icon(
                            Lucide.arrowDown,
                            null,
                            Modifier.padding(start = 2.dp).size(12.dp),
                            tint = O.text3.copy(alpha = 0.6f),
                        )
                    }
                    // L'étape en cours (la dernière, réflexion en cours) est surlignée.
                    val isCurrent = live && i == steps.lastIndex
                    // label maps each step id to its display text. Only the last step, and only
                    // while live, gets the trailing ellipsis.
                    val line = label(id) + if (isCurrent) "…" else ""
                    Text(
                        line,
                        color = if (isCurrent) O.muted else O.text3,
                        style = OType.small.copy(lineHeight = 16.sp),
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Texte traversé en boucle par un éclat lumineux qui le balaie de droite à gauche.
 */
@Composable
fun ShimmerText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    // Largeur mesurée pour promener l'éclat sur tout le texte.
    val width = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0f) }
    val anim = androidx.compose.animation.core.rememberInfiniteTransition(label = "shimmer")
    // p runs linearly from 1 down to 0 in 1500 ms and then repeats.
    val p by anim.animateFloat(
        1f,
        0f,
        androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(1500, easing = androidx.compose.animation.core.LinearEasing),
        ),
        label = "shimmer-x",
    )
    val band = 90f
    // The band center moves from band past the right edge to band before the left edge. For width
    // 200, p=1 gives x=290 and p=0 gives x=-90. Until the text is measured, width is 0 and the
    // sweep covers only -90 to 90.
    val x = -band + p * (width.value + 2f * band)
    // The gradient spans x±90, bright at its center. Clamp makes everything outside the band the
    // tertiary text color.
    val brush = Brush.linearGradient(
        0f to CoachColors.textTertiary,
        0.5f to Color.White,
        1f to CoachColors.textTertiary,
        start = Offset(x - band, 0f),
        end = Offset(x + band, 0f),
        tileMode = androidx.compose.ui.graphics.TileMode.Clamp,
    )
    // onSizeChanged stores the measured pixel width, which feeds the sweep range on the next
    // frames.
    Text(
        text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = style.copy(brush = brush),
        modifier = modifier.onSizeChanged { width.value = it.width.toFloat() },
    )
}

/** Corps d'un message de l'assistant : Markdown + cartes d'actions rendues en entrelacé. */
@Composable
fun AssistantBody(container: AppContainer, text: String, onOpenFollowUp: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Parts are recomputed from the text on each recomposition. Upload chips here get no
        // onRemove, so no remove button is shown.
        for (part in splitParts(text)) when (part) {
            is ChatPart.Text -> MarkdownText(part.text)
            is ChatPart.FollowUpCard -> FollowUpAttachment(container, part.id, onOpenFollowUp)
            is ChatPart.FileCard -> FileAttachment(part.path)
            is ChatPart.Upload -> UploadChip(part.name, part.mime)
        }
    }
}
