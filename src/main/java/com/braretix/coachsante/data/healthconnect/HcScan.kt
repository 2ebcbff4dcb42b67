package com.braretix.coachsante.data.healthconnect

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import com.braretix.coachsante.data.db.KvDao
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Diagnostic « ce que la montre fait remonter » dans Health Connect.
 *
 * Ce scan pose l'INVENTAIRE propre à Health Connect :
 *   • qui a écrit (par origine, sur la période),
 *   • avec quel appareil (marque, modèle, type),
 *   • quels accès sont manquants,
 *   • et LA MESURE cardio — trouée ou continue (médiane de l'intervalle).
 *
 * Une companion installée mais absente de cet inventaire = elle n'écrit rien
 * dans Health Connect ; `advice()` le dit en clair.
 */
@Serializable
data class HcScan(
    val at: Long = 0,
    val days: Int = 30,
    /** Types autorisés, par `HcType.name`. */
    val granted: List<String> = emptyList(),
    val notGranted: List<String> = emptyList(),
    /** Types que Health Connect ne connaît tout simplement pas. */
    val unsupported: List<String> = emptyList(),
    val rows: List<Row> = emptyList(),
    val devices: List<Dev> = emptyList(),
    /** Le cardio, résumé par origine. */
    val heart: List<Heart> = emptyList(),
    /** Le sommeil, résumé par origine. */
    val sleep: List<Sleep> = emptyList(),
    /** Les apps compagnon installées, package → nom lisible (« Fitbit », « Samsung Health »…). */
    val companions: Map<String, String> = emptyMap(),
    /** Le nom lisible de chaque origine, package → nom. */
    val labels: Map<String, String> = emptyMap(),
) {
    /**
     * One row per type and origin pair. `measured` is true as soon as one record is not manual.
     */
    @Serializable
    data class Row(
        val type: String,
        val origin: String,
        val count: Int,
        /** Jours DISTINCTS où cette origine a écrit ce type sur la période. */
        val days: Int,
        /** Premier/dernier enregistrement lu. */
        val first: Long,
        val last: Long,
        /** Enregistrements par méthode d'enregistrement : `auto`, `active`, `manual`, `unknown`. */
        val auto: Int = 0,
        val active: Int = 0,
        val manual: Int = 0,
        val unknown: Int = 0,
    ) {
        // `unknown` COMPTE comme une mesure ; la saisie manuelle, non.
        val measured: Boolean get() = auto + active + unknown > 0
    }

    @Serializable
    data class Heart(
        val origin: String,
        /** Jours distincts avec au moins un échantillon cardio. */
        val days: Int,
        /** Échantillons en moyenne par jour ENREGISTRÉ. */
        val perDay: Int,
        /**
         * Intervalle MÉDIAN entre deux échantillons, en minutes (trous de plus
         * de 6 h exclus). Une montre qui mesure toutes les 10 min → 10.
         * Si moins de 5 intervalles : on ne conclut pas.
         */
        val medianGapMin: Int?,
        /** Nuits avec au moins 10 échantillons avant 6 h. */
        val nights: Int,
    )

    @Serializable
    data class Sleep(
        val origin: String,
        val nights: Int,
        /** Séances portant au moins un stade détaillé (léger, profond, paradoxal). */
        val withStages: Int,
        /** Les phases effectivement rencontrées (« léger », « profond »…). */
        val kinds: List<String>,
    )

    /** Un appareil qui a écrit : marque, modèle, type, et les origines qui l'ont cité. */
    @Serializable
    data class Dev(
        val manufacturer: String,
        val model: String,
        val type: Int,
        val origins: List<String>,
        val count: Int,
    ) {
        /**
         * Unlisted codes, including 5 and 0, fall back to "appareil".
         */
        val kind: String get() = when (type) {
            1 -> "montre"
            2 -> "téléphone"
            3 -> "balance"
            4 -> "bague"
            6 -> "bracelet"
            7 -> "ceinture cardio"
            else -> "appareil"
        }
        /**
         * Blank parts are dropped before joining. If both are blank, the capitalised kind is used:
         * type 1 with no maker and no model gives "Montre".
         */
        val name: String get() =
            listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
                .ifBlank { kind.replaceFirstChar { it.uppercase() } }
    }

    /** Les enregistrements écrits par QUELQU'UN D'AUTRE. Nos écritures ne parlent pas de la montre. */
    fun type(t: HcType): List<Row> = rows.filter { it.type == t.name && it.origin !in SELF }

    /**
     * The comparison is by enum name, because `granted` stores `HcType.name` strings.
     */
    fun isGranted(t: HcType): Boolean = t.name in granted

    /** Une autre source a-t-elle envoyé des mesures de ce type ? */
    fun received(t: HcType): Boolean = type(t).any { it.measured }

    /** Le nom lisible d'une origine, ou l'origine elle-même. */
    fun label(origin: String): String = labels[origin] ?: origin

    /**
     * « Fitbit · 30 jours sur 30 » — la source qui a mesuré ce type le plus
     * de jours, ou null s'il n'y en a pas.
     */
    fun sourceLine(t: HcType): String? =
        type(t).filter { it.measured }
            .maxByOrNull { it.days }
            ?.let { "${label(it.origin)} · ${it.days} jour${if (it.days > 1) "s" else ""} sur $days" }

    /** Le sommeil détaillé (profond/paradoxal) vient d'une AUTRE source que la nôtre. */
    fun hasStages(): Boolean = sleep.any { it.origin !in SELF && it.withStages > 0 }

    /** Du cardio mesuré la nuit, par une source autre que la nôtre ? */
    fun nightHeart(): Boolean = heart.any { it.origin !in SELF && it.nights > 0 }

    /** Les conseils à donner, d'après l'inventaire. */
    fun advice(): List<String> = buildList {
        // Only origins with at least one auto, active or unknown record count as writers, so a
        // companion that only wrote manual entries still gets the advice.
        val writers = rows.filter { it.origin !in SELF && it.measured }.map { it.origin }.toSet()
        // The check uses the companion's writer package when WRITER maps it, and the companion's
        // own package otherwise.
        for ((pkg, name) in companions) {
            // Certaines companions écrivent sous le package d'une autre app.
            if ((WRITER[pkg] ?: pkg) !in writers) {
                add(
                    "$name est installée mais n'écrit rien dans Health Connect : ouvre $name" +
                        " › Paramètres › Health Connect et autorise le partage de toutes les données."
                )
            }
        }
        // The advice targets the outside origin with the most heart days. On a tie, the first one
        // in the list wins.
        val h = heart.filter { it.origin !in SELF }.maxByOrNull { it.days }
        if (h != null) {
            // A null median, meaning fewer than 5 gaps, never triggers this advice. At 29 min it
            // stays silent, and at 30 it speaks.
            if (h.medianGapMin != null && h.medianGapMin >= 30) {
                add(
                    "${label(h.origin)} ne mesure ton cœur qu'environ toutes les ${h.medianGapMin}" +
                        " min : dans l'app de ta montre, passe la fréquence cardiaque en « continue » (ou « toutes les 10 min »)."
                )
            }
            // This needs at least 5 days, then fires when nights are under half the days. With 10
            // days, 4 nights fires (8 < 10) but 5 nights does not (10 < 10 is false).
            if (h.days >= 5 && h.nights * 2 < h.days) {
                add(
                    "Ton cœur n'est presque jamais mesuré la nuit (${h.nights} nuit" +
                        "${if (h.nights > 1) "s" else ""} sur ${h.days}" +
                        " jours) : garde ta montre au poignet pour dormir, et active la mesure continue."
                )
            }
        }
        // The outside origin with the most nights is judged alone. If it has no detailed stages,
        // the advice fires even when another origin has them.
        val s = sleep.filter { it.origin !in SELF }.maxByOrNull { it.nights }
        // Below 3 nights, a lack of stages says too little to advise.
        if (s != null && s.nights >= 3 && s.withStages == 0) {
            add(
                label(s.origin) +
                    " envoie la durée de tes nuits sans les phases (profond, paradoxal) : active le suivi avancé du sommeil dans l'app de ta montre, si elle le propose."
            )
        }
        // Names that `HcType.fromName` does not map are skipped, as are refused types outside
        // KEY_TYPES.
        val missing = notGranted.mapNotNull { HcType.fromName(it) }.filter { it in KEY_TYPES }
        // Every missing key type is folded into a single advice line, not one line per type.
        if (missing.isNotEmpty()) {
            add(
                "Halyn n'a pas accès à : " + missing.joinToString(", ") { it.label.lowercase() } +
                    ". Autorise-les dans Health Connect."
            )
        }
    }

    /**
     * KEY is the `KvDao` entry that `load` reads.
     */
    companion object {
        const val KEY = "hc.scan"
        private const val SELF_PKG = "com.braretix.coachsante"
        const val APPLE_COPY = "halyn.apple"

        /**
         * NOS origines : l'appli elle-même et la copie d'un export Apple
         * (`halyn.apple`). Nos écritures ne parlent PAS de la montre.
         */
        val SELF: Set<String> = setOf(SELF_PKG, APPLE_COPY)

        /** Les types dont l'absence d'accès mérite un conseil. */
        private val KEY_TYPES = setOf(
            HcType.HEART_RATE, HcType.SLEEP, HcType.HRV, HcType.RESTING_HEART_RATE,
            HcType.STEPS, HcType.EXERCISE, HcType.SPO2, HcType.RESPIRATORY_RATE,
            HcType.SKIN_TEMPERATURE, HcType.VO2_MAX,
        )

        /** Companion → package qui écrit à sa place dans Health Connect. */
        private val WRITER: Map<String, String> = mapOf(
            "com.samsung.android.app.watchmanager" to "com.sec.android.app.shealth",
            "com.google.android.apps.wear.companion" to "com.fitbit.FitbitMobile",
        )

        /** Les apps « compagnon » connues, par package → nom lisible. */
        val COMPANIONS: Map<String, String> = mapOf(
            "com.sec.android.app.shealth" to "Samsung Health",
            "com.samsung.android.app.watchmanager" to "Galaxy Wearable",
            "com.fitbit.FitbitMobile" to "Fitbit",
            "com.google.android.apps.wear.companion" to "Pixel Watch",
            "com.google.android.apps.fitness" to "Google Fit",
            "com.garmin.android.apps.connectmobile" to "Garmin Connect",
            "com.huami.watch.hmwatchmanager" to "Zepp",
            "com.xiaomi.hm.health" to "Zepp Life",
            "com.mi.health" to "Mi Fitness",
            "com.xiaomi.wearable" to "Xiaomi Wear",
            "com.huawei.health" to "Huawei Santé",
            "com.ouraring.oura" to "Oura",
            "com.withings.wiscale2" to "Withings",
            "fi.polar.polarflow" to "Polar Flow",
            "com.stt.android.suunto" to "Suunto",
            "com.coros.coros" to "COROS",
            "com.nothing.smartcenter" to "Nothing X",
            "com.nothing.cmf.watch" to "CMF Watch",
            "com.oneplus.health.international" to "OHealth",
            "com.heytap.health.international" to "OHealth",
            "com.whoop.android" to "WHOOP",
            "com.ultrahuman.android" to "Ultrahuman",
            "com.amazfit.android" to "Amazfit",
        )

        /**
         * Extra keys in the stored JSON are skipped instead of failing the decode. Every field is
         * written, defaults included. A stored object missing a field that has no default fails to
         * decode, so `decode` returns null.
         */
        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** Le dernier inventaire rangé, s'il y en a un. */
        suspend fun load(kv: KvDao): HcScan? = decode(kv.get(KEY))

        /** Même lecture, sans le `KvDao` ; null si absent ou illisible. */
        fun decode(s: String?): HcScan? =
            s?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }

        /** Fait l'inventaire sur `days` jours, hors du thread principal. */
        suspend fun run(
            context: Context,
            hc: HealthConnectManager,
            kv: KvDao,
            days: Int = 30,
            zone: ZoneId = ZoneId.systemDefault(),
        ): HcScan = withContext(Dispatchers.IO) { hc.runHcScan(days, context, zone, kv) ?: HcScan(days = days) }

        /** L'appli est-elle installée sur l'appareil ? Jamais d'exception ici. */
        fun installed(pm: PackageManager, pkg: String): Boolean =
            runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess

        /**
         * Résume le cardio d'une origine : jours couverts, échantillons par
         * jour, intervalle médian et nuits captées.
         */
        internal fun heartOf(origin: String, rs: List<HeartRateRecord>, zone: ZoneId): Heart {
            // Samples from every record are flattened and sorted, so a gap is always measured
            // between neighbouring instants, even when they come from different records.
            val ts = rs.flatMap { r -> r.samples.map { it.time } }.sorted()
            val byDay = ts.groupBy { it.atZone(zone).toLocalDate() }
            // Intervalles entre deux échantillons consécutifs, trous de plus de 6 h exclus.
            val gaps = ts.zipWithNext { a, b -> b.epochSecond - a.epochSecond }
                .filter { it in 1..6 * 3600L }.sorted()
            // Une NUIT captée = une date avec au moins 10 échantillons avant 6 h.
            val nights = ts.filter { it.atZone(zone).hour < 6 }
                .groupBy { it.atZone(zone).toLocalDate() }.values.count { it.size >= 10 }
            // perDay uses integer division: 145 samples over 2 days gives 72. The median takes
            // index size/2, the upper middle for an even count. For example, gaps of 300, 600,
            // 600, 900 and 1200 s give 600 s, so 10. Gaps under 60 s round down to 0. Fewer than 5
            // gaps give null.
            return Heart(
                origin, byDay.size, if (byDay.isEmpty()) 0 else ts.size / byDay.size,
                gaps.takeIf { it.size >= 5 }?.let { (it[it.size / 2] / 60).toInt().coerceAtLeast(0) },
                nights,
            )
        }

        internal fun sleepOf(origin: String, rs: List<SleepSessionRecord>): Sleep {
            // Les stades qui ne sont PAS un simple « tu dors » / « réveil ».
            val detailed = setOf(
                SleepSessionRecord.STAGE_TYPE_DEEP,
                SleepSessionRecord.STAGE_TYPE_REM,
                SleepSessionRecord.STAGE_TYPE_LIGHT,
            )
            // Nights are counted by the distinct end date in the system zone, not in a
            // caller-supplied zone, so two sessions ending on the same date count once.
            return Sleep(
                origin,
                rs.map { LocalDate.ofInstant(it.endTime, ZoneId.systemDefault()) }.toSet().size,
                rs.count { s -> s.stages.any { it.stage in detailed } },
                rs.flatMap { s -> s.stages.map { it.stage } }.toSet().mapNotNull {
                    // The set keeps the order in which stages first appear. Stage codes outside
                    // these five are dropped from the kinds list.
                    when (it) {
                        SleepSessionRecord.STAGE_TYPE_AWAKE -> "éveil"
                        SleepSessionRecord.STAGE_TYPE_SLEEPING -> "endormi (sans détail)"
                        SleepSessionRecord.STAGE_TYPE_LIGHT -> "léger"
                        SleepSessionRecord.STAGE_TYPE_DEEP -> "profond"
                        SleepSessionRecord.STAGE_TYPE_REM -> "paradoxal"
                        else -> null
                    }
                },
            )
        }
    }
}
