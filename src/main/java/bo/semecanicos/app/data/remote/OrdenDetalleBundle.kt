/*
 * Bundles one order with its optional workshop and vehicle, its history, quotes and evidence;
 * evidence defaults to an empty list.
 */
package bo.semecanicos.app.data.remote

data class OrdenDetalleBundle(
    val orden: OrdenServicioDto,
    val taller: TallerDto?,
    val vehiculo: VehiculoDto?,
    val historial: List<HistorialEstadoDto>,
    val cotizaciones: List<CotizacionConItems>,
    val evidencias: List<EvidenciaDto> = emptyList(),
)
