/*
 * Lists vehicle categories, each with a code and a display label.
 */
package bo.semecanicos.app.domain

enum class CategoriaVehiculo(val code: String, val label: String) {
    SEDAN_COMPACTO("sedan_compacto", "Sedán / compacto"),
    SUV_4X4("suv_4x4", "SUV / 4x4"),
    PICKUP_CARGA("pickup_carga", "Pickup / carga"),
    UTILITARIO("utilitario", "Utilitario"),
    DEPORTIVO("deportivo", "Deportivo"),
    DESCONOCIDO("desconocido", "Por confirmar");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unknown codes, e.g. "SUV_4X4", yield
         * DESCONOCIDO.
         */
        fun fromCode(code: String?): CategoriaVehiculo =
            entries.firstOrNull { it.code == code } ?: DESCONOCIDO
    }
}
