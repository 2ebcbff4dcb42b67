package com.braretix.coachsante.journal

import com.braretix.coachsante.data.db.JournalDefEntity
import java.time.LocalDate

/**
 * Depuis quand le journal est tenu, globalement et pour chaque item ajouté
 * après coup.
 */
data class JournalSince(
    /** Dès quand le journal est tenu. */
    val account: LocalDate,
    /** Dates de saisie, pour les items ajoutés après coup. */
    val added: Map<String, LocalDate> = emptyMap(),
) {
    /**
     * Le premier jour réellement couvert pour cet item : la plus tardive entre
     * sa date de saisie et le début du journal.
     */
    fun forId(id: String): LocalDate = added[id]?.let { maxOf(it, account) } ?: account

    /** Ce jour tombe-t-il dans la période couverte par cet item ? */
    fun counts(id: String, d: LocalDate): Boolean =
        !d.isBefore(forId(id))

    companion object {
        /** Items pour lesquels une absence de saisie ne vaut pas « non ». */
        val AUTO_NO = setOf(
            "fever",
            "sick",
            "out_friends",
            "date_met",
            "couple_tension",
            "lib_drugs",
            "lib_sleeping_pill",
            "lib_pain",
            "lib_headache",
            "lib_conflict",
            "lib_travel",
        )

        // The account start is the earliest of the stored date and the first entry of any item. A
        // stored day 10 with a first entry on day 3 gives day 3. With neither, it is today.
        fun compute(
            defs: List<JournalDefEntity>,
            first: Map<String, LocalDate>,
            stored: LocalDate?,
            addedAt: Map<String, LocalDate>,
            today: LocalDate,
        ): JournalSince {
            val candidates = buildList {
                stored?.let { add(it) }
                first.values.minOrNull()?.let { add(it) }
            }
            val account = candidates.minOrNull() ?: today

            // Built-in items never get an entry here, so forId falls back to the account start for
            // them. The same holds for custom items with no recorded add date and no entry. A date
            // earlier than the account start is kept, but forId raises it to the account start.
            val added = defs
                .filter { !it.builtIn }
                .mapNotNull { def ->
                    // Date d'ajout enregistrée, sinon première saisie de l'item.
                    val date = addedAt[def.id] ?: first[def.id] ?: return@mapNotNull null
                    def.id to date
                }
                .toMap()

            return JournalSince(account = account, added = added)
        }
    }
}
