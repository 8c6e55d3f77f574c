package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta de la identificación de un vehículo.
 * Todos los campos son opcionales y toman su valor por defecto si no vienen.
 */
@Serializable
data class IdentificarVehiculoResponseDto(
    @SerialName("es_especifico") val esEspecifico : Boolean = false,
    val faltan                                    : List<String> = emptyList(),
    val vehiculo                                  : VehiculoIdentificadoDto = VehiculoIdentificadoDto(),
    val fuente                                    : String = ""
)
