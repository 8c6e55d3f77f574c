/*
 * Enumerates symptom categories, each pairing a lowercase snake_case code with a readable Spanish
 * label.
 */
package bo.semecanicos.app.data.remote

enum class CategoriaSintoma(val code: String, val label: String) {
    FRENOS("frenos", "Frenos"),
    NO_ARRANCA("no_arranca", "No arranca"),
    TESTIGO_MOTOR("testigo_motor", "Testigo de motor"),
    SUSPENSION_DIRECCION("suspension_direccion", "Suspensión y dirección"),
    MANTENIMIENTO("mantenimiento", "Mantenimiento"),
    OTRO("otro", "Otro síntoma"),
}
