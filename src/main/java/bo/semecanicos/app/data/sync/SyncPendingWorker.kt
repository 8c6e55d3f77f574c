/*
 * Pushes this device's queued offline work to the Supabase backend as a WorkManager job, first the
 * stored operations and then the pending evidence photos. doWork checks that an app, a client and
 * a signed-in session exist, then walks each queue. Before every item it checks for cancellation
 * and for a change of signed-in user. Each item's outcome goes through OfflineQueueRules, and the
 * resulting status, message and server version are written back through MechanicLocalDao. Photos
 * go through fetch-remote, reserve, upload and confirm steps. The worker asks WorkManager to retry
 * only while items owned by the current user remain retryable.
 */
package bo.semecanicos.app.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.util.PhotoProcessor
import bo.semecanicos.app.data.local.dao.MechanicLocalDao
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.remote.EvidenciaDto
import bo.semecanicos.app.data.remote.OperacionesTallerConfirmarRequest
import bo.semecanicos.app.data.remote.OperacionesTallerConfirmarResponse
import bo.semecanicos.app.data.remote.ReservarEvidenciaParams
import bo.semecanicos.app.data.remote.ReservarEvidenciaResponse
import bo.semecanicos.app.data.remote.SincronizarOperacionParams
import bo.semecanicos.app.data.remote.SincronizarOperacionResponse
import bo.semecanicos.app.data.remote.SupabaseProjections
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.headers
import io.ktor.http.isSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.jsonObject

/**
 * Holds no queue state of its own: every run reads the queue from the DAO again, so a retry
 * resumes from whatever statuses the previous run saved.
 */
class SyncPendingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Shared serializer used both to turn request objects into RPC arguments and to decode the RPC
     * and function responses.
     */
    private val json = SupabaseClientProvider.getJson()

    override suspend fun doWork(): Result {
        // Returning success instead of failure or retry means a run with no usable app, client or
        // session simply ends without WorkManager rescheduling it.
        val app = applicationContext as? SemecanicosApp ?: return Result.success()
        val dao = app.database.mechanicLocalDao()
        val appConfig = app.appConfig

        val client = app.supabaseClient ?: return Result.success()

        // Wait for authentication before processing queue
        runCatching { client.auth.awaitInitialization() }
        // Any failure while waiting for auth initialization is swallowed above, so a failed
        // initialization shows up here as no user or no session, and the run ends.
        val currentUid = client.auth.currentUserOrNull()?.id
        if (currentUid.isNullOrBlank() || client.auth.currentSessionOrNull() == null) {
            return Result.success()
        }

        // Sent with every operation as pInstalacionId, so the backend receives the id of the
        // device that queued the work.
        val installationId = app.installationIdProvider.getOrCreateId()

        // Sync Operations
        val pendingOps = dao.getRetryableOps()
        for (op in pendingOps) {
            // Throws if the worker has been cancelled, so no further item is sent after a stop
            // request.
            currentCoroutineContext().ensureActive()
            // Stops the run if the signed-in user changed mid-run, so later items are never sent
            // under another account.
            if (client.auth.currentUserOrNull()?.id != currentUid) return Result.success()

            // An operation queued by another user is never sent; its status is set from the rules'
            // verdict with actorMatches = false.
            if (!OfflineQueueRules.belongsToCurrentActor(op.actorUid, currentUid)) {
                val blockedResult = OfflineQueueRules.evaluateOfflineSyncResult(
                    actorMatches = false,
                    backendOfflineSyncEnabled = appConfig.backendOfflineSyncRpcEnabled,
                    tipo = op.tipo,
                    expectedVersion = op.versionBase,
                    response = null,
                    rpcError = null
                )
                dao.updateOpStatus(
                    operacionId = op.operacionId,
                    status = blockedResult.nextStatus,
                    error = blockedResult.message,
                    conflictServerVersion = blockedResult.serverVersion
                )
                continue
            }

            // When the backend flag is off or the operation type is not allowed for the sync RPC,
            // the item is not sent and only gets a locally computed status.
            if (!appConfig.backendOfflineSyncRpcEnabled || !OfflineOpType.isAllowedForSyncRpc(op.tipo)) {
                val syncBlockedResult = OfflineQueueRules.evaluateOfflineSyncResult(
                    actorMatches = true,
                    backendOfflineSyncEnabled = appConfig.backendOfflineSyncRpcEnabled,
                    tipo = op.tipo,
                    expectedVersion = op.versionBase,
                    response = null,
                    rpcError = null
                )
                dao.updateOpStatus(
                    operacionId = op.operacionId,
                    status = syncBlockedResult.nextStatus,
                    error = syncBlockedResult.message,
                    conflictServerVersion = syncBlockedResult.serverVersion
                )
                continue
            }

            // Payload parsing, argument encoding, the RPC call and response decoding all sit in
            // one runCatching, so a failure at any step becomes rpcError for the rules evaluation.
            val response = runCatching {
                val payload = json.parseToJsonElement(op.payloadJson).jsonObject
                val params = SincronizarOperacionParams(
                    pOperacionId = op.operacionId,
                    pOrdenId = op.ordenId,
                    pInstalacionId = installationId,
                    pTipo = op.tipo,
                    pVersionBase = op.versionBase,
                    pPayload = payload
                )
                // Encoding the params to a JSON object makes each serialized property a named
                // argument of the Postgres function.
                val namedParams = json.encodeToJsonElement(SincronizarOperacionParams.serializer(), params).jsonObject
                val rpcResult = client.postgrest.rpc(
                    function = "sincronizar_operacion_taller",
                    parameters = namedParams
                )
                json.decodeFromString(SincronizarOperacionResponse.serializer(), rpcResult.data)
            }

            val responseError = response.exceptionOrNull()
            // runCatching also catches cancellation, so it is rethrown here to let the worker stop
            // instead of recording it as a sync error.
            if (responseError is CancellationException) throw responseError

            // The flag is passed as true because any operation reaching this point already passed
            // the flag check above.
            val evaluationResult = OfflineQueueRules.evaluateOfflineSyncResult(
                actorMatches = true,
                backendOfflineSyncEnabled = true,
                tipo = op.tipo,
                expectedVersion = op.versionBase,
                response = response.getOrNull(),
                rpcError = responseError
            )

            dao.updateOpStatus(
                operacionId = op.operacionId,
                status = evaluationResult.nextStatus,
                error = evaluationResult.message,
                conflictServerVersion = evaluationResult.serverVersion
            )
        }

        // Sync Photos
        val pendingPhotos = dao.getRetryablePhotos()
        for (photo in pendingPhotos) {
            currentCoroutineContext().ensureActive()
            if (client.auth.currentUserOrNull()?.id != currentUid) return Result.success()
            syncSinglePhoto(client, dao, photo, currentUid, appConfig.backendEvidenciasEnabled)
        }

        currentCoroutineContext().ensureActive()
        if (client.auth.currentUserOrNull()?.id != currentUid) return Result.success()
        // Queries the queues again after both loops and counts only items owned by the current
        // user, so items left by other users never cause a retry.
        val hasPendingForCurrentActor = dao.getRetryableOps().any { it.actorUid == currentUid } ||
            dao.getRetryablePhotos().any { it.actorUid == currentUid }

        // runAttemptCount starts at 0, so runs 0 through 3 may return retry. The run with count 4
        // returns success even if items remain, which allows at most four retries.
        return if (hasPendingForCurrentActor && runAttemptCount < 4) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    /**
     * Every failure path writes the photo's status and message and returns, so a problem with one
     * photo does not stop the loop over the others. A later run resumes from the reservation id
     * and object path that were saved.
     */
    private suspend fun syncSinglePhoto(
        client: SupabaseClient,
        dao: MechanicLocalDao,
        photo: PendingPhotoEntity,
        currentUid: String,
        evidenciasEnabled: Boolean
    ) {
        val actorAllowed = OfflineQueueRules.belongsToCurrentActor(photo.actorUid, currentUid)
        if (!actorAllowed || !evidenciasEnabled) {
            val blockedResult = OfflineQueueRules.evaluatePhotoSyncAttempt(
                actorMatches = actorAllowed,
                backendEvidenciasEnabled = evidenciasEnabled,
                confirmedOnServer = false
            )
            dao.updatePhotoStatus(photo.id, blockedResult.nextStatus, blockedResult.message)
            return
        }

        // These start from the stored reservation and may be cleared by Step A or replaced by Step
        // B before the upload uses them.
        var reservaId = photo.reservationId
        var objectPath = photo.objectPath
        var remoteStatus: String? = null

        // Paso A: Obtener estado remoto
        if (!reservaId.isNullOrBlank()) {
            // Step A only runs when a reservation already exists; a failed lookup records the
            // error and leaves the photo for a later attempt.
            val remote = fetchRemoteEvidence(client, reservaId)
            remote.onFailure { err ->
                val errorResult = OfflineQueueRules.evaluatePhotoSyncAttempt(
                    actorMatches = true,
                    backendEvidenciasEnabled = true,
                    confirmedOnServer = false,
                    error = err
                )
                dao.updatePhotoStatus(photo.id, errorResult.nextStatus, errorResult.message)
                // onFailure is inline, so the return above exits syncSinglePhoto, and getOrThrow
                // only runs on success.
                return
            }.getOrThrow().also { dto ->
                if (dto != null) {
                    remoteStatus = dto.estado
                    if (dto.estado == "LISTA") {
                        // A null server hash counts as a match, so only author and order must
                        // agree in that case.
                        val matchesHash = dto.hashSha256 == null || dto.hashSha256 == photo.sha256
                        // When the server reports LISTA but the author, order or hash differ, the
                        // reservation is kept and the flow falls through to the local checks and
                        // the upload.
                        if (dto.autorId == currentUid && dto.ordenId == photo.ordenId && matchesHash) {
                            val confirmedResult = OfflineQueueRules.evaluatePhotoSyncAttempt(
                                actorMatches = true,
                                backendEvidenciasEnabled = true,
                                confirmedOnServer = true
                            )
                            dao.updatePhotoStatus(photo.id, confirmedResult.nextStatus, null)
                            PhotoProcessor.deleteLocalFileIfExists(photo.localPath)
                            return
                        }
                    }
                } else {
                    // No row came back for the stored id, so the reservation is dropped and Step B
                    // will reserve again.
                    reservaId = null
                    objectPath = null
                }
            }
        }

        // Validar local
        val localFile = File(photo.localPath)
        // A missing or zero-length file ends the attempt with a fixed message instead of uploading
        // empty content.
        if (!localFile.exists() || localFile.length() <= 0L) {
            val localMissingResult = OfflineQueueRules.evaluatePhotoSyncAttempt(
                actorMatches = true,
                backendEvidenciasEnabled = true,
                confirmedOnServer = false,
                errorMessage = "El archivo local de la foto ya no existe en el dispositivo."
            )
            dao.updatePhotoStatus(photo.id, localMissingResult.nextStatus, localMissingResult.message)
            return
        }

        // The whole file is read into memory, and its byte count is reported as sizeSolicitado
        // when reserving.
        val bytes = runCatching { localFile.readBytes() }.getOrElse { error ->
            val localReadError = OfflineQueueRules.evaluatePhotoSyncAttempt(
                actorMatches = true,
                backendEvidenciasEnabled = true,
                confirmedOnServer = false,
                error = error
            )
            dao.updatePhotoStatus(photo.id, localReadError.nextStatus, localReadError.message)
            return
        }

        // Paso B: Reservar evidencia si no existe
        if (reservaId.isNullOrBlank() || objectPath.isNullOrBlank() || remoteStatus == null) {
            val response = runCatching {
                // Using the photo id as the idempotency key gives every reservation request for
                // the same photo the same key.
                val params = ReservarEvidenciaParams(
                    ordenId = photo.ordenId,
                    mime = photo.mime,
                    sizeSolicitado = bytes.size,
                    finalidad = photo.finalidad,
                    idempotencyKey = photo.id
                )
                val namedParams = json.encodeToJsonElement(ReservarEvidenciaParams.serializer(), params).jsonObject
                val rpcResult = client.postgrest.rpc(
                    function = "reservar_evidencia",
                    parameters = namedParams
                )
                json.decodeFromString(ReservarEvidenciaResponse.serializer(), rpcResult.data)
            }

            response.onFailure { err ->
                val reserveError = OfflineQueueRules.evaluatePhotoSyncAttempt(
                    actorMatches = true,
                    backendEvidenciasEnabled = true,
                    confirmedOnServer = false,
                    error = err
                )
                dao.updatePhotoStatus(photo.id, reserveError.nextStatus, reserveError.message)
                return
            }.getOrThrow().also { resp ->
                reservaId = resp.id
                objectPath = resp.objectPath
                // The new reservation is saved before uploading, so a failure later in this run
                // resumes at Step A with this id.
                dao.updatePhotoReservation(photo.id, resp.id, resp.objectPath)
                // The backend may already report the reservation as LISTA, and then the photo is
                // marked synced without uploading.
                if (resp.estado == "LISTA") {
                    dao.updatePhotoStatus(photo.id, "SINCRONIZADO", null)
                    PhotoProcessor.deleteLocalFileIfExists(photo.localPath)
                    return
                }
            }
        }

        // Paso C: Subir al bucket
        val uploadResult = runCatching {
            // objectPath is non-null here because it either came from a non-blank stored value or
            // was just set from the reservation response. With upsert off, an object already at
            // that path is not overwritten.
            client.storage.from("evidencias").upload(objectPath!!, bytes) {
                upsert = false
                // Any MIME type other than PNG or WebP is uploaded as JPEG.
                contentType = when (photo.mime) {
                    "image/png" -> ContentType.Image.PNG
                    "image/webp" -> ContentType("image", "webp")
                    else -> ContentType.Image.JPEG
                }
            }
        }

        if (uploadResult.isFailure) {
            val ex = uploadResult.exceptionOrNull()
            // The upload error is judged by its message text. For example, a message containing
            // "409" or "duplicate" counts as already uploaded, and the flow goes on to
            // confirmation instead of recording an error.
            val alreadyExists = ex?.message?.lowercase()?.let {
                it.contains("already exists") || it.contains("409") || it.contains("duplicate")
            } ?: false

            if (!alreadyExists) {
                val uploadError = OfflineQueueRules.evaluatePhotoSyncAttempt(
                    actorMatches = true,
                    backendEvidenciasEnabled = true,
                    confirmedOnServer = false,
                    error = ex
                )
                dao.updatePhotoStatus(photo.id, uploadError.nextStatus, uploadError.message)
                return
            }
        }

        // Paso D: Confirmar en el servidor
        val confResult = runCatching {
            val req = OperacionesTallerConfirmarRequest(
                evidenciaId = reservaId!!
            )
            val reqJson = json.encodeToJsonElement(OperacionesTallerConfirmarRequest.serializer(), req).jsonObject
            val response = client.functions.invoke(
                function = "operaciones-taller",
                body = reqJson,
                headers = headers {
                    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                },
                region = client.functions.config.defaultRegion
            )
            val bodyText = response.bodyAsText()
            if (response.status.isSuccess()) {
                val confResponse = json.decodeFromString(OperacionesTallerConfirmarResponse.serializer(), bodyText)
                confResponse.estado == "LISTA"
            } else if (response.status.value == 409 && bodyText.contains("EVIDENCIA_YA_CONFIRMADA")) {
                val remote = fetchRemoteEvidence(client, reservaId!!).getOrThrow()
                remote?.estado == "LISTA"
            } else {
                // Any other status throws with a message from SafeHttpErrorMapper, so the failure
                // reaches the rules as an error rather than as plain non-confirmation.
                error(SafeHttpErrorMapper.toSafeMessage("HTTP ${response.status.value}: $bodyText"))
            }
        }

        // A failed confirmation counts as not confirmed, and its exception is passed along so the
        // rules can choose the status and message.
        val confirmedOnServer = confResult.getOrDefault(false)
        val finalResult = OfflineQueueRules.evaluatePhotoSyncAttempt(
            actorMatches = true,
            backendEvidenciasEnabled = true,
            confirmedOnServer = confirmedOnServer,
            error = confResult.exceptionOrNull()
        )
        dao.updatePhotoStatus(photo.id, finalResult.nextStatus, finalResult.message)

        // The local file is deleted only when the rules mark the photo SINCRONIZADO, so any other
        // outcome keeps it for a later attempt.
        if (finalResult.nextStatus == "SINCRONIZADO") {
            PhotoProcessor.deleteLocalFileIfExists(photo.localPath)
        }
    }

    /**
     * Yields null when no row with that id comes back from the select, and wraps any query or
     * decoding failure in the Result instead of throwing.
     */
    private suspend fun fetchRemoteEvidence(client: SupabaseClient, evidenciaId: String): kotlin.Result<EvidenciaDto?> =
        runCatching {
            // Reads only the columns listed in SupabaseProjections.EVIDENCIA_SYNC, filtered by the
            // evidence id.
            val response = client.postgrest["evidencias"].select(
                SupabaseProjections.EVIDENCIA_SYNC
            ) {
                filter {
                    eq("id", evidenciaId)
                }
            }
            response.decodeAs<List<EvidenciaDto>>().firstOrNull()
        }
}
