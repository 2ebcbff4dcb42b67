package com.braretix.coachsante.onboarding

import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import java.time.LocalDate
import java.time.Period

/** Brouillon éditable du profil. */
data class ProfileDraft(
    val firstName: String = "",
    /** Date de naissance au format JJ/MM/AAAA — jamais d'âge saisi. */
    val birthDate: String = "",
    val sex: Sex? = null,
    val heightCm: String = "",
    val weightKg: String = "",
    val sleepNeedMinutes: Int? = null,
) {
    /**
     * Erreurs affichées par champ. Hors mode [strict] (saisie en cours), une date n'est
     * signalée invalide qu'une fois ses 8 chiffres saisis, et les champs manquants ne
     * sont pas signalés.
     */
    fun errors(
        today: LocalDate = LocalDate.now(),
        strict: Boolean = true,
    ): Map<ProfileField, String> {
        val out = mutableMapOf<ProfileField, String>()

        if (strict && firstName.isBlank()) out[ProfileField.FIRST_NAME] = "Indique ton prénom."

        // Digits are counted ignoring separators, so "12/03/19" gives 6 and stays unflagged while
        // typing.
        val birthDigits = birthDate.count { it.isDigit() }
        when {
            birthDate.isBlank() -> if (strict) out[ProfileField.BIRTH_DATE] = "Indique ta date de naissance."
            BirthDates.parse(birthDate, today) == null ->
                if (!strict) {
                    if (birthDigits == 8) out[ProfileField.BIRTH_DATE] = "Date invalide (JJ/MM/AAAA, entre 10 et 110 ans)."
                } else {
                    out[ProfileField.BIRTH_DATE] = "Date invalide (JJ/MM/AAAA, entre 10 et 110 ans)."
                }
        }

        if (strict && sex == null) out[ProfileField.SEX] = "Choisis une réponse."

        // Height and weight are optional: blank is never an error, even in strict mode, but a
        // typed value is checked in both modes.
        if (heightCm.isNotBlank() && parseHeight(heightCm) == null) out[ProfileField.HEIGHT] = "Entre 100 et 250 cm."
        if (weightKg.isNotBlank() && parseWeight(weightKg) == null) out[ProfileField.WEIGHT] = "Entre 25 et 300 kg."
        return out
    }

    fun isComplete(today: LocalDate = LocalDate.now()): Boolean = errors(today, strict = true).isEmpty()

    /**
     * Applique le brouillon au [base] ; prénom, date de naissance et sexe vides conservent
     * la valeur existante, taille et poids sont remplacés par leur valeur analysée.
     */
    fun applyTo(
        base: Profile,
        today: LocalDate = LocalDate.now(),
    ): Profile {
        // Age uses the same today as validation and counts only full years elapsed.
        val date = BirthDates.parse(birthDate, today)
        // Height, weight and sleep need are always overwritten, so a blank or out-of-range entry
        // clears the stored value.
        return base.copy(
            firstName = firstName.trim().ifBlank { null } ?: base.firstName,
            birthDate = date?.toString() ?: base.birthDate,
            age = date?.let { Period.between(it, today).years } ?: base.age,
            sex = sex ?: base.sex,
            heightCm = parseHeight(heightCm),
            weightKgManual = parseWeight(weightKg),
            sleepNeedMinutes = sleepNeedMinutes,
        )
    }

    companion object {
        fun parseHeight(s: String): Int? = s.trim().toIntOrNull()?.takeIf { it in 100..250 }

        /**
         * A comma is accepted as the decimal separator, so "72,5" gives 72.5. Both bounds are
         * inclusive.
         */
        fun parseWeight(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in 25.0..300.0 }

        /**
         * UNSPECIFIED becomes null, so strict errors ask again. Whole weights show as "72" and
         * others as "72,5", which parseWeight reads back.
         */
        fun from(p: Profile): ProfileDraft =
            ProfileDraft(
                firstName = p.firstName.orEmpty(),
                // Stocké en ISO (AAAA-MM-JJ) → affiché en JJ/MM/AAAA ; jamais d'âge affiché.
                birthDate =
                    p.birthDate
                        ?.let { runCatching { BirthDates.format(LocalDate.parse(it)) }.getOrNull() }
                        .orEmpty(),
                sex = p.sex.takeIf { it != Sex.UNSPECIFIED },
                heightCm = p.heightCm?.toString().orEmpty(),
                weightKg = p.weightKgManual?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString().replace('.', ',') }.orEmpty(),
                sleepNeedMinutes = p.sleepNeedMinutes,
            )
    }
}
