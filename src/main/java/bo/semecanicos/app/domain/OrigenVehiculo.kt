/*
 * Lists the vehicle origins, each pairing a stored code with a Spanish display label.
 */
package bo.semecanicos.app.domain

enum class OrigenVehiculo(val code: String, val label: String) {
    JAPONES_COREANO("japones_coreano", "Japonés / Coreano"),
    AMERICANO("americano", "Americano"),
    EUROPEO("europeo", "Europeo"),
    CHINO("chino", "Chino"),
    DESCONOCIDO("desconocido", "Por confirmar");

    companion object {
        /**
         * Null or unmatched codes fall back to DESCONOCIDO.
         */
        fun fromCode(code: String?): OrigenVehiculo = entries.firstOrNull { it.code == code } ?: DESCONOCIDO
    }
}
