package bo.semecanicos.app.data.sync

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.typeOf

// Arma el POST a la función remota: cabeceras, región y cuerpo JSON serializado.
class SinglePhotoRequestBuilder(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val initialRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any?
) : Function1<HttpRequestBuilder, Unit> {
  /**
   * Invoked by the functions client to configure one request. The method is always POST, whatever
   * the caller passed.
   */
  override fun invoke(request: HttpRequestBuilder) {
    request.method = HttpMethod.Post

    // Caller headers are appended first, so the x-region values below are added next to them and
    // do not overwrite them.
    request.headers.appendAll(headers)
    request.header("x-region", initialRegion.value)

    // The body is serialized as a JsonObject. The result decides which of the three body branches
    // below runs.
    val bodyValue: Any? = functions.serializer.encode(typeOf<JsonObject>(), body)
    when (bodyValue) {
      // A null encoding sends an empty body but still declares String type info.
      null -> {
        request.body = NullBody
        request.bodyType = TypeInfo(String::class, typeOf<String>())
      }
      is OutgoingContent -> {
        request.body = bodyValue
        request.bodyType = null
      }
      else -> {
        request.body = bodyValue
        request.bodyType = TypeInfo(String::class, typeOf<String>())
      }
    }

    request.header("x-region", region.value)
  }
}
