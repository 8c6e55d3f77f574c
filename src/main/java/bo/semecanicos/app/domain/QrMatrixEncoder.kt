package bo.semecanicos.app.domain

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Encodes a payload into QR modules (true = dark), without any quiet zone. */
object QrMatrixEncoder {

    fun encode(payload: String): Array<BooleanArray> {
        val matrix = Encoder.encode(
            payload,
            ErrorCorrectionLevel.M,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"),
        ).matrix
        return Array(matrix.height) { row -> BooleanArray(matrix.width) { col -> matrix.get(col, row).toInt() == 1 } }
    }
}
