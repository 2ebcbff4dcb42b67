package com.braretix.coachsante.importer.mapping

import com.braretix.coachsante.importer.parser.DeviceInfo
import java.util.HashMap

/**
 * Registre des sources (device-aware).
 *
 * On lit le `<Device …>` porté par les échantillons pour QUALIFIER la source
 * (montre ou téléphone) ; à défaut, on se replie sur le nom de la source.
 * Le reste du mapper raisonne sur ce qualificatif via [isWatch].
 */
class SourceRegistry {

    private val kinds = HashMap<String, DeviceKind>()

    /** Enregistre (ou affine) le [DeviceInfo] observé sur un échantillon d'une source. */
    fun observe(sourceName: String, device: DeviceInfo?) {
        // A device that matches neither watch nor iPhone leaves earlier observations untouched.
        val d = kindFromDevice(device) ?: return
        val prev = kinds[sourceName]
        // WATCH l'emporte : si une source émet montre et téléphone, on prend la montre.
        if (prev == null || (prev != DeviceKind.WATCH && d == DeviceKind.WATCH)) {
            // Only a change to WATCH replaces an entry, so a later PHONE never downgrades a watch.
            kinds[sourceName] = d
        }
    }

    /** Classe d'une source : info device > observations précédentes > repli sur le nom. */
    fun kind(sourceName: String, device: DeviceInfo? = null): DeviceKind =
        kindFromDevice(device) ?: kinds[sourceName] ?: kindFromName(sourceName)

    /** `true` si la source est identifiée comme une montre. */
    fun isWatch(sourceName: String): Boolean = kind(sourceName) == DeviceKind.WATCH

    companion object {
        fun kindFromName(sourceName: String): DeviceKind {
            val n = sourceName.lowercase()
            return when {
                // "watch" is tested first, so a name containing both words counts as a watch.
                n.contains("watch") -> DeviceKind.WATCH
                n.contains("iphone") -> DeviceKind.PHONE
                else -> DeviceKind.APP
            }
        }

        fun kindFromDevice(device: DeviceInfo?): DeviceKind? {
            // Hardware is read only when model is null, so a non-null model without a match yields
            // null. No device gives null.
            val m = (device?.model ?: device?.hardware ?: return null).lowercase()
            return when {
                m.contains("watch") -> DeviceKind.WATCH
                m.contains("iphone") -> DeviceKind.PHONE
                else -> null
            }
        }
    }
}
