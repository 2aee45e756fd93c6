package apdu.describe

/** A check made before the endpoint is used. Each check answers the question it is about. */
interface EndpointCheck {
    enum class Result { VALID }

    enum class State { MIGRATED, MIGRATION_FAILED, NOT_REQUIRED }

    /**
     * Result has only VALID, so this default check always passes.
     */
    fun checkEndpointState(): Result = Result.VALID

    fun getMigrationState(): State = State.NOT_REQUIRED
}
