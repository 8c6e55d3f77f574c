package bo.semecanicos.app.data.sync

/** Resultado puro de negocio sobre una operación. No implica que el RPC se haya invocado. */
data class SyncOutcome(
    val nextStatus: String,
    val message: String?,
    val serverVersion: Int? = null,
)
