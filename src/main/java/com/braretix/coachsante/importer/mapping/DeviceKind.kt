/*
 * Declares three device kinds, watch, phone and app, carrying no extra data.
 */
package com.braretix.coachsante.importer.mapping

enum class DeviceKind {
    WATCH,

    PHONE,

    APP,
}
