/*
 * Holds the five local sync status strings and maps each one to a Spanish label for display.
 */
package bo.semecanicos.app.data.sync

/**
 * Estados locales de sincronización.
 */
object LocalSyncStatus {
    const val SINCRONIZADO = "SINCRONIZADO"
    const val PENDIENTE = "PENDIENTE"
    const val ERROR = "ERROR"
    const val CONFLICTO_VERSION = "CONFLICTO_VERSION"
    const val RECHAZADO = "RECHAZADO"

    /**
     * Any status outside the five constants falls through to else and is shown exactly as stored.
     */
    fun label(status: String): String = when (status) {
        SINCRONIZADO -> "Sincronizado"
        PENDIENTE -> "Pendiente de sincronizar"
        ERROR -> "Error transitorio al sincronizar"
        CONFLICTO_VERSION -> "Conflicto de versión con servidor"
        RECHAZADO -> "Rechazado por servidor (no se reintenta)"
        else -> status
    }
}
