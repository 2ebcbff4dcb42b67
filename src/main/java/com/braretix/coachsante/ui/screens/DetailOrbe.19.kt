package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// Shown under the manual sleep note when the end of the night was filled in from phone movement data.
@Composable
private fun PhoneFillNote(sl: SleepSummary, modifier: Modifier = Modifier) {
    // The manual note always renders first, whether or not the phone filled in the night.
    ManualSleepNote(sl, modifier)
    // Without a phone fill start time, only the manual note is shown; the warning row is skipped
    // entirely.
    val from = sl.phoneFromMs ?: return
    // Clip and border share this shape so the outline follows the same rounded corners as the
    // background.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.accent(0x1FFFCA4A))
            .border(1.dp, O.accent(0x40FFCA4A), shape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon with no content description; the text beside it carries the whole
        // message.
        Icon(Lucide.triangleAlert, null, tint = O.accent(0xFFFFCA4A), modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(9.dp))
        Text(
            "Montre coupée à ${F.time(from)} : fin de nuit estimée par le téléphone" +
                " (${F.hm(sl.phoneMin)} de sommeil d'après tes mouvements)." +
                " Moins précis, phases approximatives.",
            style = OType.micro.copy(color = O.text),
        )
    }
}
