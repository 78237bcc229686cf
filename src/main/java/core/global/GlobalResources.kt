package core.global

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Process-wide resources; the Application sets the context at start.
 */
object GlobalResources {

    val mainThreadHandler: Handler
        get() = Handler(Looper.getMainLooper())

    @Volatile
    var applicationContext: Context? = null
}
