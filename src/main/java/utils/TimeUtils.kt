package utils

import android.os.Build
import core.global.GlobalResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /**
     * Wall-clock time in epoch milliseconds.
     */
    fun now(): Long = System.currentTimeMillis()

    fun formatTime(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date(epochMillis))

    /**
     * The device's Android API level.
     */
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    /**
     * The app's version name; empty before the Application set the context or when it has none.
     */
    fun getAppVersion(): String =
        try {
            GlobalResources.applicationContext?.let {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            } ?: ""
        } catch (t: Throwable) {
            ""
        }
}
