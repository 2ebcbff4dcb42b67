/*
 * Turns an Apple Health export into a lazy sequence of items, so the document is read only as far
 * as the consumer pulls. The stream goes through DoctypeStripper, then to a pull parser from the
 * factory. Only direct children of the root element named Record or Workout produce items; every
 * other subtree is skipped. Ordinal counters and a device cache live inside each items call, and
 * Records and Workouts share them. readWorkout reads an entire Workout element before returning
 * it.
 */
package com.braretix.coachsante.importer.parser

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Lecteur streaming d'un export Apple Health (`export.xml`).
 *
 * Émet des [AppleItem] (Record ou Workout) au fur et à mesure de la lecture.
 * Le flux passe d'abord par [DoctypeStripper] avant d'être confié au parseur XML.
 */
class AppleHealthParser(private val parserFactory: () -> XmlPullParser) {

    /** Ordre d'accès : la lecture décale la clé en queue — éviction au-delà de 64 entrées, en LRU. */
    private class DeviceCache : LinkedHashMap<String, DeviceInfo?>(64, 0.75f, true) {
        /**
         * Called after each insertion, so adding the 65th distinct device string evicts the least
         * recently read entry.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DeviceInfo?>?): Boolean = size > 64
    }

    fun items(input: InputStream): Sequence<AppleItem> = sequence {
        val parser = parserFactory()
        parser.setInput(DoctypeStripper.strip(input), "UTF-8")

        // Position de chaque élément parmi ceux de même clé, à partir de 0.
        val ordinals = HashMap<String, Long>()
        // Returns the count before incrementing: the first call for a key gives 0, the second
        // gives 1.
        fun nextOrdinal(key: String): Long {
            val next = (ordinals[key] ?: 0L) + 1L
            ordinals[key] = next
            return next - 1L
        }

        // Beaucoup d'enregistrements partagent la même chaîne d'appareil ; on ne la décode donc qu'une fois chacune.
        val devices = DeviceCache()
        fun device(raw: String?): DeviceInfo? {
            if (raw == null) return null
            // containsKey is checked first because a parsed value may be null; that null is cached
            // too, so a string is never decoded twice while it stays in the cache.
            if (devices.containsKey(raw)) return devices[raw]
            val info = DeviceInfo.parse(raw)
            devices[raw] = info
            return info
        }

        var ev = parser.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            // Depth 2 is a child of the root element; nested elements are reached only through the
            // skips below.
            if (ev == XmlPullParser.START_TAG && parser.depth == 2) {
                when (parser.name) {
                    "Record" -> {
                        // A missing type becomes empty, and that empty string also keys its own
                        // ordinal counter.
                        val type = parser.attr("type").orEmpty()
                        val record = AppleRecord(
                            type,
                            parser.attr("unit"),
                            parser.attr("value"),
                            parser.attr("sourceName").orEmpty(),
                            device(parser.attr("device")),
                            AppleDates.parse(parser.attr("startDate")),
                            AppleDates.parse(parser.attr("endDate")),
                            nextOrdinal(type),
                        )
                        // Skipping before yielding leaves the parser on the Record's end tag, so
                        // the next() below moves to the following sibling.
                        parser.skipSubtree() // sous-éléments ignorés
                        yield(record)
                    }
                    "Workout" -> yield(readWorkout(parser, nextOrdinal("Workout"), ::device))
                    else -> parser.skipSubtree()
                }
            }
            ev = parser.next()
        }
    }

    private fun readWorkout(parser: XmlPullParser, ordinal: Long, device: (String?) -> DeviceInfo?): AppleWorkout {
        val activityType = parser.attr("workoutActivityType").orEmpty()
        val totalDistance = parser.attr("totalDistance")?.toDoubleOrNull()
        val totalDistanceUnit = parser.attr("totalDistanceUnit")
        val totalEnergy = parser.attr("totalEnergyBurned")?.toDoubleOrNull()
        val totalEnergyUnit = parser.attr("totalEnergyBurnedUnit")
        val sourceName = parser.attr("sourceName").orEmpty()
        val d = device(parser.attr("device"))
        val start = AppleDates.parse(parser.attr("startDate"))
        val end = AppleDates.parse(parser.attr("endDate"))
        val stats = mutableListOf<WorkoutStatistic>()
        val metadata = HashMap<String, String>()
        // The loop stops on the matching end tag, or at document end, leaving the parser where the
        // caller's next() resumes after the Workout.
        val depth = parser.depth
        var ev = parser.next()
        while (!(ev == XmlPullParser.END_TAG && parser.depth == depth) && ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG && parser.depth == depth + 1) {
                when (parser.name) {
                    "WorkoutStatistics" -> stats += WorkoutStatistic(
                        parser.attr("type").orEmpty(), parser.attr("sum")?.toDoubleOrNull(), parser.attr("unit"),
                    )
                    "MetadataEntry" -> {
                        val k = parser.attr("key"); val v = parser.attr("value")
                        // Entries lacking a key or value are dropped; a repeated key keeps the
                        // last value.
                        if (k != null && v != null) metadata[k] = v
                    }
                }
            }
            ev = parser.next()
        }
        return AppleWorkout(activityType, totalDistance, totalDistanceUnit, totalEnergy, totalEnergyUnit, stats, metadata, sourceName, d, start, end, ordinal)
    }
}
