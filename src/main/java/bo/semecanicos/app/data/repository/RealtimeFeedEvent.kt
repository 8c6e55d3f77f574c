package bo.semecanicos.app.data.repository

/** What the mechanic queue hears from the workshop's realtime channel, each with the notice to show. */
sealed interface RealtimeFeedEvent {
    val message: String

    data class Connected(override val message: String) : RealtimeFeedEvent
    data class OrderChanged(override val message: String) : RealtimeFeedEvent
    data class FallbackNotice(override val message: String) : RealtimeFeedEvent
}
