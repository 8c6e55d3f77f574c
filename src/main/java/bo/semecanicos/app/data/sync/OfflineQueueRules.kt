/*
 * Validates offline note and checklist edits and packs them as JSON drafts for a later sync, and
 * turns sync results into a status with a message. Each draft names the user who made it, and the
 * two evaluators check that user against the current one before anything else. Failures that a
 * retry might fix come out as ERROR; failures on the rules come out as RECHAZADO. The object holds
 * no state besides its JSON settings and regexes, so its functions can be called in any order.
 */
package bo.semecanicos.app.data.sync

import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.data.remote.SincronizarOperacionResponse
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Reglas puras del borrador offline. Sin Android/Supabase: solo JSON, aislamiento por actor
 * y mapeo de resultados de sync. Los fallos de red/401 quedan como ERROR observable, no RECHAZADO.
 */
object OfflineQueueRules {
    /**
     * encodeDefaults writes fields that still hold their default value, and explicitNulls = false
     * leaves null fields out, so a checklist draft with no observation has no observacion key.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = false }
    /**
     * Leaves out 0x09, 0x0A and 0x0D, so notes and observations may hold tabs and line breaks; the
     * strict pattern below rejects those too.
     */
    private val CONTROL_CHARS_NOTE = Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]")
    private val CONTROL_CHARS_STRICT = Regex("[\\x00-\\x1F\\x7F]")

    /**
     * A null or blank current uid always fails, even when the item's uid is blank too, so drafts
     * are never matched without a session.
     */
    fun belongsToCurrentActor(itemActorUid: String, currentUid: String?): Boolean =
        !currentUid.isNullOrBlank() && itemActorUid == currentUid

    fun createNoteDraft(
        ordenId: String,
        tallerId: String,
        actorUid: String,
        nota: String,
        versionBase: Int,
        createdAtIso: String,
        operacionId: String = UUID.randomUUID().toString(),
    ): Result<QueuedOperationDraft> {
        // Checks run in order and the first failure is returned, so a blank actor is reported
        // before any problem with the text.
        if (actorUid.isBlank()) {
            return Result.failure(IllegalStateException("Sesión autenticada requerida para guardar nota."))
        }
        if (versionBase < 1) {
            return Result.failure(IllegalArgumentException("La versión base de la orden debe ser >= 1."))
        }
        val clean = nota.trim()
        // The trimmed text must be 1 to 1000 characters and the raw input at most 1200. For
        // example, 1000 letters with 250 spaces around them pass the trimmed test but fail on the
        // raw length of 1250.
        if (clean.isEmpty() || clean.length > 1000 || nota.length > 1200) {
            return Result.failure(IllegalArgumentException("La nota técnica debe tener entre 1 y 1000 caracteres."))
        }
        if (CONTROL_CHARS_NOTE.containsMatchIn(clean)) {
            return Result.failure(IllegalArgumentException("La nota contiene caracteres de control no permitidos."))
        }
        // createdAtIso is only trimmed, not parsed, so any string is stored as given.
        val payload = NoteDraftPayload(nota = clean, createdAtIso = createdAtIso.trim())
        return Result.success(
            QueuedOperationDraft(
                operacionId = operacionId,
                ordenId = ordenId,
                tallerId = tallerId,
                actorUid = actorUid,
                tipo = "NOTA_TECNICA",
                payloadJson = json.encodeToString(NoteDraftPayload.serializer(), payload),
                versionBase = versionBase,
            ),
        )
    }

    fun createChecklistDraft(
        ordenId: String,
        tallerId: String,
        actorUid: String,
        punto: String,
        estado: String,
        observacion: String?,
        versionBase: Int,
        operacionId: String = UUID.randomUUID().toString(),
    ): Result<QueuedOperationDraft> {
        if (actorUid.isBlank()) {
            return Result.failure(IllegalStateException("Sesión autenticada requerida para guardar checklist."))
        }
        if (versionBase < 1) {
            return Result.failure(IllegalArgumentException("La versión base de la orden debe ser >= 1."))
        }
        val cleanPunto = punto.trim()
        // The point uses the strict pattern, so a tab or line break in it fails here.
        if (cleanPunto.length !in 2..120 || punto.length > 150 || CONTROL_CHARS_STRICT.containsMatchIn(cleanPunto)) {
            return Result.failure(IllegalArgumentException("El punto de revisión debe tener entre 2 y 120 caracteres válidos."))
        }
        val cleanEstado = estado.trim()
        if (!ChecklistEstado.isAllowed(cleanEstado)) {
            return Result.failure(
                IllegalArgumentException("Estado de checklist inválido: $cleanEstado. Permitidos: ${ChecklistEstado.ALL.joinToString()}."),
            )
        }
        // A blank observation becomes null and is then left out of the JSON.
        val cleanObs = observacion?.trim()?.takeIf { it.isNotEmpty() }
        if (cleanObs != null && (cleanObs.length > 500 || CONTROL_CHARS_NOTE.containsMatchIn(cleanObs))) {
            return Result.failure(IllegalArgumentException("La observación debe tener máximo 500 caracteres válidos."))
        }
        val payload = ChecklistDraftPayload(punto = cleanPunto, estado = cleanEstado, observacion = cleanObs)
        return Result.success(
            QueuedOperationDraft(
                operacionId = operacionId,
                ordenId = ordenId,
                tallerId = tallerId,
                actorUid = actorUid,
                tipo = "CHECKLIST_ITEM",
                payloadJson = json.encodeToString(ChecklistDraftPayload.serializer(), payload),
                versionBase = versionBase,
            ),
        )
    }

    /** Evalúa el resultado de la RPC sincronizar_operacion_taller para notas/checklist; el conflicto usa versionServidor. */
    fun evaluateOfflineSyncResult(
        actorMatches: Boolean,
        backendOfflineSyncEnabled: Boolean,
        tipo: String,
        expectedVersion: Int,
        response: SincronizarOperacionResponse?,
        rpcError: Throwable?,
    ): SyncOutcome {
        // The owner and type checks come before the config flag, so they always give RECHAZADO;
        // the flag gives ERROR, which keeps the draft open to a retry.
        if (!actorMatches) {
            return SyncOutcome(
                "RECHAZADO",
                "Borrador de otra cuenta bloqueado; no se sincroniza en esta sesión.",
            )
        }
        if (!OfflineOpType.isAllowedForSyncRpc(tipo)) {
            return SyncOutcome(
                "RECHAZADO",
                "Tipo de operación no permitido en sincronizar_operacion_taller: $tipo",
            )
        }
        if (!backendOfflineSyncEnabled) {
            return SyncOutcome(
                "ERROR",
                "Sincronización offline deshabilitada en configuración.",
            )
        }
        // A thrown error wins over any response. The message is uppercased so lower-case codes
        // still match. Any listed code means RECHAZADO, and anything else, network faults
        // included, means ERROR.
        if (rpcError != null) {
            val msg = rpcError.message.orEmpty().uppercase()
            val rejected = msg.contains("42501") ||
                msg.contains("P0001") ||
                msg.contains("22023") ||
                msg.contains("23505")
            return SyncOutcome(
                if (rejected) "RECHAZADO" else "ERROR",
                SafeHttpErrorMapper.toSafeMessage(rpcError, "No se pudo sincronizar el borrador."),
            )
        }
        if (response == null) {
            return SyncOutcome("ERROR", "Respuesta vacía del servidor al sincronizar.")
        }
        // A conflict is checked before the sincronizado flag and carries the server version, so
        // the caller can compare it with the draft's base version.
        if (response.conflicto) {
            val ver = response.versionServidor?.toString() ?: "desconocida"
            return SyncOutcome(
                "CONFLICTO_VERSION",
                "La orden cambió en servidor (versión $ver vs base $expectedVersion). Revisa antes de reenviar.",
                serverVersion = response.versionServidor,
            )
        }
        // If no conflict is reported and nothing is confirmed, the server's motivo is used, or a
        // default text when it is null.
        if (!response.sincronizado) {
            return SyncOutcome(
                "ERROR",
                response.motivo ?: "El servidor no confirmó la sincronización.",
            )
        }
        return SyncOutcome("SINCRONIZADO", null)
    }

    /** Evalúa upload+commit de evidencias para fotos. */
    fun evaluatePhotoSyncAttempt(
        actorMatches: Boolean,
        backendEvidenciasEnabled: Boolean,
        confirmedOnServer: Boolean,
        error: Throwable? = null,
        errorMessage: String? = null,
    ): SyncOutcome {
        // Unlike notes, photos with the module switched off give RECHAZADO, not ERROR.
        if (!actorMatches) {
            return SyncOutcome("RECHAZADO", "Foto perteneciente a otra cuenta; sincronización bloqueada.")
        }
        if (!backendEvidenciasEnabled) {
            return SyncOutcome(
                "RECHAZADO",
                "Módulo de evidencias privadas deshabilitado en configuración.",
            )
        }
        if (error != null) {
            val msg = error.message.orEmpty().uppercase()
            // Besides the shared codes, NO_AUTORIZADO and a 403 standing alone count as rejection.
            // The word bounds stop 4031 or 1403 from matching.
            val rejected = listOf("42501", "22023", "23505", "P0001", "NO_AUTORIZADO").any { msg.contains(it) } ||
                Regex("\\b403\\b").containsMatchIn(msg)
            return SyncOutcome(
                if (rejected) "RECHAZADO" else "ERROR",
                SafeHttpErrorMapper.toSafeMessage(error, "No se pudo subir/confirmar la evidencia."),
            )
        }
        // A plain message string always gives ERROR; it is not checked for codes the way a
        // Throwable is.
        errorMessage?.takeIf { it.isNotBlank() }?.let {
            return SyncOutcome("ERROR", SafeHttpErrorMapper.toSafeMessage(it, "No se pudo subir/confirmar la evidencia."))
        }
        // Only when neither kind of error is present does the confirmation flag decide between
        // ERROR and SINCRONIZADO.
        if (!confirmedOnServer) {
            return SyncOutcome("ERROR", "La evidencia aún no quedó confirmada en servidor.")
        }
        return SyncOutcome("SINCRONIZADO", null)
    }

    /**
     * Negative counts are treated as zero, so (-3, 2) gives 2, not -1.
     */
    fun totalPendingCount(pendingOps: Int, pendingPhotos: Int): Int =
        pendingOps.coerceAtLeast(0) + pendingPhotos.coerceAtLeast(0)

    /**
     * The warning shows when anything is still pending in either queue.
     */
    fun requiresLogoutWarning(pendingOps: Int, pendingPhotos: Int): Boolean =
        totalPendingCount(pendingOps, pendingPhotos) > 0
}
