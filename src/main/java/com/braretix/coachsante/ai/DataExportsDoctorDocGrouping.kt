/*
 * Groups strings by themselves, so each distinct string becomes its own key for Grouping
 * operations.
 */
package com.braretix.coachsante.ai

class DataExportsDoctorDocGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
