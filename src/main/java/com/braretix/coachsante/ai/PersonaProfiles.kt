/*
 * Builds the persona paragraph of the system prompt. The simple form writes a label, its tone
 * prompt and the shared rules. The mix form returns the primary persona's block when no secondary
 * touch is set. Otherwise it describes the primary persona, the touch and its dosage, then adds a
 * voice instruction chosen from the optional drawn voice, followed by the serious-topic exception
 * and the shared rules.
 */
package com.braretix.coachsante.ai

private const val RULES = "Cette personnalité règle le ton, la longueur, la quantité de " +
    "chiffres et la forme des conseils, du premier au dernier mot. " +
    "Elle ne change ni les faits, ni l'exactitude, ni les règles de " +
    "sécurité (jamais de diagnostic, jamais de conséquence médicale inventée)."

private const val SERIOUS_RULE = "Exception : tout ce qui est sérieux (maladie, symptôme, " +
    "signe à surveiller, alerte santé, question médicale, détresse) se dit toujours " +
    "dans la voix de la personnalité principale, sans la touche."

/** Bloc de personnalité : [label] = l'identité affichée, [prompt] = la consigne
 *  de ton, suivis des règles communes. */
fun personaSystemBlock(label: String, prompt: String): String = buildString {
    append("Personnalité choisie : « ").append(label).append(" » — ")
    append(prompt).append('\n')
    // These four appends write the same text as RULES, so a change to one must be copied to the
    // other to keep both blocks alike.
    append("Cette personnalité règle le ton, la longueur, la quantité de ")
    append("chiffres et la forme des conseils, du premier au dernier mot. ")
    append("Elle ne change ni les faits, ni l'exactitude, ni les règles de ")
    append("sécurité (jamais de diagnostic, jamais de conséquence médicale inventée).")
}

/** Bloc de personnalité d'un mélange : sans touche secondaire, le bloc de la
 *  principale seul. Sinon, la principale, la touche et son dosage ; [voice]
 *  impose la voix de cette réponse-ci, null laisse le modèle doser lui-même. */
fun personaSystemBlock(mix: PersonaMix, voice: Persona? = null): String {
    val p = mix.primary
    // With no touch, the dose is ignored and the primary's own block is returned.
    val t = mix.touch ?: return p.systemBlock()
    val d = mix.dose
    return buildString {
        append("Personnalité principale : « ${p.label} » — ${p.prompt}\n")
        // The two shares always add up to 100: a dose of 20 gives the primary 80 % and the touch
        // 20 %.
        append(
            "Touche de personnalité secondaire : « ${t.label} », dosage « ${d.label} » (" +
                "${d.split} : ${p.label} ${100 - d.percent} %, ${t.label} ${d.percent} %).\n"
        )
        append("Ton de la secondaire, pour mémoire : ${t.prompt}\n")
        // Null asks the model to blend by itself. A voice equal to the touch makes the whole
        // answer use the touch's tone. Any other value, the primary included, gives the primary
        // voice.
        when {
            voice == null -> append(
                "Garde la voix de ${p.label} comme socle et prends le ton de ${t.label} " +
                    "dans environ ${d.percent} % de tes formulations (quelques phrases, une tournure, " +
                    "une conclusion), jamais au point de brouiller ${p.label}. "
            )
            voice == t -> append(
                "Tirage pour CETTE réponse : c'est la voix de ${t.label} qui parle (la touche). " +
                    "Écris toute la réponse dans le ton de ${t.label}, en gardant le fond et les " +
                    "priorités de ${p.label}. "
            )
            else -> append(
                "Tirage pour CETTE réponse : c'est la voix de ${p.label} (la principale). " +
                    "Écris toute la réponse dans le ton de ${p.label}, sans la touche ; sur l'ensemble " +
                    "des réponses, environ ${d.percent} % sont dans la voix de ${t.label}. "
            )
        }
        // Comes after the voice instruction so serious topics keep the primary voice even when the
        // draw picked the touch.
        append(SERIOUS_RULE).append('\n')
        append(RULES)
    }
}
