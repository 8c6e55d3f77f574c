/*
 * Pairs a CotizacionDto with its items; respuesta stays null unless supplied.
 */
package bo.semecanicos.app.data.remote

data class CotizacionConItems(
    val cotizacion: CotizacionDto,
    val items: List<CotizacionItemDto>,
    val respuesta: RespuestaCotizacionDto? = null
)
