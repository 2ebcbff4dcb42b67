/*
 * Draws a round profile avatar and exposes the settings page entry points. ProfileAvatar loads the
 * photo file into state, then shows either the cropped image or a gradient disc with the first
 * name's initial. The settings functions forward their arguments unchanged to the matching Orbe
 * screens.
 */
package com.braretix.coachsante.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProfileAvatar(profile: Profile, size: Dp) {
    // Decodes the profile photo off the main thread; a failed decode falls back to the initial.
    val bmp by produceState<Bitmap?>(initialValue = null, profile.photoPath) {
        // The producer restarts whenever photoPath changes, and a null path yields null without
        // starting any file read.
        value = profile.photoPath?.let { p ->
            withContext(Dispatchers.IO) {
                // decodeFile gives null for a missing or undecodable file, and runCatching also
                // turns any thrown error into null.
                runCatching { BitmapFactory.decodeFile(p) }.getOrNull()
            }
        }
    }
    // Copying the delegated state into a local lets the null check smart-cast it.
    val b = bmp
    if (b != null) {
        // RoundedCornerShape(50) means 50 percent corners, which makes the square a circle.
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = "Photo de profil",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(RoundedCornerShape(50)),
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .background(
                    brush = Brush.linearGradient(listOf(CoachColors.sleepStart, CoachColors.effortStart)),
                    shape = RoundedCornerShape(50),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A null or empty first name shows "?". Otherwise, "élodie" becomes "É".
            val initial = profile.firstName?.firstOrNull()?.toString()?.uppercase() ?: "?"
            // The glyph scales with the avatar: a 48 dp avatar gives 48 × 0.42 = 20.16 sp.
            Text(
                initial,
                style = CoachType.section.copy(fontSize = (size.value * 0.42f).sp),
                color = Color.White,
            )
        }
    }
}

// ── Settings pages, each delegating to its Orbe screen ──────────────────────
@Composable
fun SettingsScreen(container: AppContainer, nav: SettingsNav) {
    OrbeSettingsScreen(container, nav)
}

@Composable
fun ProfileScreen(container: AppContainer, onBack: () -> Unit, onAskHalyn: (String) -> Unit = {}) {
    // The default onAskHalyn does nothing, so callers may omit it.
    OrbeProfileScreen(container, onBack, onAskHalyn)
}

@Composable fun BudgetScreen(container: AppContainer, onBack: () -> Unit) {
    OrbeBudgetScreen(container, onBack)
}

@Composable fun TravelSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    OrbeTravelScreen(container, onBack)
}

@Composable fun BreaksSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    OrbeBreaksScreen(container, onBack)
}
