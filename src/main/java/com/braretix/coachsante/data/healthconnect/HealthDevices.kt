package com.braretix.coachsante.data.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.braretix.coachsante.cloud.AppleHcSync
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.reflect.KClass

/**
 * Capteurs de santé externes lus via Health Connect, en lecture seule, sur les [DAYS] derniers jours.
 * Le dernier relevé est stocké sous [KEY] et sert d'entrée à la synthèse IA.
 */
object HealthDevices {

    /** Clé de la ligne `KvEntity` qui stocke le dernier relevé. */
    const val KEY = "health_devices"

    /** Profondeur de lecture, en jours. */
    const val DAYS = 90L

    /** Nombre maximal de mesures lues par type de record, les plus récentes d'abord. */
    const val KEEP = 12

    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes, and defaults are
     * written out explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encode(s: DeviceSnapshot): String = json.encodeToString(DeviceSnapshot.serializer(), s)
    fun decode(s: String?): DeviceSnapshot = s?.let {
        // A null or undecodable string yields an empty DeviceSnapshot instead of an exception.
        runCatching { json.decodeFromString(DeviceSnapshot.serializer(), it) }.getOrNull()
    } ?: DeviceSnapshot()

    fun observe(kv: KvDao): Flow<DeviceSnapshot> = kv.observe(KEY).map { decode(it) }

    suspend fun get(kv: KvDao): DeviceSnapshot = decode(kv.get(KEY))

    // ─── Rendu ─────────────────────────────────────────────────────────────────────────────

    /** "5,6 mmol/L (101 mg/dL)", "120/80 mmHg", "82,4 kg · 21,5 % de masse grasse", "36,8 °C", "97 %". */
    fun glucoseText(mmol: Double): String =
        "${mmol.dec1()} mmol/L (${Math.round(18.016 * mmol)} mg/dL)"

    /**
     * Both values are rounded to whole numbers: 119.6 and 80.2 give "120/80 mmHg".
     */
    fun pressureText(sys: Double, dia: Double): String =
        "${Math.round(sys)}/${Math.round(dia)} mmHg"

    fun weightText(kg: Double, fat: Double?): String =
        "${kg.dec1()} kg" + (fat?.let { " · ${it.dec1()} % de masse grasse" }.orEmpty())

    fun temperatureText(c: Double): String = "${c.dec1()} °C"

    fun spo2Text(p: Double): String = "${Math.round(p)} %"

    /**
     * La ligne d'une mesure, datée : "120/80 mmHg, le 8 juil. à 09:05".
     */
    fun line(r: DeviceReading, zone: ZoneId): String {
        val time = Instant.ofEpochMilli(r.time).atZone(zone)
        val manual = if (r.manual) " (saisie à la main)" else ""
        // The hour and minute are zero-padded, so 9:05 renders as "09:05".
        return "${r.text}, le ${time.format(dayFmt)} à ${"%02d:%02d".format(time.hour, time.minute)}$manual"
    }

    /**
     * French month abbreviations, e.g. "8 juil.".
     */
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

    /**
     * Le bloc injecté dans le prompt : la dernière mesure de chaque capteur, datée, et s'il y en a
     * plusieurs, leur nombre et l'étendue de la première valeur sur la période. Rien si aucun.
     */
    fun aiLines(s: DeviceSnapshot, zone: ZoneId): List<String> =
        HealthDevice.entries.mapNotNull { device ->
            val readings = s.of(device).sortedByDescending { it.time }.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val latest = readings.first()
            val depth = if (readings.size > 1) {
                // This is the lowest and the highest of the first value only, i.e. the systolic
                // reading for pressure and the weight for the scale. For example, readings of
                // 118/75 and 131/84 give "de 118 à 131".
                val first = readings.minOf { it.values.first() }.fmtFirst()
                val last = readings.maxOf { it.values.first() }.fmtFirst()
                " ; ${readings.size} mesures en $DAYS jours, de $first à $last"
            } else ""
            "- ${device.label} (${device.measure.lowercase()}) : dernière mesure ${line(latest, zone)}$depth"
        }

    /**
     * Values of 100 or more, or whole values, are rounded: 120.4 gives "120" and 82.0 gives "82".
     * Other values keep one decimal: 5.6 gives "5,6".
     */
    private fun Double.fmtFirst(): String =
        if (this >= 100 || this % 1.0 == 0.0) Math.round(this).toString() else dec1()

    // ─── Interne ───────────────────────────────────────────────────────────────────────

    /** Une décimale, au format français. */
    private fun Double.dec1(): String = String.format(Locale.FRENCH, "%.1f", this)

    private val Record.packageName: String get() = metadata.dataOrigin.packageName

    /** Mesure saisie à la main. */
    private val Record.manual: Boolean get() = metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY

    /** Les mesures du type sur la période ; vide si le type n'est pas lisible ou en cas d'erreur. */
    private suspend fun <T : Record> HealthConnectClient.recent(
        readable: Set<HcType>, type: HcType, kClass: KClass<T>, range: TimeRangeFilter, pageSize: Int,
    ): List<T> {
        if (type !in readable) return emptyList()
        // Le plus récent en tête.
        return runCatching {
            // The page size caps each type at KEEP newest records, and only this first page is
            // read. The copy filter runs afterwards, so fewer than KEEP may remain.
            readRecords(ReadRecordsRequest(kClass, range, ascendingOrder = false, pageSize = pageSize)).records
                // Écarte les copies reconnues par AppleHcSync.
                .filterNot { AppleHcSync.isCopy(it) }
        }
            .getOrDefault(emptyList())
    }

    suspend fun refresh(hc: HealthConnectManager, kv: KvDao, now: Instant = Instant.now()): DeviceSnapshot =
        withContext(Dispatchers.IO) {
            // Without a client, the last stored snapshot is returned and nothing is written.
            val client = hc.clientOrNull()
                ?: return@withContext get(kv) // Health Connect indisponible : dernier relevé enregistré
            // If this call fails, the last stored snapshot is returned and nothing is written.
            val readable = runCatching { hc.readableTypes() }.getOrElse { return@withContext get(kv) }
            // 90 days × 86,400 s = 7,776,000 s back from now.
            val range = TimeRangeFilter.between(now.minusSeconds(DAYS * 86_400), now)

            // Body fat is read before the weights because the weight mapping looks fat values up
            // in this list.
            val fats = client.recent(readable, HcType.BODY_FAT, BodyFatRecord::class, range, KEEP)
            val glucose = client.recent(readable, HcType.BLOOD_GLUCOSE, BloodGlucoseRecord::class, range, KEEP)
            val pressure = client.recent(readable, HcType.BLOOD_PRESSURE, BloodPressureRecord::class, range, KEEP)
            val weight = client.recent(readable, HcType.WEIGHT, WeightRecord::class, range, KEEP)
            val temperature = client.recent(readable, HcType.BODY_TEMPERATURE, BodyTemperatureRecord::class, range, KEEP)
            val spo2 = client.recent(readable, HcType.SPO2, OxygenSaturationRecord::class, range, KEEP)

            // La masse grasse d'un poids vient du même paquet source, à moins de 10 minutes d'écart.
            val readings = mapOf(
                "GLUCOMETER" to glucose.map { record ->
                    val mmolPerL = record.level.inMillimolesPerLiter
                    DeviceReading(
                        record.time.toEpochMilli(), listOf(mmolPerL), glucoseText(mmolPerL),
                        record.packageName, record.manual,
                    )
                },
                "BP_MONITOR" to pressure.map { record ->
                    val systolic = record.systolic.inMillimetersOfMercury
                    val diastolic = record.diastolic.inMillimetersOfMercury
                    DeviceReading(
                        record.time.toEpochMilli(), listOf(systolic, diastolic),
                        pressureText(systolic, diastolic), record.packageName, record.manual,
                    )
                },
                "SCALE" to weight.map { record ->
                    val kg = record.weight.inKilograms
                    // Fat is matched only from the same source package and strictly under 600,000
                    // ms (10 min) apart. Fats are newest first, so the most recent match wins.
                    // With no match, fat is null.
                    val fat = fats.firstOrNull {
                        it.packageName == record.packageName &&
                            abs(it.time.toEpochMilli() - record.time.toEpochMilli()) < 10 * 60 * 1000L
                    }?.percentage?.value
                    DeviceReading(
                        record.time.toEpochMilli(), listOfNotNull(kg, fat),
                        weightText(kg, fat), record.packageName, record.manual,
                    )
                },
                "THERMOMETER" to temperature.map { record ->
                    val celsius = record.temperature.inCelsius
                    DeviceReading(
                        record.time.toEpochMilli(), listOf(celsius), temperatureText(celsius),
                        record.packageName, record.manual,
                    )
                },
                "OXIMETER" to spo2.map { record ->
                    val percent = record.percentage.value
                    DeviceReading(
                        record.time.toEpochMilli(), listOf(percent), spo2Text(percent),
                        record.packageName, record.manual,
                    )
                },
            )
            // The snapshot is stamped with the refresh time, not with the time of any reading.
            val snapshot = DeviceSnapshot(now.toEpochMilli(), readings)
            // This replaces the previous snapshot stored under KEY.
            kv.put(KvEntity(KEY, encode(snapshot)))
            snapshot
        }
}
