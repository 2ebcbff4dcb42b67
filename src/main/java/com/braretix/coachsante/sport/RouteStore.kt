package com.braretix.coachsante.sport

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Trace GPS persistée par séance. Sérialisée en JSON (kotlinx) puis stockée via le DAO `kv`
 * sous la clé `route.<workoutId>`. Un tracé avec moins de 2 points n'est pas sauvegardé.
 */
class RouteStore(private val db: AppDatabase) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(GeoPoint.serializer())
    private fun key(workoutId: String) = "route.$workoutId"

    suspend fun get(workoutId: String): List<GeoPoint>? {
        val raw = db.kv().get(key(workoutId)) ?: return null
        // Unparseable JSON returns null, exactly like a missing key.
        val pts = runCatching { json.decodeFromString(ser, raw) }.getOrNull()
        return pts?.takeIf { it.size >= 2 }
    }

    suspend fun save(workoutId: String, points: List<GeoPoint>) {
        // Fewer than 2 points writes nothing, matching the minimum get accepts.
        if (points.size < 2) return
        db.kv().put(KvEntity(key(workoutId), json.encodeToString(ser, thin(points))))
    }

    companion object {
        /** Trie par temps puis sous-échantillonne à [max] points max (garde les premier et dernier). */
        fun thin(points: List<GeoPoint>, max: Int = 1500): List<GeoPoint> {
            val p = points.sortedBy { it.t }
            if (p.size <= max) return p
            // Example: 3000 points, max 1500 gives step 2.0013, picking indices 0 to 2997, then
            // the last point makes 1500.
            val step = p.size.toDouble() / (max - 1)
            return ((0 until max - 1).map { p[(it * step).toInt()] } + p.last())
        }
    }
}
