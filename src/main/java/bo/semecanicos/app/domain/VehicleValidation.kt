/*
 * Validates vehicle form fields and applies per-owner limits. validateFields trims each text input
 * and returns one Spanish message per failed rule, and an empty list means the fields are valid.
 * The allowed year range depends on the current year in La Paz unless currentYear is passed.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.core.format.BoliviaFormatters

object VehicleValidation {
    const val MIN_YEAR = 1950
    const val MAX_ACTIVE_VEHICLES = 10
    const val MAX_ACTIVE_APPOINTMENTS = 3
    const val MAX_MARCA_LEN = 40
    const val MAX_MODELO_LEN = 60
    const val MAX_ALIAS_LEN = 40
    const val MAX_PLACA_LEN = 12

    /**
     * Allows one year beyond the given current year.
     */
    fun maxAllowedYear(currentYear: Int = BoliviaFormatters.currentYearLaPaz()): Int = currentYear + 1

    fun validateFields(
        marca: String,
        modelo: String,
        anioText: String,
        alias: String = "",
        placa: String = "",
        currentYear: Int = BoliviaFormatters.currentYearLaPaz(),
    ): List<String> {
        val errors = mutableListOf<String>()
        val cleanMarca = marca.trim()
        val cleanModelo = modelo.trim()
        val cleanAlias = alias.trim()
        val cleanPlaca = placa.trim()

        // Marca and modelo must be non-empty after trimming.
        if (cleanMarca.isEmpty() || cleanMarca.length > MAX_MARCA_LEN) {
            errors.add("La marca es obligatoria (máx. $MAX_MARCA_LEN caracteres).")
        }
        if (cleanModelo.isEmpty() || cleanModelo.length > MAX_MODELO_LEN) {
            errors.add("El modelo es obligatorio (máx. $MAX_MODELO_LEN caracteres).")
        }

        // Non-numeric or blank text parses to null and fails the same range check as an
        // out-of-range year.
        val anio = anioText.trim().toIntOrNull()
        val maxYear = maxAllowedYear(currentYear)
        if (anio == null || anio !in MIN_YEAR..maxYear) {
            errors.add("El año debe estar entre $MIN_YEAR y $maxYear.")
        }

        // Alias and plate are optional: empty passes, and only their length is limited.
        if (cleanAlias.length > MAX_ALIAS_LEN) {
            errors.add("El alias no puede superar $MAX_ALIAS_LEN caracteres.")
        }
        if (cleanPlaca.length > MAX_PLACA_LEN) {
            errors.add("La placa no puede superar $MAX_PLACA_LEN caracteres.")
        }
        return errors
    }

    /**
     * True while fewer than MAX_ACTIVE_VEHICLES are active, so with 10 already active a new
     * activation is refused.
     */
    fun canActivateVehicle(activeCount: Int): Boolean = activeCount < MAX_ACTIVE_VEHICLES

    /** Indica si cambiar categoría u origen de un vehículo confirmado por mecánico anula esa confirmación. */
    fun willInvalidateMechanicConfirmation(
        wasConfirmedByMechanic: Boolean,
        previousCategoria: String,
        previousOrigen: String,
        newCategoria: String,
        newOrigen: String,
    ): Boolean =
        wasConfirmedByMechanic && (previousCategoria != newCategoria || previousOrigen != newOrigen)
}
