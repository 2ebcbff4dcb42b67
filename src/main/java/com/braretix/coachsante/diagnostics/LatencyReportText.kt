package com.braretix.coachsante.diagnostics

import com.braretix.coachsante.data.healthconnect.HcType

/**
 * Formats the [LatencyReport] as a readable text, pasteable as is in a report
 * or a chat. Pure Kotlin (no Android).
 */
object LatencyReportText {

    /** Stable type label (enum name → label when known, else raw name). */
    fun label(type: String): String =
        if (type == "SLEEP_STAGES") "Phases de sommeil"
        else HcType.fromName(type)?.label ?: type

    /**
     * @param report the document to format.
     * @param originLabel maps an origin package to its label (e.g. "Withings Health
     *   Mate"); default = raw package name. Keeps this function UI/framework-agnostic.
     */
    fun format(report: LatencyReport, originLabel: (String) -> String = { it }): String =
        buildString {
            append("Diagnostic de la montre — durée ${LatencyReportBuilder.fmtMin(report.durationMs)}")
            append('\n')
            append('\n')
            // The column order must match the row built below, field for field.
            append("Type | n | maj | délai médian HC | max HC | détection médiane | max détection | sources")
            append('\n')
            for (s in report.byType) {
                append(
                    "${label(s.type)} | ${s.records} | ${s.updates} | " +
                        "${LatencyReportBuilder.fmtMin(s.medianIngestMs)} | " +
                        "${LatencyReportBuilder.fmtMin(s.maxIngestMs)} | " +
                        "${LatencyReportBuilder.fmtMin(s.medianDetectMs)} | " +
                        "${LatencyReportBuilder.fmtMin(s.maxDetectMs)} | " +
                        s.origins.joinToString(transform = originLabel)
                )
                append('\n')
            }
            // This whole section is omitted when every watched type arrived at least once.
            if (report.neverReceived.isNotEmpty()) {
                append('\n')
                append("Jamais reçus : " +
                    report.neverReceived.joinToString(transform = ::label))
                append('\n')
            }
            val n = report.nightHeartRate
            append('\n')
            // Shows "—" when there are fewer than two night samples or when no gap falls within a
            // single night.
            append(
                "FC la nuit : ${n.samples} mesures sur ${n.nights} nuit(s), " +
                    "écart médian ${n.medianGapSec?.let(LatencyReportBuilder::fmtSec) ?: "—"}, " +
                    "p90 ${n.p90GapSec?.let(LatencyReportBuilder::fmtSec) ?: "—"}"
            )
            append('\n')
            append('\n')
            // recommendationReason comes from LatencyReportBuilder.recommend and is already a
            // complete sentence.
            append("Alarme intelligente : ${report.recommendation.label}")
            append('\n')
            append(report.recommendationReason)
            append('\n')
        }
}
