/*
 * Bundles the SDK and app versions with whether the user is new or returning and an optional user
 * id.
 */
package core.model

data class SdkInfo(val userType: UserType, val sdkVersion: Int, val appVersion: String, val userId: String?)

enum class UserType { NEW, RETURNING }
