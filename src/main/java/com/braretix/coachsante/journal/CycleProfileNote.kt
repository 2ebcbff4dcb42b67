/*
 * Returns a gentle French message, in the voice of the chosen persona, for a profile marked «
 * homme » that tracks a cycle.
 */
package com.braretix.coachsante.journal

import com.braretix.coachsante.ai.Persona

/**
 * Note douce quand le profil indique « homme » et que le cycle est suivi.
 */
object CycleProfileNote {
    /**
     * Each persona maps straight to a fixed string. The function does not check the profile or the
     * tracking itself, so callers decide when to show it. The `when` has no `else` branch, so
     * adding a `Persona` value breaks the build until a line is added here.
     */
    fun line(persona: Persona): String = when (persona) {
        Persona.FRIEND   -> "Ton profil dit « homme ». Si tu as un cycle, je le suis avec toi, sans souci. Sinon, tu peux corriger ton profil."
        Persona.GUARDIAN -> "Ton profil indique « homme ». Je suis ton cycle avec la même attention ; vérifie juste que ton profil est à jour."
        Persona.ANALYST  -> "Profil « homme », suivi du cycle activé : je calcule tes phases à partir des règles notées. Si ton profil est faux, corrige-le, mes calculs s'en servent."
        Persona.COACH    -> "Profil : homme. Suivi du cycle : activé. Si c'est voulu, on continue. Sinon, direction ton profil."
        Persona.TEASE    -> "Bah alors, tu m'avais pas dit que t'étais un garçon ? Je te taquine : si tu as un cycle, je le suis avec toi."
        Persona.ZEN      -> "Ton profil dit « homme ». Chaque corps a son rythme : si tu as un cycle, je l'accompagne en douceur."
        Persona.CHEER    -> "Ton profil dit « homme », mais aucun problème : si tu as un cycle, on le suit ensemble !"
        Persona.SAGE     -> "Ton profil dit « homme ». Le corps ne lit pas les cases : si tu as un cycle, je le suis avec toi."
    }
}
