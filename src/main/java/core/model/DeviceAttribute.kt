package core.model

internal class DeviceAttribute(val attrName: String, val attrValue: String) {
    /**
     * Both name and value are quoted.
     */
    override fun toString(): String {
        return "DeviceAttribute(name='$attrName', value='$attrValue')"
    }
}
