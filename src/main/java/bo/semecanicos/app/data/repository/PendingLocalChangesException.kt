/*
 * An error that carries how many queued operations and photos are still unsynced on the device.
 */
package bo.semecanicos.app.data.repository

class PendingLocalChangesException(
    val pendingOps: Int,
    val pendingPhotos: Int,
) : IllegalStateException(
    "Tienes $pendingOps borradores y $pendingPhotos fotos pendientes en el dispositivo.",
)
