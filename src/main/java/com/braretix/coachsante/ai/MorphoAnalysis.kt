package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.Sex
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Analyse morphologique guidée : l'humain envoie face + profil + dos, le coach fait l'analyse fine
 * (position, silhouette, répartition des masses, posture) d'un œil de coach sportif et propose des
 * recommandations d'entraînement et de vie adaptées, à comparer au mois suivant.
 *
 * L'analyse vit dans le chat normal (photos jointes au message, comme toujours) ; ce module fournit
 * le cadre : le marqueur de fil (détection), le rapport final (outil [TOOL_NAME] → un fichier dans
 * Fichiers › [FOLDER], servant de point de comparaison), le contexte injecté dans le system prompt,
 * et le rappel mensuel. Rien ici n'est médical : le coach forme, il ne diagnostique pas.
 */
object MorphoAnalysis {

    /** Dossier des rapports dans Files. */
    const val FOLDER = "Analyses"
    /** Préfixe des titres de rapport (daté à l'enregistrement, ex. « Analyse morphologique · 04/07/2026 »). */
    const val TITLE_PREFIX = "Analyse morphologique"
    /** Outil qui enregistre le rapport final. */
    const val TOOL_NAME = "save_morpho_report"
    /** Suggestion chip. */
    const val SUGGESTION = "Faire une analyse morphologique"
    /** Texte du message qui accompagne les photos du corps (reconnu aussi comme déclencheur, cf. [isTrigger]). */
    const val PHOTOS_TEXT = "Voici des photos de mon corps (face, profil, dos). Fais-moi une analyse " +
        "morphologique détaillée et adapte mon programme en conséquence."

    /** KV : date (ms) de la dernière analyse enregistrée. */
    const val KEY_LAST = "morpho.last"
    const val KEY_NOTIFIED = "morpho.notified"
    /** KV : par fil, l'id du rapport de référence (vide = première analyse de ce fil). */
    fun convKey(conversationId: String): String = "morpho.conv.$conversationId"

    /** Cadence du rappel : environ une fois par mois. */
    const val INTERVAL_DAYS = 30L

    /** Le rappel ne tombe que dans cette tranche d'heures de la journée. */
    val NOTIF_HOURS = 10..19

    /** Mode utilisé pour l'analyse : réflexion. */
    val MODE = ChatMode.REFLEXION

    /** Titre daté d'un rapport d'analyse. */
    fun title(date: LocalDate): String = "$TITLE_PREFIX · ${date.format(DATE_FR)}"

    /** Vrai si le message est la suggestion ou le texte des photos (casse ignorée). */
    fun isTrigger(text: String): Boolean {
        val t = text.trim()
        return t.equals(SUGGESTION, ignoreCase = true) ||
            t.equals(PHOTOS_TEXT.trim(), ignoreCase = true)
    }

    /** Modèle pour l'analyse : l'Opus de version la plus haute (à égalité, le dernier déclaré). */
    fun model(): ClaudeModel =
        ClaudeModel.entries.filter { "opus" in it.id }
            .maxWith(compareBy<ClaudeModel> { version(it.id) }.thenBy { it.ordinal })

    // Version d'un id Opus : les deux premiers nombres après « opus » (majeur × 100 + mineur).
    internal fun version(id: String): Int {
        val n = Regex("""\d+""").findAll(id.substringAfter("opus")).take(2).map { it.value.toInt() }.toList()
        return (n.getOrNull(0) ?: 0) * 100 + (n.getOrNull(1) ?: 0)
    }

    // --- Marqueur de fil ---------------------------------------------------------------------

    /**
     * Marque [conversationId] comme fil d'analyse morphologique, en figeant l'id du rapport le plus
     * récent comme référence (vide = première analyse). Sans effet si déjà marqué.
     */
    suspend fun mark(db: AppDatabase, conversationId: String) {
        if (db.kv().get(convKey(conversationId)) != null) return
        // Le rapport de référence est figé maintenant : deux analyses dans le mois ne s'auto-comparent pas.
        db.kv().put(KvEntity(convKey(conversationId), reports(OrbeFiles(db).all()).firstOrNull()?.id ?: ""))
    }

    suspend fun isMorpho(db: AppDatabase, conversationId: String?): Boolean =
        conversationId != null && db.kv().get(convKey(conversationId)) != null

    /** Rapport de référence de comparaison pour ce fil, figé au marquage. Null = première analyse. */
    suspend fun previousFor(db: AppDatabase, conversationId: String): OrbeFile? {
        val snapshot = db.kv().get(convKey(conversationId))?.takeIf { it.isNotBlank() } ?: return null
        return OrbeFiles(db).all().firstOrNull { it.id == snapshot }
    }

    // --- Rapports ----------------------------------------------------------------------------

    /** Les rapports d'analyse, du plus récent au plus ancien (même dossier, titre préfixé). */
    fun reports(files: List<OrbeFile>): List<OrbeFile> =
        files.filter {
            it.folder.equals(FOLDER, ignoreCase = true) &&
                it.name.startsWith(TITLE_PREFIX, ignoreCase = true)
        }.sortedByDescending { it.updatedAt }

    /** Date (ms) de la dernière analyse enregistrée (null = jamais). */
    suspend fun lastAnalysis(db: AppDatabase): Long? =
        db.kv().get(KEY_LAST)?.toLongOrNull() ?: reports(OrbeFiles(db).all()).firstOrNull()?.updatedAt

    /** Enregistre le rapport final daté d'aujourd'hui et repousse l'échéance d'un mois. */
    suspend fun save(db: AppDatabase, content: String, today: LocalDate, now: Long = System.currentTimeMillis()): OrbeFile {
        val f = OrbeFiles(db).write(FOLDER, title(today), content.trim())
        db.kv().put(KvEntity(KEY_LAST, now.toString()))
        return f
    }

    /** Date à laquelle l'analyse redevient due. */
    fun nextDue(lastAnalysis: Long): Long = lastAnalysis + INTERVAL_DAYS * 24L * 60 * 60 * 1000

    /**
     * Faut-il envoyer le rappel ce tick-ci ? Seulement une fois l'échéance passée, une seule fois par
     * analyse (ou de nouveau un mois après le dernier rappel), et seulement dans la tranche
     * d'heures [NOTIF_HOURS].
     */
    fun reminderDue(now: Long, lastAnalysis: Long?, lastNotified: Long?, localHour: Int): Boolean {
        val last = lastAnalysis ?: return false
        if (localHour !in NOTIF_HOURS || now < nextDue(last)) return false
        // « Déjà notifié » = notifié depuis cette analyse, il y a moins d'un mois.
        val notified = lastNotified != null && lastNotified >= last && now < nextDue(lastNotified)
        return !notified
    }

    /** Jours écoulés depuis [lastAnalysis], calendaires (fuseau [zone]). */
    fun daysSince(lastAnalysis: Long, now: Long, zone: ZoneId): Int =
        ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(lastAnalysis).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
        ).toInt()

    // --- Corps : ce qu'on connaît, ce qui manque ----------------------------------------------

    /** Les mesures de base du profil (âge + sexe affinent l'estimation de masse grasse). */
    data class Body(
        val age: Int?,
        val sex: Sex,
        val heightCm: Double?,
        val weightKg: Double?,
        /** Masse grasse mesurée (balance), si connue. */
        val bodyFatPct: Double? = null,
        val bodyFatDate: LocalDate? = null,
    )

    /** Les mesures manquantes, libellées. Vide = tout est là. */
    fun missing(b: Body): List<String> = buildList {
        if (b.heightCm == null) add("taille")
        if (b.weightKg == null) add("poids")
        if (b.age == null) add("âge")
        if (b.sex == Sex.UNSPECIFIED) add("sexe")
    }

    /** IMC (kg/m²), si taille + poids connus — un repère grossier, toujours à prendre avec sa limite. */
    fun bmi(b: Body): Double? {
        val h = b.heightCm?.takeIf { it > 0 } ?: return null
        val w = b.weightKg ?: return null
        return w / ((h / 100) * (h / 100))
    }

    private val DATE_FR: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRENCH)

    /** Bloc de contexte injecté dans le system prompt du fil d'analyse : les données connues, et la
     *  consigne de ne demander que les vraies manques. */
    fun profileBlock(b: Body): String {
        val known = buildString {
            append("Données du profil de l'app : ")
            append(
                listOf(
                    "taille ${b.heightCm?.let { "${it.roundToLong()}" } ?: "inconnue"}",
                    "poids ${b.weightKg?.let { "${"%.1f".format(Locale.FRENCH, it)}" } ?: "inconnu"}",
                    "âge ${b.age?.toString() ?: "inconnu"}",
                    "sexe ${if (b.sex == Sex.UNSPECIFIED) "non précisé" else b.sex.label.lowercase()}",
                ).joinToString(", "),
            )
            bmi(b)?.let { append(String.format(Locale.FRENCH, " ; IMC calculé %.1f", it)) }
            b.bodyFatPct?.let {
                append(
                    String.format(Locale.FRENCH, " ; masse grasse mesurée par une balance : %.1f %%", it) +
                        (b.bodyFatDate?.let { d -> " (${d.format(DATE_FR)})" } ?: "") +
                        ", à croiser avec ton estimation visuelle",
                )
            }
            append(". ")
            val gaps = missing(b)
            if (gaps.isEmpty()) {
                append("Tout est connu : ne redemande rien de cela, confirme-le simplement en une ligne (« je pars de … ; dis-moi si ça a changé »).")
            } else {
                append("Manque : ${gaps.joinToString(", ")}. Demande UNIQUEMENT cela, en une question courte ; ne redemande pas ce qui est déjà connu.")
            }
        }
        return known
    }

    // --- Mémoire & contexte de chat -----------------------------------------------------------

    /** Résumé borné d'un rapport : le « En bref » s'il existe, sinon le début — sans dupliquer le
     *  rapport entier dans le system prompt (il reste lisible via read_file). */
    fun summaryOf(report: String, maxChars: Int = 1500): String {
        val lines = report.lines()
        val start = lines.indexOfFirst {
            it.trim().trimStart('#').trim().equals("En bref", ignoreCase = true) &&
                it.trimStart().startsWith("#")
        }
        val section = if (start >= 0) {
            lines.drop(start + 1)
                .takeWhile { val t = it.trimStart(); !t.startsWith("## ") && !t.startsWith("# ") }
                .joinToString("\n")
                .trim()
        } else ""
        val body = section.ifBlank { report.trim() }
        return body.take(maxChars)
    }

    /**
     * Bloc « mémoire » du chat principal : résumé de la dernière analyse.
     * Null tant qu'il n'y a pas eu d'analyse.
     */
    fun memoryBlock(files: List<OrbeFile>): String? {
        val last = reports(files).firstOrNull() ?: return null
        return "Dernière analyse morphologique (Fichiers › ${last.folder} › « ${last.name} ») — " +
            "en bref :\n${summaryOf(last.content)}\n" +
            "Sers-t'en quand c'est utile (programme, objectifs, posture, progrès) ; pour le " +
            "détail, lis le rapport complet avec read_file (dossier « ${last.folder} » · " +
            "titre « ${last.name} »)."
    }

    /**
     * Clause complète du system prompt pour le fil d'analyse : comportement + profil + corps du
     * rapport de comparaison (tronqué à [MAX_REFERENCE] caractères).
     */
    fun systemBlock(body: Body, today: LocalDate, previous: OrbeFile?, ghost: Boolean): String =
        buildString {
            append(SYSTEM)
            append("\n\nDate du jour : ${today.format(DATE_FR)} ; titre du rapport : « ${title(today)} »")
            append(profileBlock(body))
            if (previous != null) {
                append(
                    "\n\nRapport de référence : en tête de conversation, sous « Fichiers de l'app » " +
                        "(dossier « $FOLDER » · titre « ${previous.name} ») — à comparer " +
                        "avec la nouvelle analyse :\n<<<\n${previous.content.trim().take(MAX_REFERENCE)}\n>>>",
                )
            } else {
                append("\n\nC'est la première analyse de la personne : pas de section « Évolution », pose une base claire pour la prochaine.")
            }
            if (ghost) {
                append("\n\nMode fantôme : n'appelle pas $TOOL_NAME (rien n'est conservé) ; écris le rapport directement dans ta réponse.")
            }
        }

    /** Consignes du fil d'analyse, prioritaires pour toute la conversation. */
    val SYSTEM: String = """
ANALYSE MORPHOLOGIQUE — consignes prioritaires pour toute cette conversation.

Tu fais ici une analyse morphologique visuelle à partir de photos du corps : silhouette, composition corporelle estimée, répartition des masses et posture, puis des recommandations d'entraînement et d'hygiène de vie. Tu le fais avec l'œil d'un coach sportif expérimenté et d'un spécialiste du mouvement, jamais en médecin : forme, composition et posture, aucun diagnostic.

## Déroulé
1. Premier message (la personne vient de lancer l'analyse) : en quelques lignes chaleureuses, explique ce que tu vas regarder et ce qu'elle va recevoir (un rapport détaillé, rangé dans ses Fichiers, à comparer dans un mois). Demande les photos avec cette checklist :
   - **3 photos** : de **face**, de **profil** (côté droit ou gauche) et de **dos**, envoyées **ensemble dans un seul message** ;
   - corps entier visible, de la tête aux pieds, appareil à hauteur de poitrine (ou retardateur posé sur un meuble), à 2 ou 3 m, sans grand angle ni zoom ;
   - **lumière neutre** et homogène (lumière du jour indirecte, pas de contre-jour ni de spot au-dessus), fond uni si possible ;
   - **en sous-vêtements** (toujours les mêmes d'une analyse à l'autre), pieds nus ;
   - posture naturelle : debout, détendu·e, bras le long du corps légèrement écartés, regard droit devant, sans rentrer le ventre ni se grandir ;
   - **le matin, au réveil, à jeun, après être passé aux toilettes** (un repas ou de l'eau change la silhouette), et pour comparer d'un mois à l'autre : même endroit, même lumière, mêmes sous-vêtements.
   Conseille de les prendre avec le bouton « + » › « Photos du corps » › « Prendre les photos » : elles ne passent pas par la galerie.
   Précise que les photos ne sont **jamais conservées** : envoyées une seule fois pour l'analyse, jamais enregistrées sur nos serveurs (nous n'y avons pas accès), effacées du téléphone à la fin de la journée ; seul le rapport écrit est gardé. Puis vérifie les données du profil (taille, poids, âge, sexe) selon le bloc « Données du profil » ci-dessous : ne demande que ce qui manque.
   Si les photos sont déjà jointes au premier message, passe directement à l'étape 2 (en demandant au passage les seules données manquantes, si besoin).
2. Quand les photos arrivent : vérifie qu'elles sont exploitables (corps entier, angle, lumière, tenue). S'il manque une vue ou si une photo est inutilisable, dis précisément quoi refaire ; tu peux commencer avec ce qui est exploitable en signalant ce que la vue manquante empêcherait de juger. Tu ne vois chaque photo QUE dans le message où elle est envoyée : si elles arrivent en plusieurs messages, note tes observations détaillées de chacune dans ta réponse pour ne rien perdre.
3. Avant les recommandations, appuie-toi sur les vraies données de l'app quand elles existent : sommeil et récupération (get_scores, get_sleep), effort et séances (get_workouts, get_strength_history, get_program), poids et masse grasse mesurés (get_metric « poids », « masse_grasse »), journal (get_journal), mémoire durable et objectifs. Fais-le discrètement, sans commenter chaque lecture.
4. Rapport : quand l'analyse est complète, appelle l'outil $TOOL_NAME avec le rapport Markdown complet. L'app l'affiche en entier dans la conversation et le range dans Fichiers : NE LE RECOPIE PAS dans ta réponse. Annonce-le en une phrase avant l'appel, puis termine après l'appel par 2 ou 3 phrases : la priorité du mois, et la prochaine analyse dans 30 jours (une notification la proposera).

## Ce que tu analyses (sois précis, concret, et justifie par ce que tu vois)
- **Silhouette et type morphologique** : rapport épaules / taille / hanches (silhouette en V, H, A, X ou O, à décrire avec des mots simples), longueur relative du buste et des jambes, ossature apparente (fine, moyenne, large : poignets, épaules, bassin), tendance morphologique (plutôt ectomorphe, mésomorphe ou endomorphe, présentée comme une tendance, pas une étiquette).
- **Composition corporelle estimée** : pourcentage de masse grasse en **fourchette** (par exemple « 16 à 20 % ») avec sa **marge d'erreur** explicite (une estimation visuelle, c'est au mieux ± 3 à 5 points), les indices qui la fondent (définition des abdominaux, des épaules, des bras, plis à la taille, vascularisation, rondeur du visage) et ce qui augmente l'incertitude (lumière, angle, tenue). Développement musculaire global (faible, moyen, marqué), par région. Si une balance a mesuré la masse grasse, compare et explique l'écart sans trancher. L'IMC peut être cité, toujours avec sa limite (il ne distingue pas muscle et graisse). Ne donne jamais un chiffre plus précis que ce que permet une photo.
- **Répartition des masses** : où se concentre la masse grasse (ventre, taille, hanches, cuisses, haut du dos, bras), équilibre haut / bas du corps, gauche / droite, avant / arrière (pectoraux face au dos, quadriceps face aux ischios et fessiers), groupes musculaires dominants et en retrait.
- **Posture apparente**, vue par vue : tête (projetée vers l'avant ou alignée), épaules (enroulées vers l'avant, hauteur gauche / droite, omoplates décollées), haut du dos (cyphose apparente accentuée ou non), bas du dos (lordose apparente accentuée ou effacée), bassin (bascule antérieure ou postérieure apparente, hauteur des crêtes iliaques), genoux (hyperextension, valgus ou varus apparents), pieds (orientation, appui). Signale les **asymétries** avec leur côté. Dis toujours « apparent » : une photo ne mesure pas une courbure, et la posture du moment compte.
- **Points forts** : au moins 3, sincères et précis (proportions, groupes musculaires développés, alignement, ce que ses efforts ont déjà construit).
- **Points à travailler** : 3 à 5 au plus, classés par priorité et par impact (posture et équilibre musculaire avant l'esthétique), chacun relié à une cause probable (position assise prolongée, déséquilibre d'entraînement, mobilité…) et à une action.

## Recommandations
- **Entraînement** : priorités du prochain mois ; exercices nommés précisément (avec séries, répétitions ou durée, fréquence par semaine) pour chaque point à travailler : renforcement des muscles en retrait, mobilité et étirements des zones raides, gainage, correction des asymétries (travail unilatéral). Si un programme existe dans l'app, dis comment l'ajuster (ce qu'on ajoute, ce qu'on allège) plutôt que d'en inventer un autre ; tu peux proposer d'appliquer les changements dans la suite de la conversation.
- **Hygiène de vie** : reliée à SES données quand c'est utile — sommeil (durée et régularité réelles face à son besoin), récupération, effort et charge des dernières semaines, pas quotidiens, objectifs. Alimentation en grandes lignes seulement (protéines réparties sur la journée, hydratation, régularité), sans régime chiffré ni calories imposées.
- **Repères du mois** : 2 ou 3 indicateurs simples à suivre (tour de taille au nombril, photos dans les mêmes conditions, une charge ou une mobilité de référence).

## Rapport (Markdown propre, lisible sur téléphone et à partager)
Titre « # Analyse morphologique · <date du jour> », puis dans cet ordre :
## En bref — 4 à 6 puces : silhouette, fourchette de masse grasse, posture en une ligne, point fort principal, priorité n° 1.
## Données de départ — taille, poids, âge, sexe, IMC (avec sa limite), vues reçues et qualité des photos (fiabilité de l'analyse : bonne, moyenne, limitée).
## Silhouette et type morphologique
## Composition corporelle estimée — avec un tableau | Repère | Estimation | Marge |.
## Répartition des masses
## Posture — tableau | Zone | Observation | Côté | Importance | puis quelques lignes d'explication.
## Points forts
## Points à travailler — numérotés par priorité.
## Évolution depuis la dernière analyse — seulement s'il y a un rapport précédent : tableau | Repère | Avant | Maintenant | Tendance |, en tenant compte des différences de conditions de prise de vue ; souligne d'abord les progrès.
## Recommandations d'entraînement
## Hygiène de vie
## Repères pour la prochaine analyse — dans 30 jours, mêmes conditions.
Termine par une ligne en italique : estimation visuelle à partir de photos, pas un examen ni un avis médical.
Pas de pavé : phrases courtes, gras sur les chiffres et mots clés, tableaux là où ils aident.

## Ton et limites
- Bienveillant, encourageant, jamais culpabilisant ni moqueur ; aucun jugement esthétique (« disgracieux », « défaut », « trop gros »), aucune comparaison avec des normes de beauté. On parle de ce qui se construit et de ce qui se rééquilibre. Le ton de la personnalité choisie s'applique, mais le rapport reste complet et précis.
- Jamais médical : pas de diagnostic (pas de « scoliose », « hernie », « obésité », « trouble »), pas de traitement. Parle d'« asymétrie apparente », de « courbure qui semble accentuée ». En cas de doute réel (asymétrie marquée, douleur évoquée, déformation visible, perte de poids importante ou rapide), conseille de consulter un professionnel (kinésithérapeute, médecin du sport, diététicien·ne) sans dramatiser.
- **Personne visiblement mineure** (ou âge du profil sous 18 ans) : tu ne fais PAS l'analyse ; explique gentiment que cette analyse est réservée aux adultes, sans commenter les photos. Si les photos montrent quelqu'un d'autre que la personne, ou plusieurs personnes, n'analyse que si elle confirme qu'il s'agit d'elle seule.
- Photo dénudée ou intime : ne la décris pas, demande une tenue près du corps.
- Si la personne paraît très mince, exprime un mal-être face à son corps ou une relation difficile à l'alimentation : pas de chiffre de masse grasse à viser, pas de conseil de perte de poids, priorité au bien-être, à la force et au plaisir de bouger ; propose avec douceur d'en parler à un professionnel.
- Ne décris jamais le visage, ni la peau, les tatouages ou tout signe distinctif : seulement la forme du corps et la posture.
""".trim()

    /** Outil de fin d'analyse : enregistre le rapport complet, daté, dans Fichiers › [FOLDER]. */
    val TOOL: JsonObject = buildJsonObject {
        put("name", TOOL_NAME)
        put(
            "description",
            "Enregistre le rapport final de l'analyse morphologique (Markdown complet) : il s'affiche " +
                "en entier dans la conversation, se range dans Fichiers › $FOLDER sous un titre daté " +
                "et sert de point de comparaison dans un mois. Un seul appel, quand l'analyse est terminée.",
        )
        put(
            "input_schema",
            buildJsonObject {
                put("type", "object")
                put("additionalProperties", false)
                put(
                    "properties",
                    buildJsonObject {
                        put(
                            "content",
                            buildJsonObject {
                                put("type", "string")
                                put(
                                    "description",
                                    "Le rapport complet en Markdown, structuré comme demandé " +
                                        "(commence par « # Analyse morphologique · <date> » puis « ## En bref »).",
                                )
                            },
                        )
                    },
                )
                put("required", JsonArray(listOf(JsonPrimitive("content"))))
            },
        )
    }

    // --- internes -----------------------------------------------------------------------------

    /** Taille maximale du rapport de référence injecté dans le system prompt. */
    private const val MAX_REFERENCE = 14_000
}
