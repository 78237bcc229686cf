/*
 * The device classes distinguished: mobile, tablet and TV.
 */
package core.model

enum class DeviceType { MOBILE, TABLET, TV }
