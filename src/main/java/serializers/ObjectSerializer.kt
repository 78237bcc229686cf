/*
 * Lets kotlinx.serialization write and read untyped attribute values through JsonElement.
 * serialize turns primitive arrays into lists before JsonConverter builds the element. deserialize
 * decodes an element and turns it back into plain Kotlin values with toValue.
 */
package serializers

import converters.JsonConverter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * An attribute value of any type as JSON: primitives, strings, arrays, lists and maps.
 */
internal object ObjectSerializer : KSerializer<Any> {

    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any) {
        val plain = when (value) {
            is IntArray -> value.toList()
            is LongArray -> value.toList()
            is ShortArray -> value.toList()
            is FloatArray -> value.toList()
            is DoubleArray -> value.toList()
            else -> value
        }
        encoder.encodeSerializableValue(JsonElement.serializer(), JsonConverter.toJsonElement(plain))
    }

    override fun deserialize(decoder: Decoder): Any = toValue(decoder.decodeSerializableValue(JsonElement.serializer()))

    /**
     * Types are only partly restored. Strings stay strings, and other primitives try Boolean, then
     * Long, then Double: 3 gives Long 3 and 3.5 gives Double 3.5. JSON null falls through to its
     * content, the string "null". Arrays become lists and objects become maps.
     */
    private fun toValue(element: JsonElement): Any = when (element) {
        is JsonPrimitive -> if (element.isString) element.content
        else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        is JsonArray -> element.map { toValue(it) }
        is JsonObject -> element.mapValues { toValue(it.value) }
    }
}
