package core.api

import core.model.DeviceType
import org.json.JSONObject

/**
 * What every backend request says about the app, device and user.
 */
open class AppContext(
    val uniqueId: String,
    val sdkVersion: Int,
    val platformInfo: PlatformInfo,
    val deviceType: DeviceType,
    val authCode: String?,
    val queryParams: RequestQueryParams
) {
    constructor(appContext: AppContext) : this(
        appContext.uniqueId,
        appContext.sdkVersion,
        appContext.platformInfo,
        appContext.deviceType,
        appContext.authCode,
        appContext.queryParams
    )
}

class PlatformInfo(val osName: String, val osType: String?)

/**
 * The default query parameters of a request, as JSON.
 */
class RequestQueryParams(val json: JSONObject)
