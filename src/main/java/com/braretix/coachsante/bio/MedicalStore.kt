package com.braretix.coachsante.bio

import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Carnet médical, regroupé dans la table `kv` (clé `medical_record`) sous la
 * forme d'un seul bloc JSON : une écriture par modification, avec une liste de
 * médicaments et une liste de pathologies.
 */
class MedicalStore(private val kv: KvDao) {

    fun observe(): Flow<MedicalRecord> = kv.observe(KEY).map { decode(it) }

    suspend fun get(): MedicalRecord = decode(kv.get(KEY))

    /**
     * Returns false and writes nothing when the name is blank once cleaned.
     */
    suspend fun saveMedication(m: Medication): Boolean {
        val item = m.cleaned()
        if (item.name.isBlank()) return false
        val r = get()
        put(r.copy(medications = upsert(r.medications, item) { it.id }))
        return true
    }

    /**
     * An unknown id leaves the lists unchanged but still rewrites the record.
     */
    suspend fun deleteMedication(id: String) {
        val r = get()
        put(r.copy(medications = r.medications.filterNot { it.id == id }))
    }

    suspend fun saveCondition(c: Condition): Boolean {
        val item = c.cleaned()
        if (item.name.isBlank()) return false
        val r = get()
        put(r.copy(conditions = upsert(r.conditions, item) { it.id }))
        return true
    }

    suspend fun deleteCondition(id: String) {
        val r = get()
        put(r.copy(conditions = r.conditions.filterNot { it.id == id }))
    }

    private suspend fun put(r: MedicalRecord) {
        kv.put(KvEntity(KEY, encode(r)))
    }

    companion object {
        const val KEY = "medical_record"

        private val json = Json {
            ignoreUnknownKeys = true   // tolérant aux champs inconnus
            encodeDefaults = true
            // Null or unknown enum values fall back to the property's default when it has one.
            coerceInputValues = true
        }

        /** Encode un dossier. */
        fun encode(r: MedicalRecord): String = json.encodeToString(MedicalRecord.serializer(), r)

        /** Décode un dossier ; vide si absent/corrompu. */
        fun decode(s: String?): MedicalRecord =
            runCatching { if (s == null) MedicalRecord() else json.decodeFromString(MedicalRecord.serializer(), s) }
                .getOrDefault(MedicalRecord()) // jamais de crash sur donnée corrompue

        /**
         * Replaces the first item with the same id in place, keeping list order, and appends when
         * none matches. So saving an edited item updates it, while a new id adds one.
         */
        fun <T> upsert(list: List<T>, item: T, id: (T) -> String): List<T> {
            val i = list.indexOfFirst { id(it) == id(item) }
            return if (i < 0) list + item else list.toMutableList().also { it[i] = item }
        }

        /**
         * Gives prefix, current epoch milliseconds and a random number from 1000 to 9999, for
         * example "med:<millis>:4821".
         */
        fun newId(prefix: String) = "$prefix:" + System.currentTimeMillis() + ":" + (1000..9999).random()
    }
}
