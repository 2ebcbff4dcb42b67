package com.braretix.coachsante.data

import kotlinx.serialization.json.Json

/** JSON des états rangés dans `kv` (statuts, voyages) : les clés inconnues sont ignorées. */
internal val storeJson = Json { ignoreUnknownKeys = true }
