package core.debug

import android.content.pm.ApplicationInfo
import core.global.GlobalResources

object DebugUtils {

    /**
     * In a debuggable app a false condition throws the given exception; release builds go on.
     */
    fun requireCondition(exception: Throwable, condition: () -> Boolean) {
        val flags = GlobalResources.applicationContext?.applicationInfo?.flags ?: 0
        if (flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 && !condition()) throw exception
    }
}
