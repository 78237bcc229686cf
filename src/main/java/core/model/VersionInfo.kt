/*
 * Holds a version's display name alongside its numeric version code.
 */
package core.model

internal class VersionInfo(
    val versionName: String,
    val versionCode: Int
)
