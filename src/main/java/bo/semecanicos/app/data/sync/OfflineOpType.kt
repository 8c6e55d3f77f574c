package bo.semecanicos.app.data.sync

/**
 * Tipos de operación que se encolan localmente.
 *
 * NOTA_TECNICA y CHECKLIST_ITEM son los únicos aceptados por la RPC sincronizar_operacion_taller.
 */
object OfflineOpType {
    const val NOTA_TECNICA = "NOTA_TECNICA"
    const val CHECKLIST_ITEM = "CHECKLIST_ITEM"
    const val FOTO_BORRADOR = "FOTO_BORRADOR"

    private val ALLOWED_QUEUE = setOf(NOTA_TECNICA, CHECKLIST_ITEM, FOTO_BORRADOR)
    /**
     * Every entry here must also be in ALLOWED_QUEUE; FOTO_BORRADOR is queued but never passes
     * isAllowedForSyncRpc.
     */
    private val ALLOWED_SYNC_RPC = setOf(NOTA_TECNICA, CHECKLIST_ITEM)

    /** Tipos que acepta la cola local (incluye FOTO_BORRADOR). */
    fun isAllowed(tipo: String): Boolean = tipo in ALLOWED_QUEUE

    /** Tipos que acepta la RPC sincronizar_operacion_taller (excluye FOTO_BORRADOR). */
    fun isAllowedForSyncRpc(tipo: String): Boolean = tipo in ALLOWED_SYNC_RPC
}
