package com.braretix.coachsante.data.healthconnect

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accès Health Connect : disponibilité, capacités, permissions et inventaire.
 */
class HealthConnectManager(private val context: Context) {

    /**
     * Created lazily so getOrCreate runs only after clientOrNull has confirmed the SDK is
     * available.
     */
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    /** État brut du SDK Health Connect. */
    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

    fun isAvailable(): Boolean = sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    /** Client prêt à l'emploi, ou null si HC n'est pas utilisable sur cet appareil. */
    fun clientOrNull(): HealthConnectClient? = if (isAvailable()) client else null

    fun isFeatureAvailable(feature: Int): Boolean = runCatching {
        // A null client or a failing feature query both count as unavailable.
        clientOrNull()?.features?.getFeatureStatus(feature) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }.getOrDefault(false)

    /** Types réellement exploitables sur l'appareil (écarte ceux non supportés). */
    fun supportedTypes(): List<HcType> = HcType.entries.filter {
        // Types with no feature requirement are always kept.
        it.feature?.let(::isFeatureAvailable) ?: true
    }

    val backgroundReadSupported: Boolean get() = isFeatureAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
    val historyReadSupported: Boolean get() = isFeatureAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY)

    /** Permissions réellement demandables (filtrées par les capacités de l'appareil). */
    fun requestablePermissions(): Set<String> = buildSet {
        supportedTypes().forEach { t -> add(t.readPermission) }
        if (backgroundReadSupported) add("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        if (historyReadSupported) add("android.permission.health.READ_HEALTH_DATA_HISTORY")
    }

    /** Permissions effectivement accordées ; vide si HC n'est pas utilisable. */
    suspend fun grantedPermissions(): Set<String> =
        clientOrNull()?.permissionController?.getGrantedPermissions() ?: emptySet()

    /** Types parmi ceux entièrement autorisés. */
    suspend fun readableTypes(): Set<HcType> {
        // A type is readable only when its own read permission is among those granted.
        val granted = grantedPermissions()
        return supportedTypes().filter { it.readPermission in granted }.toSet()
    }

    /**
     * Inventaire = enregistrements réellement présents, groupés par **app
     * d'origine**. Chaque type est lu du plus récent puis du plus ancien
     * (ce dernier sur un quart de page) ; une lecture en échec est ignorée.
     */
    suspend fun inventory(pageSize: Int = 200): InventoryResult = withContext(Dispatchers.IO) {
        // Without a usable client, the inventory is empty and lists no readable types.
        val c = clientOrNull() ?: return@withContext SourceInventory.build(emptyList(), emptySet())

        val readable = readableTypes()
        val now = Instant.now()
        val obs = mutableListOf<Observation>()

        for (type in readable) {
            // Newest records first, then the oldest. With the default 200, the ascending read asks
            // for 200 / 4 = 50. Integer division gives 0 for a pageSize under 4.
            for (ascending in listOf(false, true)) {
                // A failed read skips only that type and direction.
                val result = runCatching {
                    c.readRecords(
                        ReadRecordsRequest(
                            recordType = type.recordClass,
                            timeRangeFilter = TimeRangeFilter.before(now),
                            ascendingOrder = ascending,
                            pageSize = if (ascending) pageSize / 4 else pageSize,
                        ),
                    )
                }.getOrNull() ?: continue
                for (rec in result.records) {
                    // The span's end dates the record, and records without a span are dropped.
                    val dataTime = RecordTimes.span(rec)?.end ?: continue
                    obs += Observation(type, rec.metadata.dataOrigin.packageName, dataTime)
                }
            }
        }
        // Observations returned by both reads are merged, as happens when a type holds few
        // records.
        SourceInventory.build(obs.distinct(), readable)
    }

    fun appLabel(packageName: String): String {
        // Known names take precedence over the system label.
        KNOWN_LABELS[packageName]?.let { return it }
        // Falls back to the raw package name when the lookup fails, for example when the app is
        // not installed.
        return runCatching {
            val pm = context.packageManager
            // The flags-object overload exists from API 33, and older versions take the int form.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.getApplicationInfo(packageName, 0)
            }
            pm.getApplicationLabel(info).toString()
        }.getOrDefault(packageName)
    }

    companion object {
        const val HC_PACKAGE = "com.google.android.apps.healthdata"

        /** Noms connus, prioritaires sur le libellé fourni par le système. */
        private val KNOWN_LABELS = mapOf(
            "com.braretix.healthimport" to "Health Import",
            "com.sec.android.app.shealth" to "Samsung Health",
            "com.google.android.apps.fitness" to "Google Fit",
            "android" to "Système Android",
        )
    }
}
