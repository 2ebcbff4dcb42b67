package com.braretix.coachsante.ai

import java.text.Normalizer

/** Le mix complet : une âme + une touche optionnelle. */
data class PersonaMix(
    val primary: Persona,
    val secondary: Persona? = null,
    val dose: MixDose = MixDose.SOME,
) {
    /** Touche effective : null si absente ou incompatible avec l'âme. */
    val touch: Persona? get() = secondary?.takeIf { PersonaPairs.compatible(primary, it) }

    /**
     * La voix d'UN message, choisie de façon DÉTERMINISTE (même graine = même voix).
     * Les sujets sérieux forcent l'âme pure.
     */
    fun voiceFor(seed: String, serious: Boolean = false): Persona {
        val t = touch ?: return primary
        // Serious topics are checked before the bucket so that dose can never override them.
        if (serious) return primary
        // bucket is in 0..99, so a percent of 0 never picks the touch and 100 always does. With
        // 30, buckets 0..29 give the touch, which is about 30 % of seeds.
        return if (bucket(seed) < dose.percent) t else primary
    }

    /** Bloc à coller au system prompt. */
    fun systemBlock(voice: Persona? = null): String = personaSystemBlock(this, voice)

    companion object {
        /** Déterministe (FNV-1a puis brassage), indépendant de hashCode ; résultat dans 0..99. */
        fun bucket(seed: String): Int {
            // FNV-1a 64-bit offset basis, written as a signed literal because it exceeds
            // Long.MAX_VALUE. An empty seed skips the loop and still lands in one fixed bucket.
            var h = -0x340d631b7bdddcdbL
            // Hashes UTF-16 chars rather than UTF-8 bytes, so for non-ASCII text the result
            // differs from byte-wise FNV-1a.
            for (ch in seed) { h = h xor ch.code.toLong(); h *= 0x100000001b3L }
            // MurmurHash3 fmix64 finalizer (constants negated to fit Long), which spreads similar
            // seeds across buckets.
            h = h xor (h ushr 33); h *= -0xae502812aa7333L
            h = h xor (h ushr 33); h *= -0x3b314601e57a13adL
            h = h xor (h ushr 33)
            // floorMod keeps negative hashes in 0..99, where % would return values from -99 to 99.
            return Math.floorMod(h, 100L).toInt()
        }

        /** Le sujet appelle-t-il une vraie vigilance de santé ? */
        fun seriousText(text: String): Boolean {
            // œ and the curly apostrophe are replaced before NFD because NFD does not split œ.
            // Stripping the marks turns "fièvre" into "fievre", so SERIOUS is written lowercase
            // and unaccented.
            val n = text.lowercase()
                .replace("œ", "oe").replace('’', '\'')
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("\\p{M}+"), "")
            return SERIOUS.containsMatchIn(n)
        }

        // Unanchored substring match: "malad" also catches "maladie". "mal (a|au|aux) " requires a
        // trailing space, so "mal a la tete" matches but text ending in "mal a" does not.
        private val SERIOUS = Regex(
            "malad|fievre|symptom|douleur|j'ai mal|mal (a|au|aux) " +
                "|palpitation|arythm|tachycard|coeur (qui |s'emball|bat trop|rapide)|" +
                "essouffl|malaise|vertige|evanoui|urgence|" +
                "medecin|docteur|hopital|diagnostic|cancer|infection|covid|grippe|" +
                "blessure|blesse|saign|tension arterielle|hypertension|saturation|spo2|" +
                "prise de sang|bilan sanguin|medicament|" +
                "enceinte|grossesse|suicid|depress|crise d'angoisse|crise de panique"
        )
    }
}
