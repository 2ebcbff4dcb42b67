package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.data.prefs.SituationKind
import com.braretix.coachsante.data.prefs.SituationPeriod
import com.braretix.coachsante.data.prefs.SituationStore
import com.braretix.coachsante.data.prefs.Situations
import com.braretix.coachsante.onboarding.ProfileDraft
import java.time.LocalDate

/**
 * Applique le brouillon au profil, écrit les situations saisies, enregistre le profil,
 * puis reporte le prénom dans les réglages d'intelligence avant de passer à la suite.
 */
internal suspend fun saveProfileStep(
    draft: ProfileDraft,
    container: AppContainer,
    onNext: () -> Unit,
    situations: SituationStore,
    love: MutableState<String?>,
    loveAgo: MutableState<Long?>,
    work: MutableState<String?>,
    workAgo: MutableState<Long?>,
) {
    val current = container.settings.current()
    val profile = draft.applyTo(current.profile)
    val today = LocalDate.now()
    // If reading the stored situations fails, none count as current, so every non-null choice is
    // added.
    val ambiantes = runCatching { situations.all() }.getOrDefault(emptyList())

    // Une situation n'est ajoutée que si elle diffère de la période en cours pour ce type.
    var persisted = profile
    for ((kind, value, ago) in listOf(
        Triple(SituationKind.LOVE, love.value, loveAgo.value),
        Triple(SituationKind.WORK, work.value, workAgo.value),
    )) {
        if (value == null) continue
        if (Situations.current(ambiantes, kind)?.value == value) continue
        // A null delay counts as zero when computing the start date.
        val le = Situations.approxDate(today, ago ?: 0)
        // Un échec d'écriture n'empêche pas la mise à jour du profil.
        runCatching {
            situations.add(SituationPeriod(kind, value, le.toString(), true, System.currentTimeMillis()))
        }
        // Only the love situation is copied onto the profile; work goes only to the store. A
        // skipped love value leaves the profile's fields as they were.
        if (kind == SituationKind.LOVE) {
            persisted = persisted.copy(relationship = value, relationshipSince = le.toString())
        }
    }
    container.settings.setProfile(persisted)
    val prenom = profile.firstName
    if (prenom != null) {
        // A failure here is swallowed, so onNext still runs after the profile is saved.
        runCatching {
            val store = IntelligenceStore(container.db)
            store.save(store.get().copy(firstName = prenom))
        }
    }
    onNext()
}
