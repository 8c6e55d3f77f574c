/*
 * Holds whether a catalog check passed and its error messages.
 */
package bo.semecanicos.app.domain

data class CatalogValidationResult(
    val valid: Boolean,
    val errors: List<String>
)
