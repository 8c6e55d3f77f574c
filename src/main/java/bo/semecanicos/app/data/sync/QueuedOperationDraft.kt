package bo.semecanicos.app.data.sync

/** Borrador encolado para sync por sincronizar_operacion_taller (payload JSON serializado). */
data class QueuedOperationDraft(
    val operacionId: String,
    val ordenId: String,
    val tallerId: String,
    val actorUid: String,
    val tipo: String,
    val payloadJson: String,
    val versionBase: Int,
)
