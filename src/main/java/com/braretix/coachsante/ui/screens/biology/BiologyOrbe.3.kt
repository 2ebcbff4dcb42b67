package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope

//
// Layout du fil :
//   1. HERO
//   2. Banner confiance (si âge calculé)
//   3. Cartes catégorie
//   4. « Autres signaux »
//   5. Résumé du bilan
//   6. Footer (prochaine mise à jour + avertissement)
private fun LazyListScope.biologyOrbePage(
    bio: BioAgeResult?,
    now: BioSnapshot,
    ui: BioUi,
    nav: BiologyNav,
    scope: CoroutineScope,
    list: LazyListState,
    hasConfidence: Boolean,
    container: AppContainer,
    profile: Profile?,
    state: State<*>,
) {
    // 1. HERO
    item(key = "hero") {
        BiologyHeroOrbe(now = now, ui = ui, nav = nav, scope = scope, list = list, hasConfidence = hasConfidence)
    }

    // 2. Banner confiance (si âge calculé)
    if (bio?.age != null) {
        item(key = "confidence") {
            Column {
                VSpace(14.dp)
                ConfidenceBannerOrbe(
                    confidence = bio.confidence,
                    sub = confidenceReason(bio.confidence, ui),
                    onClick = nav.confidence,
                )
            }
        }
    }

    // 3. CARTES CATÉGORIE
    if (bio != null) {
        item(key = "cats-h") { CatsHeader() }
        item(key = "cats") {
            Column {
                VSpace(8.dp)
                CategoriesPlate(container, bio, ui, now, nav)
            }
        }
    }

    // 4. « AUTRES SIGNAUX »
    item(key = "others-h") { OthersHeader() }
    item(key = "others") {
        Column {
            VSpace(8.dp)
            OrbePlate(
                modifier = Modifier
                    .fullBleed(4.dp),
                radius = 26.dp,
                padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                spacing = 0.dp,
            ) {
                BiologyOthersPlateOrbe(profile = profile, nav = nav, state = state)
            }
        }
    }

    // 5. RÉSUMÉ DU BILAN
    item(key = "nudge") { BiologyNudge(bio = bio, container = container, ui = ui, nav = nav, now = now) }

    // 6. FOOTER
    item(key = "disclaimer") {
        // Days from today to the Monday after now.monday. With now.monday on a Monday and today
        // the Thursday of that week, the result is 4. The count is taken again each time this item
        // recomposes, using the system default time zone.
        val nextUpdateIn = ChronoUnit.DAYS
            .between(LocalDate.now(), now.monday.plusWeeks(1))
        Column(
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The update line is shown only with a computed age, while the disclaimer below is
            // always shown.
            if (bio?.age != null) {
                Text(
                    buildAnnotatedString {
                        append("Prochaine mise à jour dans ")
                        withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold)) {
                            append(
                                "$nextUpdateIn jour${if (nextUpdateIn > 1) "s" else ""}",
                            )
                        }
                    },
                    style = OType.caption,
                )
            }
            Text(
                "Âge biologique indicatif, calculé à partir de normes publiques simplifiées et, si tu " +
                    "l'ajoutes, de ton bilan sanguin (PhenoAge, Levine 2018). Ce n'est pas un avis médical.",
                style = OType.small.copy(color = O.text3),
            )
        }
    }
}
