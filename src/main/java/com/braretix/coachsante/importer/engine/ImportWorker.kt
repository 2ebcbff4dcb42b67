/*
 * Runs one Apple Health export import as a WorkManager job that shows a foreground notification
 * while it works. The companion enqueues and cancels the job under a single unique name. doWork
 * decodes the request and checks that every Health Connect permission needed for the chosen types
 * is granted. It then wires a parser, a writer and a pipeline that resumes from a checkpoint keyed
 * by the request fingerprint. Pipeline progress goes through publish into both setProgress and the
 * notification, and publish also reads backoffMillis, which the writer's callback sets. Every
 * ending saves a report: success also clears the checkpoint, cancellation rethrows, and failure
 * returns the message as output data.
 */
package com.braretix.coachsante.importer.engine

import android.content.Context
import android.net.Uri
import android.util.Xml
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.parser.AppleHealthParser
import com.braretix.coachsante.importer.parser.ExportSource
import java.io.File
import java.util.concurrent.CancellationException

class ImportWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val UNIQUE_NAME = "apple-health-import"

        // Clés des données de progression et de sortie.
        const val KEY_BYTES = "bytes"
        const val KEY_TOTAL = "total"
        const val KEY_TYPE = "type"
        const val KEY_WRITTEN = "written"
        const val KEY_SKIPPED = "skipped"
        const val KEY_ERRORS = "errors"
        const val KEY_BACKOFF = "backoff"
        const val KEY_ERROR = "error"

        /**
         * Point de départ expedited — toujours via la file unique : jamais
         * deux imports en parallèle, jamais en double.
         */
        fun enqueue(context: Context, request: ImportRequest) {
            val work = OneTimeWorkRequestBuilder<ImportWorker>()
                .setInputData(request.toData())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // KEEP leaves any queued or running work under UNIQUE_NAME in place and drops the new
            // request, so a second enqueue does not restart an import in progress.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.KEEP, work)
        }

        fun cancel(context: Context) {
            // Cancelling cancels doWork's coroutine, so a suspended call throws
            // CancellationException and the CANCELLED branch writes its report.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }

    /**
     * publish compares new text against this value, so identical progress does not repost the
     * notification.
     */
    private var lastNotifText: String = ""
    /**
     * Latest wait in milliseconds reported by the writer's backoff callback; only that callback
     * changes it, so the last value keeps being published.
     */
    private var backoffMillis: Long = 0

    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo("Préparation de l'import…", percent = null)

    private fun foregroundInfo(text: String, percent: Int?): ForegroundInfo {
        // The intent targets this worker's id, so the notification's cancel action stops only this
        // run.
        val cancelIntent = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(id)
        val notification = ImportNotifications.progress(
            applicationContext, text, percent, cancelIntent,
        )
        // Identifiant de notification fixe.
        return ForegroundInfo(
            1001,
            notification,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    override suspend fun doWork(): Result {
        val request = ImportRequest.fromData(inputData)
        val context = applicationContext

        // Promotion foreground en tout premier — en cas d'échec, on ignore
        // et on poursuit.
        try {
            // If promotion fails, the import still goes ahead without a foreground notification.
            setForeground(getForegroundInfo())
        } catch (e: Exception) {
        }

        // Permissions : on vérifie la couverture complète pour les types choisis.
        val (client, granted) = try {
            val c = HealthConnectClient.getOrCreate(context)
            c to c.permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failWith(
                null,
                "Health Connect indisponible : ${e.message ?: e.javaClass.simpleName}",
            )
        }
        val required = DataType.permissionsFor(request.settings.types)
        // This is a set difference: for example, if 3 permissions are required and only 2 of them
        // are granted, the run stops with a count of 1 before any file is opened.
        val missing = required - granted
        if (missing.isNotEmpty()) {
            return failWith(
                null,
                "Permissions Health Connect manquantes : ${missing.size}. " +
                    "Accordez-les puis relancez.",
            )
        }

        val store = ImportProgressStore(context)
        val fingerprint = request.fingerprint()
        // Returns the checkpoint saved for this same fingerprint, which the pipeline receives as
        // its resume point.
        val resume = store.load(fingerprint)
        val log = ImportLog(File(context.filesDir, "import_log.txt"))

        val writer = HealthConnectWriter(client, log) { waitMs ->
            backoffMillis = waitMs
        }
        val pipeline = ImportPipeline(
            settings = request.settings,
            parser = AppleHealthParser { Xml.newPullParser() },
            writer = writer,
            resume = resume,
            log = log,
            onProgress = { publish(it) },
            onCheckpoint = { safe ->
                store.save(fingerprint, safe)
                log.flush()
            },
        )

        try {
            val uri = Uri.parse(request.uri)
            // use closes the export source whether pipeline.run returns or throws.
            ExportSource.open(context, uri).use { source ->
                pipeline.run(
                    xml = source.xml,
                    totalBytes = source.totalBytes,
                    bytesRead = { source.bytesRead },
                    entryName = source.entryName,
                )
            }

            // Succès complet : on purge le checkpoint.
            store.clear()
            // The report is built from the stats the pipeline accumulated during run.
            val report = ImportReport.from(pipeline.stats, ImportReport.Status.SUCCESS, null)
            log.line(report.toText())
            ReportStore.save(context, report)
            // Un échec du hook n'invalide pas l'import.
            runCatching { ImportHooks.onImportSucceeded?.invoke(applicationContext) }
            return Result.success()
        } catch (e: CancellationException) {
            // Annulation (WorkManager/utilisateur) : on consigne l'état atteint
            // avant de propager.
            val report = ImportReport.from(
                pipeline.stats, ImportReport.Status.CANCELLED, "Import annulé — il pourra être repris",
            )
            log.line(report.toText())
            ReportStore.save(context, report)
            // The checkpoint is not cleared here, so a later run of the same request resumes from
            // it.
            throw e
        } catch (e: Exception) {
            val message = "${e.javaClass.simpleName} : ${e.message ?: ""}"
            log.line("ERREUR — $message")
            // Partial stats go into the FAILED report, and the checkpoint is kept for a retry.
            return failWith(pipeline.stats, message)
        } finally {
            // The log is closed on every path, after the branch above has written its final line.
            log.close()
        }
    }

    private fun failWith(stats: com.braretix.coachsante.importer.engine.ImportStats?, message: String): Result {
        // Stats are null when the run fails before the pipeline exists; an empty ImportStats still
        // lets the report be saved.
        val report = ImportReport.from(stats ?: ImportStats(), ImportReport.Status.FAILED, message)
        ReportStore.save(applicationContext, report)
        return Result.failure(workDataOf(KEY_ERROR to message))
    }

    /** Progression : setProgress + notification. */
    private suspend fun publish(p: PipelineProgress) {
        // Multiplying before dividing keeps integer precision: 250 of 1000 bytes gives 25. A
        // totalBytes of zero gives null, which is an indeterminate percentage.
        val percent = if (p.totalBytes > 0) {
            ((p.bytesRead * 100) / p.totalBytes).toInt().coerceIn(0, 100)
        } else null
        val typeLabel = p.currentType?.label ?: "…"

        setProgress(
            workDataOf(
                KEY_BYTES to p.bytesRead,
                KEY_TOTAL to p.totalBytes,
                KEY_TYPE to typeLabel,
                KEY_WRITTEN to p.written,
                KEY_SKIPPED to p.skipped,
                KEY_ERRORS to p.errors,
                KEY_BACKOFF to backoffMillis,
            ),
        )

        val text = buildString {
            append("$typeLabel — ${p.written} records écrits")
            if (p.errors > 0) append(", ${p.errors} erreurs")
            // Integer division shows a 4500 ms wait as 4 s.
            if (backoffMillis > 0) append(" (pause Health Connect ${backoffMillis / 1000} s)")
        }
        // Because of this check, a change in percent alone does not refresh the notification; only
        // a change in text does.
        if (text != lastNotifText) {
            lastNotifText = text
            // Un échec de mise à jour de la notification est ignoré :
            // setProgress est déjà pris en compte.
            runCatching { setForeground(foregroundInfo(text, percent)) }
        }
    }
}
