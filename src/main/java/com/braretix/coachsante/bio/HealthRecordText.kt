package com.braretix.coachsante.bio

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.healthconnect.HealthDevices
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Version texte du dossier de santé de la personne (médicaments, conditions, bilans de sang,
 * documents de santé), destinée à l'IA du chat.
 *
 * Seuls le titre, le type et la date de chaque document sont inclus ; le détail d'un document
 * se lit à la demande via l'outil `get_health_documents`.
 */
object HealthRecordText {

    /** Consignes de prudence ajoutées à la fin du dossier de santé (FR). */
    const val CAUTION = "Règles de prudence : ce sont les déclarations de la personne, pas un dossier médical vérifié. Tiens-en compte dans tes conseils (effort, sommeil, alimentation, allergies, fatigue possible liée à un traitement), mais n'en parle que si c'est utile. Ne pose aucun diagnostic, ne propose jamais de commencer, arrêter, changer la dose ou le moment d'un médicament, et n'en recommande aucun : tu peux seulement rappeler ce que la personne a noté elle-même (« tu as noté que ton médecin t'a prescrit… ») et l'inviter à voir son médecin ou son pharmacien pour toute question sur un traitement. Reste discret et bienveillant sur la santé mentale."

    /**
     * Shared formatter for every date in the block: day, month spelled out in French, then year.
     * DateTimeFormatter is immutable, so one instance serves all calls.
     */
    private val frDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

    /** Une ligne de médicament pour le prompt. */
    fun medicationLine(m: Medication): String = buildString {
        append("- ").append(m.title.ifBlank { "Médicament sans nom" }).append(" : ")
        // The label follows " : " in mid-sentence, so only its first letter is lowercased.
        append(m.frequencyLabel.replaceFirstChar { it.lowercase() })
        m.category?.let { append(" · catégorie ").append(it.label) }
        m.start?.let { append(" · depuis le ").append(it.format(frDate)) }
        if (m.reason.isNotBlank()) append(" · raison notée : « ").append(m.reason).append(" »")
    }

    /** Une ligne de condition / trouble / ressenti (diagnostiqué ou non). */
    fun conditionLine(c: Condition): String {
        val state = when (c.diagnosed) {
            true -> " (diagnostiqué)"
            // This wording tells the model never to present a self-reported feeling as an illness.
            // An unknown status (null) adds nothing.
            false -> " (NON diagnostiqué : ressenti de la personne, à ne jamais présenter comme une maladie)"
            null -> ""
        }
        val note = c.note.takeIf { it.isNotBlank() }?.let { " (note : « $it »)" } ?: ""
        return "- ${c.kind.label} : ${c.name}$state$note"
    }

    /**
     * Message du chat pour un problème de santé mentale non diagnostiqué : le coach pose ses
     * questions, aide à mieux décrire, et rappelle clairement que ce n'est pas un diagnostic.
     */
    fun undiagnosedQuestion(c: Condition): String =
        "Je viens de noter dans mon dossier de santé « ${c.name} » (santé mentale), sans diagnostic " +
            "d'un professionnel. Aide-moi à mieux décrire ce que je vis : pose-moi tes questions " +
            "une par une (pourquoi je pense ça, depuis quand ça a commencé, quand c'est arrivé " +
            "la dernière fois, comment ça se manifeste, ce qui le déclenche ou l'apaise, ce que ça " +
            "change dans mon sommeil, mon énergie et mon quotidien). Retiens l'essentiel avec " +
            "remember. À la fin, rappelle-moi clairement que ce n'est pas un diagnostic, que je " +
            "devrais en parler à un médecin ou un psychologue, et que ça te permet seulement de " +
            "mieux comprendre ma situation."

    /** Résumé compact des bilans sanguins : date du dernier bilan et dernière valeur connue de chaque marqueur. */
    fun bloodLines(tests: List<BloodTest>): List<String> {
        if (tests.isEmpty()) return emptyList()
        // Sorting by date makes `last` the most recent test, and `latest` receives the tests in
        // date order.
        val sorted = tests.sortedBy { it.date }
        val last = sorted.last()
        val lines = mutableListOf<String>()
        // The count covers every test passed in. The "s" suffix is added only when there is more
        // than one.
        lines += "${tests.size} bilan${if (tests.size > 1) "s" else ""} sanguin${if (tests.size > 1) "s" else ""}, " +
            "le dernier le ${last.localDate.format(frDate)}${last.lab?.let { " ($it)" } ?: ""}. " +
            "Dernière valeur connue de chaque marqueur :"
        // Markers are listed in enum declaration order so the text is stable between calls. Values
        // are formatted with a French decimal comma: 5.25 becomes "5,3", while the reference
        // bounds are printed without decimals.
        BloodStore.latest(sorted).entries.sortedBy { it.key.ordinal }.forEach { (m, dv) ->
            lines += "- ${m.short} : ${"%.1f".format(Locale.FRENCH, dv.second)} ${m.unit} " +
                "(${m.status(dv.second.toDouble()).lowercase()} selon les repères " +
                "${"%.0f".format(Locale.FRENCH, m.refLow)}–${"%.0f".format(Locale.FRENCH, m.refHigh)}, " +
                "le ${dv.first.format(frDate)})"
        }
        return lines
    }

    /**
     * Bloc complet du dossier de santé pour le prompt, ou null si rien n'a été renseigné.
     * @param devices lignes d'appareils / mesures Health Connect déjà formatées (optionnel).
     */
    fun build(
        record: MedicalRecord,
        blood: List<BloodTest>,
        docs: List<HealthDoc>,
        devices: List<String> = emptyList(),
    ): String? {
        // Returning null, rather than only the caution text, lets the caller leave the whole block
        // out when nothing is recorded.
        if (record.isEmpty && blood.isEmpty() && docs.isEmpty() && devices.isEmpty()) return null
        val sb = StringBuilder("Dossier de santé (noté par la personne dans l'app) :")
        if (record.medications.isNotEmpty())
            sb.append("\nMédicaments et traitements :\n")
                .append(record.medications.joinToString("\n") { medicationLine(it) })
        if (record.conditions.isNotEmpty())
            sb.append("\nConditions et troubles :\n")
                .append(record.conditions.joinToString("\n") { conditionLine(it) })
        bloodLines(blood).takeIf { it.isNotEmpty() }?.let {
            // The summary sentence stays on the heading line, and each marker follows on its own
            // line.
            sb.append("\nBilans sanguins : ").append(it.joinToString("\n"))
        }
        if (devices.isNotEmpty())
            sb.append("\nAppareils de santé connectés (mesures lues dans Health Connect) :\n")
                .append(devices.joinToString("\n"))
        if (docs.isNotEmpty())
            sb.append("\nDocuments de santé (détail avec get_health_documents) : ")
                .append(docs.take(8).joinToString(" ; ") {
                    "${it.title} (${it.docKind.label.lowercase()}, ${it.localDate.format(frDate)})"
                })
        // When a block is produced, the caution rules always come last.
        sb.append("\n").append(CAUTION)
        return sb.toString()
    }

    /** Charge tout depuis le stockage et formate, borné à maxChars caractères ; null en cas d'erreur. */
    suspend fun load(db: AppDatabase, maxChars: Int = 4000): String? = runCatching {
        val record = MedicalStore(db.kv()).get()
        val blood = BloodStore(db).all()
        val docs = HealthDocStore(db).all()
        val devices = HealthDevices.get(db.kv())
        build(record, blood, docs, HealthDevices.aiLines(devices, ZoneId.systemDefault()))?.take(maxChars)
    }.getOrNull()
}
