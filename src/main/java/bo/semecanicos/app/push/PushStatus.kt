package bo.semecanicos.app.push

/** Push state of this device, each with the text shown to the user. */
sealed interface PushStatus {
    data object Idle : PushStatus
    data class NotConfigured(val message: String) : PushStatus
    data class PermissionMissing(val message: String) : PushStatus
    data class Registered(val message: String) : PushStatus
    data class RegistrationFailed(val message: String) : PushStatus
}
