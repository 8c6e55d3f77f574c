package bo.semecanicos.app.core.network

import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.statement.HttpResponse

/**
 * supabase-kt's functions.invoke throws on a non-success status. This hands back that response
 * instead, so the caller's own status check reads the edge error body.
 */
suspend inline fun edgeResponse(call: () -> HttpResponse): HttpResponse =
    try {
        call()
    } catch (e: RestException) {
        e.response
    }
