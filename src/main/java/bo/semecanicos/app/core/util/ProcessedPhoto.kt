/*
 * Holds the result of processing one photo: its id, file path, size and hash.
 */
package bo.semecanicos.app.core.util

data class ProcessedPhoto(
    val id: String,
    val localPath: String,
    val sizeBytes: Long,
    val sha256: String,
)
