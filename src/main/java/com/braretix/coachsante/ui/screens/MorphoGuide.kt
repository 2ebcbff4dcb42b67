package com.braretix.coachsante.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.braretix.coachsante.ai.MorphoPhotos
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.io.File

/** Les 3 vues, dans l'ordre (de face, de profil, de dos). */
private val SIDES = listOf("de face", "de profil", "de dos")

/**
 * Prise de photos guidée pour l'analyse morphologique.
 *
 * Une feuille rappelle les conditions de prise, puis l'appareil photo s'ouvre pour
 * chaque vue l'une après l'autre : de face, de profil, de dos. Chaque photo réussie est
 * transmise à onPhoto, puis MorphoPhotos.schedule est appelé.
 *
 * @param onPhoto reçoit l'Uri locale de chaque photo prise.
 * @param onGallery ouvre le choix d'une photo dans la galerie.
 */
@Composable
fun MorphoGuideSheet(
    onDismiss: () -> Unit,
    onPhoto: (Uri) -> Unit,
    onGallery: () -> Unit,
    /**
     * Appelé quand l'utilisatrice n'est pas à jeun et demande un rappel à son réveil.
     * null = pas de barrière de jeûne.
     */
    onRemindAtWake: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // 0 until the first shot, then the 1-based number of the view being taken (1 to SIDES.size).
    var step by rememberSaveable { mutableIntStateOf(0) }          // vue en cours
    // Kept in state so the result callback knows which file the camera was asked to write.
    var pending by rememberSaveable { mutableStateOf<File?>(null) } // photo de la vue en cours
    // The camera callback calls shoot and shoot launches the camera, so shoot is declared first
    // and assigned once the launcher exists.
    lateinit var shoot: (n: Int) -> Unit

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pending
        // Success alone is not trusted: only a file that exists and is non-empty counts as a
        // photo.
        if (ok && f != null && f.exists() && f.length() > 0) {
            // Same authority string as in shoot; the two must stay identical for the Uris to
            // resolve.
            onPhoto(FileProvider.getUriForFile(context, "${context.packageName}.files", f))
            // Called after every accepted photo, not once at the end, so it also runs when the
            // series stops early.
            MorphoPhotos.schedule(context)
            // After photo 3, step equals SIDES.size and the sheet closes; otherwise the next view
            // is requested.
            if (step < SIDES.size) shoot(step + 1) else onDismiss()
        } else {
            // Only the current file is removed; photos already passed to onPhoto stay as they are.
            f?.delete()
            // Annulé ou échoué : on efface le fichier et on ferme.
            onDismiss()
        }
    }

    shoot = { n ->
        step = n
        val f = MorphoPhotos.newFile(context, n)
        pending = f
        Toast.makeText(context, "Photo $n sur ${SIDES.size} : ${SIDES[n - 1]}", Toast.LENGTH_SHORT).show()
        try {
            // launch throws when no app can take the picture, hence the catch that closes the
            // sheet.
            camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", f))
        } catch (e: Throwable) {
            // Appareil photo indisponible : on prévient et on ferme.
            Toast.makeText(context, "Appareil photo indisponible.", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    }

    // Barrière de jeûne : tant qu'elle n'est pas validée, elle remplace les conseils de prise.
    var fastingOk by remember { mutableStateOf(onRemindAtWake == null) }
    // Starts as true when onRemindAtWake is null, so without a reminder callback this sheet is
    // never shown.
    if (!fastingOk) {
        OrbeSheet(
            onDismiss = onDismiss,
            title = "Es-tu bien à jeun ?",
            body = "L'analyse se fait le matin, au réveil, à jeun, après être passé aux toilettes. " +
                "Sinon, un repas ou de l'eau change la silhouette, et tes analyses ne se comparent plus d'un mois à l'autre.",
        ) {
            OrbeButton(
                text = "Oui, je suis à jeun au réveil",
                onClick = { fastingOk = true },
                modifier = Modifier.fillMaxWidth(),
                icon = Lucide.check,
            )
            // Ends the flow without taking photos; the guide only appears after the user confirms
            // she is fasting.
            OrbeGhostButton(
                text = "Non, rappelle-le-moi à mon réveil",
                onClick = {
                    onRemindAtWake?.invoke() // null : barrière absente, jamais atteint
                    Toast.makeText(
                        context,
                        "C'est noté : je te le rappelle à ton réveil.",
                        Toast.LENGTH_LONG,
                    ).show()
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                icon = Lucide.alarmClock,
            )
        }
        // The launcher and shoot are set up above this return, so they exist whichever sheet is
        // shown.
        return
    }

    OrbeSheet(
        onDismiss = onDismiss,
        title = "Photos pour l'analyse",
        body = "Pour que tes analyses se comparent d'un mois à l'autre, prends-les toujours dans les mêmes conditions.",
    ) {
        // Conditions de prise, numérotées.
        MorphoPhotos.CONDITIONS.forEachIndexed { i, condition ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(O.effortSoft.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Displays a 1-based index: the first condition is shown as 1.
                    Text(
                        text = "${i + 1}",
                        style = OType.small.copy(color = O.effortSoft),
                    )
                }
                Text(
                    text = condition,
                    style = OType.body.copy(color = O.textSoft),
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // La garantie, dite clairement : confidentialité + auto-effacement.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(O.w(0x0FFFFFFF))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Lucide.shieldCheck,
                null,
                modifier = Modifier.size(18.dp),
                tint = O.normal,
            )
            Text(
                text = "Prises dans Orbalis, elles ne vont pas dans ta galerie. Elles sont envoyées " +
                    "une seule fois à l'IA pour l'analyse, ne sont jamais enregistrées sur " +
                    "nos serveurs ni dans ta conversation, et nous n'y avons pas accès. Elles " +
                    "sont effacées de ton téléphone à la fin de la journée : seul le rapport écrit est gardé.",
                style = OType.small.copy(color = O.text2),
                modifier = Modifier.weight(1f),
            )
        }

        Text(
            text = "Ce que l'analyse ne fait pas : pas de diagnostic, pas de jugement " +
                "esthétique, jamais de description du visage.",
            style = OType.small.copy(color = O.text3),
        )

        OrbeButton(
            text = "Prendre les photos",
            onClick = { shoot(1) },
            modifier = Modifier.fillMaxWidth(),
            icon = Lucide.camera,
        )
        // Repli : choisir une photo dans la galerie.
        OrbeGhostButton(
            text = "Choisir dans ma galerie",
            onClick = onGallery,
            modifier = Modifier.fillMaxWidth(),
            icon = Lucide.image,
        )
        // Only photos taken through the camera use MorphoPhotos files; gallery picks are left
        // where they are.
        Text(
            text = "Les photos choisies dans ta galerie y restent : " +
                "supprime-les toi-même si tu le souhaites.",
            style = OType.micro.copy(color = O.text3),
        )
    }
}
