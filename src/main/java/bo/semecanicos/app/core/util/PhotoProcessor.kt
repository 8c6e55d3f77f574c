/*
 * Turns a selected image into a JPEG of at most 1 MiB whose longest side is at most 1600 pixels,
 * saved in no-backup storage under pending_photos/orderId, and returns its id, path, size and
 * SHA-256 in a Result. It reads the bytes once, checks the bounds, subsample-decodes, scales
 * exactly, then compresses at falling qualities, recycling bitmaps before writing. The delete
 * helpers remove one file, one order folder, or all pending folders plus the captured_temp cache.
 */
package bo.semecanicos.app.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoProcessor {
    private const val MAX_DIMENSION = 1600
    private const val MAX_BYTES = 1_048_576

    suspend fun processToPrivateDraft(
        context: Context,
        sourceUri: Uri,
        orderId: String,
    ): Result<ProcessedPhoto> = withContext(Dispatchers.IO) {
        // Every thrown error, including the Spanish messages below, becomes a failed Result
        // instead of propagating to the caller.
        runCatching {
            val sourceBytes = context.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() }
                ?: error("No se pudo abrir la imagen seleccionada.")

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // bytes that are not an image leave them non-positive.
            BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) {
                "El archivo seleccionado no es una imagen válida."
            }

            val sampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, MAX_DIMENSION)
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val decoded = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, decodeOptions)
                ?: error("No se pudo decodificar la imagen.")

            val resized = scaleIfNeeded(decoded, MAX_DIMENSION)
            // scaleIfNeeded returns the same instance when no scaling is needed, so the identity
            // check avoids recycling the bitmap still in use.
            val workingBitmap = if (resized !== decoded) {
                decoded.recycle()
                resized
            } else {
                decoded
            }
            val compressed = try {
                compressUnderLimit(workingBitmap, MAX_BYTES)
            } finally {
                // Runs even when compression throws, so the bitmap is released on both paths.
                workingBitmap.recycle()
            }

            val photoId = UUID.randomUUID().toString()
            val baseDir = File(context.noBackupFilesDir, "pending_photos/$orderId").apply { mkdirs() }
            val localFile = File(baseDir, "$photoId.jpg")
            localFile.writeBytes(compressed)

            // The hash covers exactly the bytes written to the file, so it matches the stored
            // file.
            val digest = MessageDigest.getInstance("SHA-256").digest(compressed)
            val shaHex = digest.joinToString("") { "%02x".format(it) }
            ProcessedPhoto(
                id = photoId,
                localPath = localFile.absolutePath,
                sizeBytes = compressed.size.toLong(),
                sha256 = shaHex,
            )
        }
    }

    fun deleteOrderPhotos(context: Context, orderId: String) {
        val dir = File(context.noBackupFilesDir, "pending_photos/$orderId")
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }

    fun deleteLocalFileIfExists(localPath: String) {
        // Exceptions and a false result from delete are both ignored.
        runCatching { File(localPath).takeIf { it.exists() }?.delete() }
    }

    fun deleteAllPendingPhotos(context: Context) {
        val base = File(context.noBackupFilesDir, "pending_photos")
        if (base.exists()) {
            base.deleteRecursively()
        }
        // Camera captures in cacheDir are cleared too, although this object never writes there
        // itself.
        val cameraCache = File(context.cacheDir, "captured_temp")
        if (cameraCache.exists()) {
            cameraCache.deleteRecursively()
        }
    }

    // Power-of-two subsampling until both sides are within twice the target dimension.
    internal fun computeInSampleSize(width: Int, height: Int, maxDim: Int): Int {
        var sample = 1
        // Example: a 5000x3000 image with maxDim 1600 gives 5000 > 3200, so sample becomes 2, then
        // 2500 and 1500 both fit, so it returns 2.
        while (width / sample > maxDim * 2 || height / sample > maxDim * 2) {
            sample *= 2
        }
        return sample
    }

    internal fun scaleIfNeeded(bitmap: Bitmap, maxDim: Int): Bitmap {
        val currentMax = max(bitmap.width, bitmap.height)
        if (currentMax <= maxDim) return bitmap
        // Example: a 2500x1500 bitmap at 1600 gives ratio 0.64 and a result of 1600x960;
        // coerceAtLeast keeps a very thin side from becoming zero.
        val ratio = maxDim.toFloat() / currentMax.toFloat()
        val newWidth = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val newHeight = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    // Tries decreasing JPEG qualities until the output fits within maxBytes.
    internal fun compressUnderLimit(bitmap: Bitmap, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val qualities = listOf(85, 72, 58, 45, 32)
        // The return inside forEach leaves the whole function with the first quality that fits,
        // and reset discards the previous attempt.
        qualities.forEach { quality ->
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            if (output.size() <= maxBytes) {
                return output.toByteArray()
            }
        }
        // This is reached only when quality 32 still exceeds maxBytes.
        error("La imagen supera el límite de 1 MB incluso tras compresión.")
    }
}
