/*
 * Pairs a device attribute name with its string value, printable for logs.
 */
package core.model

internal class DeviceAttribute(val name: String, val value: String) {
    override fun toString(): String {
        return "DeviceAttribute(name='$name', value='$value')"
    }
}
