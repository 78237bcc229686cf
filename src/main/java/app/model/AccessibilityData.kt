/*
 * Immutable holder for an optional content description, compared by value.
 */
package app.model

internal data class AccessibilityData (
    val contentDescription: String?
)
