package bo.semecanicos.app.data.repository

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.typeOf

/** Builds the POST request for the evidence URL function call, with a JSON body and region header. */
class ObtenerUrlEvidenciaRequest(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val requestRegion: FunctionRegion,
    private val functions: Functions,
    private val body: JsonObject,
) : (HttpRequestBuilder) -> Unit {

    override fun invoke(builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Post
        // Caller headers are added before the region header and the body are set.
        builder.headers.appendAll(headers)
        builder.header("x-region", requestRegion.value)
        // The body is encoded with the functions client's own serializer as a JsonObject.
        builder.setBody(functions.serializer.encode(typeOf<JsonObject>(), body))
        builder.header("x-region", region.value)
    }
}
