package com.braretix.coachsante.data.samsung

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.InstantTimeFilter
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lit dans Samsung Health l'apnée du sommeil, le score d'énergie, les
 * notifications de rythme cardiaque irrégulier et le score de sommeil.
 *
 * Deux portes d'entrée : une vérification silencieuse ([check]) et une lecture
 * sur une plage ([read]) ; [requestAccess] ouvre la demande d'accès.
 */
class SamsungHealthReader(context: Context) {
    private val app = context.applicationContext

    /**
     * Q is API level 29.
     */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * getPackageInfo throws when the package is absent, which maps to false.
     */
    fun isInstalled(): Boolean = runCatching { app.packageManager.getPackageInfo(SHEALTH_PACKAGE, 0); true }
        .getOrDefault(false)

    private val _state = MutableStateFlow(SamsungState(SamsungStatus.CHECKING))
    /** État Samsung Health, tel que lu par la dernière entrée. */
    val state: StateFlow<SamsungState> = _state.asStateFlow()

    /**
     * La dernière erreur qui propose une résolution ; [requestAccess] la rejoue
     * à sa prochaine entrée.
     */
    @Volatile private var resolvable: ResolvablePlatformException? = null

    /** Le [HealthDataStore], créé au premier usage puis réutilisé. */
    @Volatile private var storeOrNull: HealthDataStore? = null
    internal fun store(): HealthDataStore =
        storeOrNull ?: HealthDataService.getStore(app).also { storeOrNull = it }

    /**
     * One READ permission per type, so four in all; all.size is the total shown in the state.
     */
    private fun permissions(): Set<Permission> = READ_TYPES().map { Permission.of(it, AccessType.READ) }.toSet()

    /** L'état tranché sans appeler Samsung Health, ou null s'il faut l'appeler. */
    private fun precheck(): SamsungState? = when {
        !supported -> SamsungState(SamsungStatus.UNSUPPORTED_ANDROID)
        !isInstalled() -> SamsungState(SamsungStatus.NOT_INSTALLED)
        else -> null
    }

    /**
     * L'état que porte [e], et la résolution éventuelle qu'il propose.
     */
    private fun stateOf(e: Throwable): SamsungState {
        // Only errors that carry a resolution are kept; any other error leaves the previous one in
        // place.
        if (e is ResolvablePlatformException && e.hasResolution) resolvable = e
        val code = (e as? HealthDataException)?.errorCode
        val message = (e as? HealthDataException)?.errorMessage ?: e.message ?: e.javaClass.simpleName
        return SamsungState.fromError(code, e is AuthorizationException, message)
    }

    private fun publish(s: SamsungState): SamsungState { _state.value = s; return s }

    /**
     * État courant, sans fenêtre d'autorisation.
     */
    suspend fun check(): SamsungState = withContext(Dispatchers.IO) {
        precheck()?.let { return@withContext publish(it) }
        try {
            val all = permissions()
            // Only the permission lookup is bounded here, to 15 s; a timeout gives ERROR without
            // touching the stored resolution.
            val granted = withTimeoutOrNull(TIMEOUT_MS) { store().getGrantedPermissions(all) }
                ?: return@withContext publish(SamsungState(SamsungStatus.ERROR, detail = "délai dépassé"))
            // A successful connection clears any pending resolution so requestAccess never replays
            // a stale one.
            resolvable = null
            publish(grantedState(granted.size, all.size))
        } catch (t: Throwable) {
            // Cancellation must propagate. The timeout of withTimeoutOrNull is itself a
            // CancellationException, so catching it here would turn a timeout into an error state.
            if (t is CancellationException) throw t
            Log.w("CoachSante", "Samsung Health : vérification impossible", t)
            // l'état garde la résolution proposée, s'il y en a une.
            publish(stateOf(t))
        }
    }

    /**
     * Rejoue la résolution en attente, ou demande les accès. Jamais les deux.
     */
    suspend fun requestAccess(activity: Activity): SamsungState {
        precheck()?.let { return publish(it) }
        // A pending resolution takes priority over a permission request. It is consumed once, even
        // if resolve fails.
        resolvable?.let { r ->
            resolvable = null
            // la suite passera par l'état.
            runCatching { withContext(Dispatchers.Main) { r.resolve(activity) } }
                .onFailure { if (it is CancellationException) throw it }
            // The outcome of the resolution is not known here, so CHECKING is published and a
            // later check must settle the state.
            return publish(SamsungState(SamsungStatus.CHECKING))
        }
        return try {
            val all = permissions()
            // The permission request opens a window on the activity, so it runs on the main
            // thread.
            val granted = withContext(Dispatchers.Main) { store().requestPermissions(all, activity) }
            publish(grantedState(granted.size, all.size))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w("CoachSante", "Samsung Health : demande d'accès impossible", t)
            publish(stateOf(t))
        }
    }

    /** L'état tiré d'un nombre de permissions accordées, rien de plus. */
    private fun grantedState(granted: Int, total: Int): SamsungState =
        if (granted == 0) SamsungState(SamsungStatus.TO_AUTHORIZE, 0, total)
        else SamsungState(SamsungStatus.AUTHORIZED, granted, total)

    /**
     * Points de [from]..[to], déjà convertis et datés au jour civil de [zone].
     */
    suspend fun read(from: Instant, to: Instant, zone: ZoneId): SamsungRead = withContext(Dispatchers.IO) {
        precheck()?.let { return@withContext SamsungRead(emptyList(), publish(it)) }
        // One 45 s budget covers the connection and all four types. On timeout, points already
        // read are discarded and ERROR is published.
        withTimeoutOrNull(READ_TIMEOUT_MS) { readGuarded(from, to, zone) }
            ?: SamsungRead(
                emptyList(),
                publish(SamsungState(SamsungStatus.ERROR, detail = "délai dépassé")),
            )
    }

    internal suspend fun readGuarded(from: Instant, to: Instant, zone: ZoneId): SamsungRead {
        val all: Set<Permission>
        val client: HealthDataStore
        val granted = try {
            all = permissions()
            client = store()
            client.getGrantedPermissions(all)
        } catch (t: Throwable) {
            // Rethrown so the READ_TIMEOUT_MS timeout in read still ends the whole read instead of
            // being reported as a connection error.
            if (t is CancellationException) throw t
            Log.w("CoachSante", "Samsung Health : connexion impossible", t)
            return SamsungRead(emptyList(), publish(stateOf(t)))
        }
        resolvable = null
        // With no grant at all, nothing is read and the state becomes TO_AUTHORIZE with 0 of 4.
        if (granted.isEmpty()) return SamsungRead(emptyList(), publish(grantedState(0, all.size)))

        // La dernière erreur de lecture, s'il y en a une.
        var failure: SamsungState? = null
        // un type en échec ne rend rien, sans arrêter la lecture des autres.
        suspend fun <T> attempt(type: DataType, block: suspend () -> List<T>): List<T> {
            // Types without a read grant are skipped without a request and yield no points.
            if (!granted.contains(Permission.of(type, AccessType.READ))) return emptyList()
            return try {
                block()
            } catch (t: Throwable) {
                // Rethrown so that cancellation stops every remaining type, not just this one.
                if (t is CancellationException) throw t
                Log.w("CoachSante", "Samsung Health : lecture ${type.name} impossible", t)
                // Each failure overwrites the previous one, so only the last failing type is
                // reported.
                failure = stateOf(t)
                emptyList()
            }
        }

        // The same instant filter is shared by the three time-based types.
        val dual = InstantTimeFilter.of(from, to)
        val irregular = attempt(DataTypes.IRREGULAR_HEART_RHYTHM_NOTIFICATION) {
            client.readAll { token ->
                DataTypes.IRREGULAR_HEART_RHYTHM_NOTIFICATION.readDataRequestBuilder
                    .setInstantTimeFilter(dual).page(token)
            }.map { p ->
                SamsungSignPoint(
                    start = p.startTime.toEpochMilli(),
                    end = (p.endTime ?: p.startTime).toEpochMilli(),
                    status = p.getValue(DataType.IrregularHeartRhythmNotificationType.STATUS)?.name,
                )
            }
        }
        val apnea = attempt(DataTypes.SLEEP_APNEA) {
            client.readAll { token ->
                DataTypes.SLEEP_APNEA.readDataRequestBuilder
                    .setInstantTimeFilter(dual).page(token)
            }.map { p ->
                SamsungSignPoint(
                    start = p.startTime.toEpochMilli(),
                    end = (p.endTime ?: p.startTime).toEpochMilli(),
                    status = p.getValue(DataType.SleepApneaType.DETECTED_SIGN)?.name,
                )
            }
        }
        val energy = attempt(DataTypes.ENERGY_SCORE) {
            // Energy scores are filtered by calendar days in zone, not by instants, so both ends
            // are first turned into local dates.
            val days = LocalDateFilter.of(from.atZone(zone).toLocalDate(), to.atZone(zone).toLocalDate())
            client.readAll { token ->
                DataTypes.ENERGY_SCORE.readDataRequestBuilder
                    .setLocalDateFilter(days).page(token)
            }.map { p ->
                val offset = p.zoneOffset
                // le jour civil à l'offset du point, sinon dans [zone].
                val day = if (offset != null) p.startTime.atOffset(offset).toLocalDate()
                          else p.startTime.atZone(zone).toLocalDate()
                SamsungDailyScore(day, p.getValue(DataType.EnergyScoreType.ENERGY_SCORE)?.toDouble())
            }
        }
        val sleep = attempt(DataTypes.SLEEP) {
            client.readAll { token ->
                DataTypes.SLEEP.readDataRequestBuilder
                    .setInstantTimeFilter(dual).page(token)
            }.map { p ->
                SamsungSleepPoint(
                    start = p.startTime.toEpochMilli(),
                    end = (p.endTime ?: p.startTime).toEpochMilli(),
                    score = p.getValue(DataType.SleepType.SLEEP_SCORE),
                )
            }
        }

        val imports = SamsungConvert.irregular(irregular) + SamsungConvert.apnea(apnea) +
            SamsungConvert.energy(energy, zone) + SamsungConvert.sleepScore(sleep)
        // un échec ne s'affiche que si rien n'a été lu.
        val final = failure?.takeIf { imports.isEmpty() } ?: grantedState(granted.size, all.size)
        return SamsungRead(imports, publish(final))
    }

    /**
     * Tous les points d'une requête, page par page, au plus [MAX_PAGES] pages.
     */
    internal suspend fun HealthDataStore.readAll(
        request: (String?) -> ReadDataRequest<HealthDataPoint>,
    ): List<HealthDataPoint> {
        val out = ArrayList<HealthDataPoint>()
        var token: String? = null
        var pages = 0
        do {
            val response = readData(request(token))
            out += response.dataList
            // An empty page token is treated like null, so it ends the loop instead of requesting
            // the same first page again.
            token = response.pageToken?.ifEmpty { null }
        } while (token != null && ++pages < MAX_PAGES)
        return out
    }

    private fun ReadDataRequest.DualTimeBuilder<HealthDataPoint>.page(token: String?) =
        setPageSize(PAGE_SIZE).let { if (token != null) it.setPageToken(token) else it }.build()

    private fun ReadDataRequest.LocalDateBuilder<HealthDataPoint>.page(token: String?) =
        setPageSize(PAGE_SIZE).let { if (token != null) it.setPageToken(token) else it }.build()

    companion object {
        const val SHEALTH_PACKAGE = "com.sec.android.app.shealth"
        private const val TIMEOUT_MS = 15_000L
        private const val READ_TIMEOUT_MS = 45_000L

        /** Taille d'une page et nombre maximal de pages par lecture. */
        private const val PAGE_SIZE = 500
        private const val MAX_PAGES = 20

        /**
         * Les types lus, chacun avec sa permission de lecture ; la liste est
         * construite à chaque appel.
         */
        private val READ_TYPES: () -> List<DataType> = {
            listOf(
                DataTypes.SLEEP_APNEA,
                DataTypes.ENERGY_SCORE,
                DataTypes.IRREGULAR_HEART_RHYTHM_NOTIFICATION,
                DataTypes.SLEEP,
            )
        }
    }
}
