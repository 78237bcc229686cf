/*
 * Resolves the host the SDK talks to and the app id string it uses.
 */
package core

import common.DataCenter
import config.DataCenterConfig

class SdkConfigUtils {

    companion object {
        /**
         * A configured url that is neither null nor blank wins over the data-center mapping. For
         * example, a url of "  " is blank, so the mapping is used instead. Each DataCenter value
         * maps to its own fixed host. Because the when has no else branch, adding a DataCenter
         * value will not compile until a branch for it is added here.
         */
        fun getBaseUrl(dataCenter: DataCenter, isEnvironmentDebug: Boolean, dataCenterConfig: DataCenterConfig): String {
            if (!dataCenterConfig.url.isNullOrBlank()){
                return dataCenterConfig.url
            }
            return when(dataCenter) {
                DataCenter.DATA_CENTER_1 -> {
                    "sdk-01.moengage.com"
                }
                DataCenter.DATA_CENTER_2 -> {
                    "sdk-02.moengage.com"
                }
                DataCenter.DATA_CENTER_3 -> {
                    "sdk-03.moengage.com"
                }
                DataCenter.DATA_CENTER_4 -> {
                    "sdk-04.moengage.com"
                }
                DataCenter.DATA_CENTER_5 -> {
                    "sdk-05.moengage.com"
                }
                DataCenter.DATA_CENTER_6 -> {
                    "sdk-06.moengage.com"
                }

            }
        }

        /**
         * A blank id such as "  " throws IllegalStateException. Otherwise, debug turns "abc" into
         * "abc_DEBUG", and release returns "abc" unchanged.
         */
        fun appendDebugSuffix(appId: String, isEnvironmentDebug: Boolean): String {
            if (appId.isBlank()) {
                throw IllegalStateException("App-id cannot be blank.")
            }

            return if (isEnvironmentDebug) {
                "${appId}_DEBUG"
            } else {
                appId
            }
        }
    }

}
