package com.braretix.coachsante.onboarding

/** Champs du profil vérifiés par [ProfileDraft.errors]. */
enum class ProfileField { FIRST_NAME, BIRTH_DATE, SEX, HEIGHT, WEIGHT }
