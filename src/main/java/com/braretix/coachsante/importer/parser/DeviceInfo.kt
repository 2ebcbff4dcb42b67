/*
 * Turns a device description into name, manufacturer, model and hardware by splitting on ", " and
 * reading each key:value pair. It returns null for null, blank or pair-less input.
 */
package com.braretix.coachsante.importer.parser

// ---------------------------------------------------------------------------
// DeviceInfo — parsed from a device description made of ", "-separated
// key:value pairs (name, manufacturer, model, hardware).
// ---------------------------------------------------------------------------

data class DeviceInfo(
    val name: String?,
    val manufacturer: String?,
    val model: String?,
    val hardware: String?,
) {
    companion object {
        fun parse(raw: String?): DeviceInfo? {
            if (raw.isNullOrBlank()) return null
            val fields = mutableMapOf<String, String>()
            for (part in raw.trim(*charArrayOf()).split(", ")) {
                val idx = part.indexOf(':')
                // A pair needs a non-empty key before its first colon. Later colons stay in the
                // value, so "model:A:B" stores "A:B", and a repeated key keeps the last value.
                if (idx > 0) {
                    fields[part.substring(0, idx).trim()] = part.substring(idx + 1).trim().trimEnd(*charArrayOf())
                }
            }
            // Pairs whose keys are all unknown still produce a DeviceInfo with every field null.
            return if (fields.isEmpty()) null else DeviceInfo(
                name = fields["name"],
                manufacturer = fields["manufacturer"],
                model = fields["model"],
                hardware = fields["hardware"],
            )
        }
    }
}
