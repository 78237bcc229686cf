/*
 * Builds an SdkInfo snapshot from the user type, the SDK and app versions from TimeUtils, and the
 * current session's user id.
 */
package core

import android.content.Context
import utils.TimeUtils
import core.model.SdkInfo
import core.model.SdkInstance
import core.model.UserType
import usertype.UserTypeChecker

class SdkInfoFactory(private val sdkInstance: SdkInstance) {

    fun createDeviceInfo(context: Context): SdkInfo {
        val userType = getUserType(context)

        val sdkVersion = TimeUtils.getSdkVersion()
        val appVersion = TimeUtils.getAppVersion()

        // The userId is null when there is no session or the session has no user.
        val userId = DataManager.userState(context, sdkInstance).getUserSession()?.user?.userId

        return SdkInfo(userType, sdkVersion, appVersion, userId)
    }

    /**
     * Returns NEW when UserTypeChecker reports a new user for this context; every other case is
     * RETURNING.
     */
    fun getUserType(context: Context): UserType {
        return if (UserTypeChecker.get().isNewUser(context)) {
            UserType.NEW
        } else {
            UserType.RETURNING
        }
    }
}
