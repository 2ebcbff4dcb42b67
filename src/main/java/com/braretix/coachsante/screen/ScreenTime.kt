package com.braretix.coachsante.screen

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.refreshSleep
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.SleepSummary
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Temps d'écran lu dans UsageStatsManager (accès « données d'utilisation »), résumé jour par jour
 * par [ScreenLogic] et gardé dans la table clé/valeur ; [Cache] en garde la copie que l'UI lit.
 */
object ScreenTime {
    private const val KEY = "screen.days"
    /** Jours relus à chaque actualisation (le système garde environ une semaine d'événements). */
    private const val READ_DAYS = 7L
    private const val KEEP_DAYS = 120

    private val json = Json { ignoreUnknownKeys = true }
    private val listSer = ListSerializer(ScreenDay.serializer())

    /** Les jours connus, par date ISO ; état Compose, donc relu par les écrans qui l'affichent. */
    object Cache {
        var days by mutableStateOf<Map<String, ScreenDay>>(emptyMap())
            internal set
        internal var loadedFor: AppDatabase? = null

        fun day(date: String): ScreenDay? = days[date]
    }

    /** Charge les jours enregistrés dans [db], une fois par base (réelle ou démo). */
    suspend fun ensureLoaded(db: AppDatabase) {
        if (Cache.loadedFor === db) return
        val stored = db.kv().get(KEY)
            ?.let { runCatching { json.decodeFromString(listSer, it) }.getOrNull() }.orEmpty()
        Cache.days = stored.associateBy { it.date }
        Cache.loadedFor = db
    }

    /** Actualise avec les nuits de l'espace courant. */
    suspend fun refresh(c: AppContainer) = refreshSleep(c, c.space)

    /**
     * Relit les derniers jours (démo : la série de démonstration), les fusionne au cache et les
     * enregistre. [sleepOf] donne la nuit qui suit le soir d'une date.
     */
    suspend fun refresh(context: Context, db: AppDatabase, sleepOf: (LocalDate) -> SleepSummary?, demo: Boolean) {
        ensureLoaded(db)
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        val today = LogicalDay.today(now, zone)
        val night = { d: LocalDate -> sleepOf(d)?.let { NightWindow(it.start, it.onset, it.wake) } }
        val fresh = if (demo) ScreenLogic.demoDays(today, zone, night, now) else {
            if (!hasAccess(context)) return
            val from = ScreenLogic.dayBounds(today.minusDays(READ_DAYS), zone).first
            // Quelques heures avant la première journée, pour savoir ce qui était déjà ouvert.
            val events = readEvents(context, from - 6 * ScreenLogic.HOUR, now)
            val labels = HashMap<String, String>()
            (0..READ_DAYS).map { today.minusDays(it) }.map { d ->
                ScreenLogic.summarize(d, events, zone, now, night(d), { pkg -> labels.getOrPut(pkg) { label(context, pkg) } })
            }
        }
        val merged = (Cache.days + fresh.associateBy { it.date }).toSortedMap().values.toList().takeLast(KEEP_DAYS)
        db.kv().put(KvEntity(KEY, json.encodeToString(listSer, merged)))
        Cache.days = merged.associateBy { it.date }
    }

    private fun label(context: Context, pkg: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrNull()?.takeIf { it != pkg } ?: ScreenLogic.prettyPackage(pkg)

    /** Accès « données d'utilisation » accordé à l'app. */
    fun hasAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    fun openAccessSettings(context: Context) {
        runCatching {
            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Événements écran et apps de [from; to], dans l'ordre. */
    fun readEvents(context: Context, from: Long, to: Long): List<ScreenEvent> {
        val usm = context.getSystemService(UsageStatsManager::class.java) ?: return emptyList()
        val events = usm.queryEvents(from, to) ?: return emptyList()
        val out = ArrayList<ScreenEvent>()
        val e = UsageEvents.Event()
        while (events.getNextEvent(e)) {
            val kind = when (e.eventType) {
                UsageEvents.Event.SCREEN_INTERACTIVE -> ScreenEventKind.SCREEN_ON
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> ScreenEventKind.SCREEN_OFF
                UsageEvents.Event.KEYGUARD_HIDDEN -> ScreenEventKind.UNLOCK
                UsageEvents.Event.ACTIVITY_RESUMED -> ScreenEventKind.APP_RESUMED
                UsageEvents.Event.ACTIVITY_PAUSED -> ScreenEventKind.APP_PAUSED
                else -> continue
            }
            val pkg = if (kind == ScreenEventKind.APP_RESUMED || kind == ScreenEventKind.APP_PAUSED) e.packageName else null
            out += ScreenEvent(e.timeStamp, kind, pkg)
        }
        return out.sortedBy { it.t }
    }

    /** Les faits « écran » d'une journée, en phrases, pour Halyn. */
    fun facts(today: LocalDate, day: ScreenDay?, lastNight: ScreenNight?, past7: List<ScreenDay>): String = buildList {
        day?.let { d ->
            add("Temps d'écran le $today : ${ScreenLogic.hm(d.totalMin)}" + (if (d.partial) " (journée en cours)" else "") +
                ", ${d.unlocks} déverrouillages.")
            d.topApps.take(3).takeIf { it.isNotEmpty() }
                ?.let { apps -> add("Apps les plus utilisées : " + apps.joinToString { "${it.label} ${ScreenLogic.hm(it.minutes)}" } + ".") }
        }
        lastNight?.let { n ->
            add(
                (n.lastUse?.let { "Dernier usage de l'écran à ${ScreenLogic.clock(n.lastUseLocalMin)}, " } ?: "") +
                    "endormissement à ${ScreenLogic.clock(n.onsetLocalMin)}" +
                    (n.gapMin?.let { " ($it min après l'écran)" } ?: "") +
                    ", ${n.hourBeforeMin} min d'écran dans l'heure d'avant" +
                    (if (n.nightWakes > 0) ", écran allumé ${n.nightWakes} fois dans la nuit (${n.nightMin} min)." else ".")
            )
        }
        ScreenLogic.period(past7).avgMin?.let { add("Moyenne sur 7 jours : ${ScreenLogic.hm(it)} par jour.") }
    }.joinToString(" ")

    /** Les faits du jour [day] pour le contexte d'Halyn ; la nuit vient du cache, sinon de [sleep]. */
    fun factsFor(context: Context, day: LocalDate, sleep: SleepSummary?): String? {
        val zone = ZoneId.systemDefault()
        val d = Cache.day(day.toString())
        val night = Cache.day(day.minusDays(1).toString())?.night ?: sleep?.takeIf { hasAccess(context) }?.let { s ->
            val events = readEvents(context, s.onset - 12 * ScreenLogic.HOUR, s.wake)
            ScreenLogic.analyzeNight(ScreenLogic.usage(events, s.onset - 12 * ScreenLogic.HOUR, s.wake).usage,
                NightWindow(s.start, s.onset, s.wake), zone)
        }
        if (d == null && night == null) return null
        val past7 = (1L..7L).mapNotNull { Cache.day(day.minusDays(it).toString()) }
        return facts(day, d, night, past7)
    }
}
