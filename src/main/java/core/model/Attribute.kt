/*
 * Describes a named attribute of any value type, serialized through ObjectSerializer, with its
 * level defaulting to PROJECT.
 */
package core.model

import core.attribute.AttributeLevel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import serializers.ObjectSerializer

@Serializable
@SerialName("com.moengage.core.internal.model.Attribute")
internal data class Attribute(
    val name: String,
    @Serializable(with = ObjectSerializer::class) val value: Any,
    val attributeType: AttributeType,
    val attributeLevel: AttributeLevel = AttributeLevel.PROJECT
) {
    /**
     * Arrays are printed element by element, so an IntArray of 1 and 2 gives "[1, 2]" rather than
     * an identity string; other values use toString.
     */
    fun getValueAsString(): String {
        return when (value) {
            is FloatArray -> value.contentToString()
            is IntArray -> value.contentToString()
            is ShortArray -> value.contentToString()
            is DoubleArray -> value.contentToString()
            is LongArray -> value.contentToString()
            is Array<*> -> value.contentToString()
            else -> value.toString()
        }
    }

    /**
     * Uses getValueAsString so that array values read correctly in logs.
     */
    override fun toString(): String {
        return "Attribute(name='$name', value=${getValueAsString()}, attributeType=$attributeType, attributeLevel=$attributeLevel)"
    }
}
