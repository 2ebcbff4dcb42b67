/*
 * Connects the app to a cloud backend: it signs in, syncs settings and the local database, pulls
 * Apple samples, runs queued commands and uploads watch and day snapshots. start launches one
 * background loop on the container scope. While signed in, that loop syncs every 15 minutes, pulls
 * Apple samples every 5 minutes when linked and polls commands on each pass, then sleeps 5, 10 or
 * 60 seconds; nudge or a realtime command signal cuts the sleep short. Link status lives in a
 * StateFlow that pullApple, forceRefresh and setAppleLink update. forceRefresh and
 * refreshFromWatch also start a watch-wait job that keeps pulling until a sample as new as the
 * request arrives or time runs out.
 */
package com.braretix.coachsante.cloud

import android.os.Build
import android.provider.Settings
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.link.OrbeLink
import com.braretix.coachsante.link.WatchState
import com.braretix.coachsante.strength.WatchPresence
import com.braretix.coachsante.wear.WearBridge
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class OrbeCloud(private val c: AppContainer) {
    val auth = CloudAuth(c.app)
    val api = CloudApi(auth)
    /**
     * The prefix plus ANDROID_ID, or "x" when that is null; afterSignIn uses it as the id of the
     * devices row, and CloudSync receives it too.
     */
    private val deviceId = "android-" + (Settings.Secure.getString(c.app.contentResolver, Settings.Secure.ANDROID_ID) ?: "x")
    /**
     * Settings are passed as lambdas, so they are read and written at the moment each sync runs
     * rather than when the object is built.
     */
    val sync = CloudSync(api, c.app.filesDir, deviceId, { c.settings.exportForSync() }, { c.settings.importFromSync(it) })

    /**
     * since is the link start read from the key-value store, lastSample is the newest sample time
     * in the AppleLink files, received is a running count of pulled samples in this process, and
     * error holds the message of the last failed pull.
     */
    data class Link(val since: Long?, val lastSample: Long?,
        val received: Int = 0, val lastCommand: Long? = null, val error: String? = null)
    /**
     * since stays null until start, setAppleLink or afterSignIn reads the store, so the merge hook
     * and the pulls stay off until then.
     */
    private val _link = MutableStateFlow(Link(since = null, lastSample = AppleLink.lastSampleAt(c.app.filesDir)))
    val link: StateFlow<Link> = _link

    val signedIn get() = auth.session.value != null

    /**
     * Turning the link on stores the current time; turning it off stores an empty string, which
     * linkSince parses to null and so disables merging and pulls. The full health refresh then
     * applies the merge change to every day.
     */
    suspend fun setAppleLink(on: Boolean) {
        c.db.kv().put(com.braretix.coachsante.data.db.KvEntity(KEY_LINK, if (on) System.currentTimeMillis().toString() else ""))
        _link.value = _link.value.copy(since = linkSince())
        c.health.refresh(full = true)
    }

    /**
     * Returns null when the key is missing or its value is not a number.
     */
    suspend fun linkSince(): Long? = c.db.kv().get(KEY_LINK)?.toLongOrNull()

    /**
     * The realtime command callback increments this; a nonzero value ends the loop's wait early.
     */
    @Volatile private var cmdWake = 0

    /**
     * nudge increments this; besides ending the wait, it resets lastPull so the next pass pulls at
     * once.
     */
    @Volatile private var wake = 0

    fun start() {
        // In demo mode or without configured auth, nothing is installed: no merge hook, no
        // realtime commands and no loop.
        if (c.demo || !auth.configured) return
        // While unlinked, the hook returns local data unchanged; otherwise it merges the stored
        // samples in the range and the temperature history from `from` into the local data.
        c.health.setAppleMerge { local, from, to ->
            val since = _link.value.since ?: return@setAppleMerge local
            val own = AppleLink.samples(c.app.filesDir, from, to)
            AppleLink.merge(local, own, since,
                AppleLink.tempHistory(c.app.filesDir, from))
        }
        // The realtime channel only raises cmdWake; the commands themselves are fetched later by
        // pollCommands in the loop.
        val cmds = RealtimeCommands(auth, c.scope) { cmdWake++ }
        cmds.start()
        c.scope.launch {
            _link.value = _link.value.copy(since = linkSince())
            // Both start at zero, so the first signed-in pass syncs and pulls right away.
            var lastPull = 0L; var lastSync = 0L
            while (true) {
                val now = System.currentTimeMillis()
                if (signedIn) {
                    // 15 * 60_000 ms is 15 minutes. lastSync is updated even when sync fails, so a
                    // failed sync waits a full interval before it is tried again.
                    if (now - lastSync > 15 * 60_000L) {
                        syncAiKey()
                        runCatching { sync.sync(c.db) }; lastSync = now
                    }
                    if (_link.value.since != null && now - lastPull > 5 * 60_000L) {
                        pullApple(); lastPull = now
                    }
                    // Command errors are swallowed so that one bad poll does not stop the loop.
                    runCatching { pollCommands() }
                    // During an active strength session, the watch's last-seen time is checked at
                    // most every 30 seconds.
                    if (c.space.strength.active.value != null &&
                        now - lastWatchSeenCheck > 30_000L) {
                        lastWatchSeenCheck = now
                        runCatching { appleWatchSeen() }
                    }
                    runCatching { com.braretix.coachsante.wear.WearBridge.refreshMusicIfWatched(c) }
                }
                val training = c.space.strength.active.value != null
                val night = com.braretix.coachsante.alarm.NightService.state.value.running
                // The result is in seconds: 5 during training or while the night service runs, 10
                // when linked, otherwise 60.
                val every = when {
                    training || night -> 5L
                    _link.value.since != null -> 10L
                    else -> 60L
                }
                // Wait in 250 ms steps so a wake-up request is noticed quickly.
                var waited = 0L; var ticks = 0
                // Four 250 ms ticks count as one second, so every = 10 gives 40 ticks; a nonzero
                // wake or cmdWake exits early.
                while (waited < every && wake == 0 && cmdWake == 0) {
                    delay(250); ticks++
                    if (ticks % 4 == 0) waited++
                }
                // cmdWake only shortens the sleep, while wake also forces the next Apple pull by
                // clearing lastPull.
                cmdWake = 0
                if (wake > 0) { wake = 0; lastPull = 0L }
            }
        }
    }

    private val _watchWait = MutableStateFlow<WatchWait?>(null)
    val watchWait: StateFlow<WatchWait?> = _watchWait
    private var waitJob: Job? = null

    @Volatile private var lastWatchSeenCheck = 0L

    /**
     * Reads the newest last_seen from watch_tokens and moves WatchPresence.appleWatchSeen forward
     * only, never back. It returns quietly when there is no row or the time does not parse.
     */
    private suspend fun appleWatchSeen() {
        val rows = api.select("watch_tokens", "select=last_seen&order=last_seen.desc.nullslast&limit=1")
        val ls = rows.firstOrNull()?.jsonObject?.get("last_seen")?.jsonPrimitive?.contentOrNull ?: return
        val epoch = runCatching { OffsetDateTime.parse(ls).toInstant().toEpochMilli() }.getOrNull() ?: return
        if (epoch > WatchPresence.appleWatchSeen) {
            WatchPresence.appleWatchSeen = epoch
        }
    }

    /**
     * Refreshes from the cloud first and ignores errors from that; a stored value of zero or less
     * means never seen and gives null.
     */
    suspend fun watchLastSeen(): Long? {
        runCatching { appleWatchSeen() }
        val t = com.braretix.coachsante.strength.WatchPresence.appleWatchSeen
        return if (t <= 0L) null else t
    }

    fun nudge() { wake++ }

    /**
     * Replaces any running wait. With the default 20 minutes, until is t0 + 1,200,000 ms. Every 30
     * seconds the job pulls and adds the growth of received to the wait's count.
     */
    private fun startWatchWait(minutes: Int = 20) {
        val t0 = System.currentTimeMillis()
        _watchWait.value = WatchWait(requestedAt = t0,
            until = t0 + minutes * 60_000L, lastSample = _link.value.lastSample)
        waitJob?.cancel()
        waitJob = c.scope.launch {
            while (true) {
                delay(30_000)
                // A null wait state ends the job.
                val w = _watchWait.value ?: return@launch
                // Past the deadline, the wait is marked done even if no sample came, and the watch
                // is updated.
                if (System.currentTimeMillis() > w.until) {
                    _watchWait.value = w.copy(done = true)
                    runCatching { com.braretix.coachsante.wear.WearBridge.publish(c) }
                    return@launch
                }
                val before = _link.value.received
                runCatching { pullApple() }
                val got = _link.value.received - before
                if (got > 0) {
                    val last = _link.value.lastSample
                    _watchWait.value = w.copy(received = w.received + got, lastSample = last)
                    // Newly pulled samples older than the request only raise the count; the wait
                    // finishes only when the newest sample is at or after requestedAt.
                    if (last != null && last >= w.requestedAt) {
                        _watchWait.value = _watchWait.value?.copy(done = true)
                        runCatching { com.braretix.coachsante.wear.WearBridge.publish(c) }
                        return@launch
                    }
                }
            }
        }
    }

    data class WatchWait(
        val requestedAt: Long,
        val until: Long,
        val received: Int = 0,
        val lastSample: Long? = null,
        val done: Boolean = false,
    )

    data class ForceResult(val received: Int, val lastSample: Long?, val watchSeen: Long?, val error: String?)

    /**
     * Each step after the pull is isolated with runCatching, so one failure does not skip the
     * rest. Only a pull error is returned. received is the growth of the counter, for example 12
     * before and 17 after gives 5.
     */
    suspend fun forceRefresh(): ForceResult {
        /**
         * When signed out, no wait is started and nothing is pulled; the last known sample time is
         * returned with an error text.
         */
        if (!signedIn) return ForceResult(0, _link.value.lastSample, null, "Pas connecté à ton compte")
        startWatchWait()
        val before = _link.value.received
        var error: String? = null
        runCatching { AppleLink.pull(api, c.app.filesDir) }
            .onSuccess { p -> _link.value = _link.value.copy(
                lastSample = AppleLink.lastSampleAt(c.app.filesDir),
                received = _link.value.received + p.count, error = null) }
            .onFailure { e -> error = e.message; _link.value = _link.value.copy(error = e.message) }
        runCatching { c.health.refresh(full = true) }
        runCatching { syncIfEnabled(c, full = false) }
        runCatching { pollCommands() }
        runCatching { sync.sync(c.db) }
        runCatching { com.braretix.coachsante.wear.WearBridge.publish(c) }
        val seen = runCatching { watchLastSeen() }.getOrNull()
        nudge()
        return ForceResult(_link.value.received - before, _link.value.lastSample, seen, error)
    }

    suspend fun appleActive(): Boolean {
        if (c.demo || !signedIn) return false
        return linkSince() != null
    }

    /**
     * pullApple records its own errors, so the later steps always run.
     */
    suspend fun refreshFromWatch() {
        startWatchWait()
        val before = _link.value.received
        pullApple()
        // Nothing new arrived from the watch: still refresh the local data.
        if (_link.value.received == before) {
            runCatching { c.health.refresh() }
        }
        runCatching { pollCommands() }
        nudge()
    }

    /**
     * A successful pull updates lastSample and received and clears the error. When samples
     * arrived, health is refreshed, fully if needsFullRefresh says the oldest sample start
     * requires it, and sync is attempted. A failure is stored in error and not rethrown.
     */
    suspend fun pullApple() {
        val result = runCatching { AppleLink.pull(api, c.app.filesDir) }
        result.onSuccess { pulled ->
            _link.value = _link.value.copy(
                lastSample = AppleLink.lastSampleAt(c.app.filesDir),
                received = _link.value.received + pulled.count, error = null)
            if (pulled.count > 0) {
                c.health.refresh(AppleLink.needsFullRefresh(pulled.oldestStart, System.currentTimeMillis(), ZoneId.systemDefault()))
                runCatching { syncIfEnabled(c, full = false) }
            }
        }
        result.exceptionOrNull()?.let { e -> _link.value = _link.value.copy(error = e.message) }
    }

    suspend fun pollCommandsNow() {
        if (signedIn && !c.demo) pollCommands()
    }

    private suspend fun pollCommands() {
        // Fetches up to 20 commands not yet done, oldest id first.
        val rows = api.select("commands", "select=id,data,created_at,source&done_at=is.null&order=id.asc&limit=20")
        if (rows.isEmpty()) return
        for (el in rows) {
            val row = el.jsonObject
            // Rows without a numeric id are skipped and never marked done.
            val id = row["id"]?.jsonPrimitive?.longOrNull ?: continue
            // The row is marked done before deciding whether to run it.
            api.patch("commands", "id=eq.$id", buildJsonObject { put("done_at", Instant.now().toString()) })
            val created = row["created_at"]?.jsonPrimitive?.contentOrNull?.let {
                runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            }
            val cmd = OrbeLink.decodeCmd(row["data"].toString()) ?: continue
            val now = System.currentTimeMillis()
            // A command time more than a minute in the future is not trusted; the row time is used instead.
            val at = cmd.at?.takeIf { it <= now + 60_000L } ?: created
            val session = cmd.action in WATCH_SESSION_CMDS
            // Session commands carrying their own time may be up to 24 hours old; all others only
            // 10 minutes. For example, a set_edit stamped 2 hours ago still runs, while an
            // 11-minute-old media command is dropped.
            val maxAge = if (session && cmd.at != null) 86_400_000L else 600_000L
            if (at != null && now - at > maxAge) continue
            val cmdId = cmd.id
            // The lock keeps the store's read-modify-write from interleaving when the loop,
            // forceRefresh and pollCommandsNow poll at the same time. Commands without an id are
            // not deduplicated.
            if (cmdId != null && !seenLock.withLock { seenCommand(cmdId) }) continue
            val source = row["source"]?.jsonPrimitive?.contentOrNull
            if (source == "watch" || source == "apple_watch") WatchPresence.markCommand()
            // Media commands other than status are dropped when the row is more than 15 seconds
            // old.
            if (cmd.action == "media" && cmd.arg != "status" && created != null &&
                System.currentTimeMillis() - created > 15_000L) continue
            WearBridge.handle(c, cmd, at)
            _link.value = _link.value.copy(lastCommand = System.currentTimeMillis())
        }
        // Runs after any non-empty batch, even when every row was skipped.
        WearBridge.publish(c)
    }

    /**
     * Together these throttle publishDays from onWatchState: the health update time last published
     * and when that happened.
     */
    @Volatile private var lastDaysAt = 0L
    @Volatile private var lastDaysFor = 0L
    private val seenLock = Mutex()

    /** Returns false when the id was already handled, else remembers it (last 300 ids). */
    private suspend fun seenCommand(id: String): Boolean {
        val kv = c.db.kv()
        val parts = (kv.get(KEY_SEEN_CMDS)?.split(',')?.filter { it.isNotBlank() } ?: emptyList())
        if (id in parts) return false
        // Blank parts are filtered, so an empty stored value gives an empty list. With 300 ids
        // stored, adding one drops the oldest.
        kv.put(com.braretix.coachsante.data.db.KvEntity(KEY_SEEN_CMDS, (parts + id).takeLast(300).joinToString(",")))
        return true
    }

    @Volatile
    private var lastState: String? = null
    /**
     * ignoreUnknownKeys lets extra fields in encoded state or RPC responses parse without error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val message = MutableStateFlow<String?>(null)

    /**
     * Uploads the watch state unless it equals the last upload once its first field is zeroed; the
     * upload itself keeps that field. The days snapshot is then republished unless the health
     * update time is unchanged and the last publish was within 5 minutes: 4 minutes skips it, 6
     * minutes republishes.
     */
    suspend fun onWatchState(s: WatchState) {
        if (!signedIn) return
        // The first field is reset so that a change in it alone is not uploaded.
        val encoded = OrbeLink.encode(s.copy(0L))
        if (encoded == lastState) return
        lastState = encoded
        api.upsert("snapshots", listOf(buildJsonObject {
            put("kind", "watch")
            put("data", json.parseToJsonElement(OrbeLink.encode(s)))
        }), "user_id,kind")
        val updated = c.health.state.value.updatedAt
        if (updated == lastDaysFor && System.currentTimeMillis() - lastDaysAt <= 300_000L) return
        publishDays()
        // These are set only after publishDays returns; if it throws, the next watch state tries
        // again.
        lastDaysFor = updated
        lastDaysAt = System.currentTimeMillis()
    }

    /**
     * Sends the last 60 days as one "days" snapshot. Since rows are keyed by user_id and kind,
     * each upload replaces the previous one. Score fields are left out when null, while bank_min
     * is included whenever scores exist.
     */
    suspend fun publishDays() {
        if (!signedIn) return
        val st: HealthState = c.health.state.value
        val days = buildJsonArray {
            for (metrics in st.days.takeLast(60)) {
                val scores = st.score(metrics.localDate)
                val sleep = metrics.sleep
                add(buildJsonObject {
                    put("date", metrics.date)
                    scores?.sleep?.let { put("sleep", it) }
                    scores?.recovery?.let { put("recovery", it) }
                    scores?.effort?.let { put("effort", it) }
                    scores?.energy?.let { put("energy", it) }
                    scores?.sleepNeed?.let { put("need_min", it.totalMin) }
                    if (scores != null) put("bank_min", scores.sleepBankMin)
                    scores?.effortTarget?.let {
                        // The effort target range is sent as its first and last values.
                        put("effort_low", it.first)
                        put("effort_high", it.last)
                    }
                    metrics.hrv?.let { put("hrv", it) }
                    metrics.restingHr?.let { put("rhr", it) }
                    metrics.nightHr?.let { put("night_hr", it) }
                    metrics.respiratory?.let { put("resp", it) }
                    metrics.steps?.let { put("steps", it) }
                    metrics.activeKcal?.let { put("active_kcal", it) }
                    metrics.stressAvg?.let { put("stress", it) }
                    if (sleep != null) {
                        put("asleep_min", sleep.asleepMin)
                        put("in_bed_min", sleep.inBedMin)
                        put("awake_min", sleep.awakeMin)
                        sleep.remMin?.let { put("rem_min", it) }
                        sleep.deepMin?.let { put("deep_min", it) }
                        sleep.lightMin?.let { put("light_min", it) }
                        put("onset", sleep.onset)
                        put("wake", sleep.wake)
                        put("start", sleep.start)
                        put("end", sleep.end)
                        put("latency_min", sleep.latencyMin)
                        // The estimated minutes are sent only when positive.
                        if (sleep.manualMin > 0) put("estimated_min", sleep.manualMin)
                        if (sleep.phoneFromMs != null) put("phone_from", sleep.phoneFromMs)
                        // Each segment as [s, e, l].
                        put("segments", buildJsonArray {
                            for (seg in sleep.segments) {
                                add(buildJsonArray {
                                    add(JsonPrimitive(seg.s))
                                    add(JsonPrimitive(seg.e))
                                    add(JsonPrimitive(seg.l))
                                })
                            }
                        })
                    }
                    put("workouts", buildJsonArray {
                        for (workout in metrics.workouts) {
                            add(buildJsonObject {
                                put("label", workout.typeLabel)
                                put("start", workout.start)
                                put("min", workout.minutes)
                                workout.kcal?.let { put("kcal", it) }
                            })
                        }
                    })
                })
            }
        }
        api.upsert("snapshots", listOf(buildJsonObject {
            put("kind", "days")
            put("data", days)
        }), "user_id,kind")
    }

    /** Uploads the local AI key if it differs from the cloud one, or restores the cloud key when none is set locally. */
    suspend fun syncAiKey() {
        if (!signedIn) return
        // Errors are swallowed. A blank key on either side counts as absent, and when both exist
        // but differ, the local key overwrites the cloud one.
        runCatching {
            val local = c.apiKeys.get()?.takeIf { it.isNotBlank() }
            val remote = (json.parseToJsonElement(api.rpc("get_ai_key", JsonObject(emptyMap()))) as? JsonPrimitive)
                ?.contentOrNull?.takeIf { it.isNotBlank() }
            if (local != null && local != remote) {
                api.rpc("set_ai_key", buildJsonObject { put("v", local) })
            } else if (local == null && remote != null) {
                c.apiKeys.save(remote)
            }
        }
    }

    /**
     * Only syncAiKey swallows its errors. A failure in sync, in the device upsert or in refresh
     * propagates to the caller and skips the later steps, including clearing lastState.
     */
    suspend fun afterSignIn() {
        syncAiKey()
        // firstTime = true is passed right after sign-in.
        sync.sync(c.db, firstTime = true)
        _link.value = _link.value.copy(since = linkSince())
        api.upsert("devices", listOf(buildJsonObject {
            put("id", deviceId)
            put("kind", "android")
            put("name", Build.MODEL)
        }), "user_id,id")
        c.health.refresh()
        // Clearing the last state makes the next watch state upload even if it has not changed.
        lastState = null
        runCatching { com.braretix.coachsante.wear.WearBridge.publish(c) }
        nudge()
    }

    /**
     * The cloud sync state is forgotten and lastState is cleared, so a later sign-in uploads the
     * watch state again.
     */
    suspend fun signOut() { auth.signOut(); sync.forget(); lastState = null }

    companion object {
        const val KEY_LINK = "apple.link.since"
        const val KEY_SEEN_CMDS = "watch.cmd.seen"

        /**
         * These commands get a 24-hour age window in pollCommands when they carry their own time.
         */
        val WATCH_SESSION_CMDS = setOf(
            "start_routine", "set_action", "start_exercise", "end_warmup", "rest_adjust",
            "set_edit", "finish_session", "discard_session", "discard_summary",
        )
    }
}
