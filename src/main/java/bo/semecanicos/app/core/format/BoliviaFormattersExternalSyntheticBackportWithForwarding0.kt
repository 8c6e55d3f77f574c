package bo.semecanicos.app.core.format

/**
 * An empty class with no members, constructor or state.
 */
class BoliviaFormattersExternalSyntheticBackportWithForwarding0
