package core.attribute

/**
 * Scope of a user attribute; stored by name.
 */
enum class AttributeLevel { PROJECT }
