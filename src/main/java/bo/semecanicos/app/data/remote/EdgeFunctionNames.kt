/*
 * Groups three compile-time string constants so every caller uses identical name values.
 */
package bo.semecanicos.app.data.remote

object EdgeFunctionNames {
    const val OPERACIONES_TALLER = "operaciones-taller"
    const val SEGUIMIENTO_PUBLICO = "seguimiento-publico"
    const val TRIAJE_EXPERTO = "triaje-experto"
}
