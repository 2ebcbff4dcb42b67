package com.braretix.coachsante.wear

/** Une montre détectée, avec son état (va réellement chercher les données ou non). */
data class WatchInfo(
    val kind: WatchKind,
    val name: String,
    val via: String?,      // chemin qui remonte les données (ex. "Samsung Health")
    val nearby: Boolean,   // jumelée et à portée
    val lastData: Long?,   // dernière écriture de données (ms)
    val ok: Boolean,       // montre proche ou données récentes : la montre travaille
)
