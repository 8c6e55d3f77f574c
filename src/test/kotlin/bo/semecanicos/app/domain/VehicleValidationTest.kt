/*
 * Checks vehicle form validation against a current year passed in, the limit on active vehicles,
 * and when editing a vehicle drops a mechanic's confirmation. validateFields returns one message
 * per invalid field and an empty list when all pass.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.domain.VehicleValidation as V
import org.junit.Assert.*
import org.junit.Test

class VehicleValidationTest {
    private fun check(marca: String = "Toyota", modelo: String = "Corolla", anio: String = "2020", alias: String = "", placa: String = "") =
        V.validateFields(marca, modelo, anio, alias, placa, currentYear = 2025)

    @Test
    fun validAtBoundariesAfterTrimming() {
        // Limits apply after trimming: marca 40 and modelo 60 characters, and the year 1950 given
        // with spaces around it.
        assertTrue(check(marca = " " + "m".repeat(40) + " ", modelo = "x".repeat(60), anio = " 1950 ").isEmpty())
        // The year may be one past currentYear, and alias 40 and a trimmed placa 12 characters
        // long are still accepted.
        assertTrue(check(anio = "2026", alias = "a".repeat(40), placa = " " + "p".repeat(12) + " ").isEmpty())
    }

    @Test
    fun reportsEachInvalidField() {
        // One message per bad field: a blank marca, a 61-character modelo, a non-numeric year, a
        // 41-character alias and a 13-character placa.
        assertEquals(5, check(" ", "x".repeat(61), "abc", "a".repeat(41), "p".repeat(13)).size)
        // The upper bound in the message is currentYear plus one.
        assertEquals(listOf("El año debe estar entre 1950 y 2026."), check(anio = "2027"))
        listOf(check(marca = "m".repeat(41)), check(modelo = ""), check(anio = "1949"), check(anio = "")).forEach { assertEquals(1, it.size) }
    }

    @Test
    fun activationLimitIsStrict() {
        // The count is of vehicles already active: 9 leaves room for one more, 10 does not.
        assertTrue(V.canActivateVehicle(9))
        assertFalse(V.canActivateVehicle(10))
    }

    @Test
    fun confirmationLostOnlyWhenConfirmedAndCategoryOrOriginChanges() {
        // Confirmation is lost when the vehicle was confirmed and either category or origin
        // changes; without a prior confirmation nothing is lost.
        assertTrue(V.willInvalidateMechanicConfirmation(true, "AUTO", "NAC", "SUV", "NAC"))
        assertTrue(V.willInvalidateMechanicConfirmation(true, "AUTO", "NAC", "AUTO", "IMP"))
        assertFalse(V.willInvalidateMechanicConfirmation(true, "AUTO", "NAC", "AUTO", "NAC"))
        assertFalse(V.willInvalidateMechanicConfirmation(false, "AUTO", "NAC", "SUV", "IMP"))
    }
}
