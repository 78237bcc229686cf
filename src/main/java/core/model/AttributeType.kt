/*
 * Kinds of attribute; GENERAL is the only one declared.
 */
package core.model

enum class AttributeType { GENERAL }
