package com.braretix.coachsante.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ai.CoachChat
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeChipRow
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

// Pièces de la conversation Orbe : le « + » de la saisie et l'accueil du premier chat.

/**
 * Choix du « + » : photo, photos du corps (guide de l'analyse morphologique) ou fichier. Chaque
 * pièce est lue par [intelReadAttachment] puis passée à [onAttach] ; une photo du corps appelle
 * aussi [onBody].
 */
@Composable
internal fun ChatAttachChoices(onAttach: (CoachChat.Attachment) -> Unit, onBody: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var body by rememberSaveable { mutableStateOf(false) }
    fun read(uri: Uri?, fromBody: Boolean) {
        if (uri != null) scope.launch { intelReadAttachment(ctx, uri)?.let { onAttach(it); if (fromBody) onBody() } }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { read(it, body) }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { read(it, false) }
    fun pickPhoto() = photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    OrbeChipRow {
        OrbeChip("Photo", false, { pickPhoto() }, icon = Lucide.image)
        OrbeChip("Photos du corps", false, { body = true }, icon = Lucide.camera)
        OrbeChip("Fichier", false, { file.launch(arrayOf("*/*")) }, icon = Lucide.fileText)
    }
    if (body) MorphoGuideSheet(onDismiss = { body = false }, onPhoto = { read(it, true) }, onGallery = { pickPhoto() })
}

/** Accueil du premier chat : ce qu'Halyn peut faire ; [onStart] pose la demande d'ouverture en attente. */
@Composable
internal fun FirstChatIntroCard(onStart: () -> Unit) {
    RgCard {
        Text("Ce que je peux faire pour toi", style = OType.sectionSmall)
        FirstChatIntro.abilities.forEach { (icon, text) ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Icon(icon, null, Modifier.size(18.dp), tint = O.text2)
                Text(text, Modifier.weight(1f), style = OType.small)
            }
        }
        OrbeButton("C'est parti", onStart, Modifier.fillMaxWidth())
    }
}
