/*
 * Writes to Android's log through one private writer shared by instance and static calls. An
 * instance filters by its own logLevel before writing. The companion print skips the filter and
 * uses the default tag. A message lambda runs only after filtering, and one that throws is written
 * as fallback text.
 */
package core.logger

import android.util.Log

/**
 * Leveled, lazy logger: the message is built only when the level is logged.
 * Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose (the default).
 */
class Logger(private val tag: String = "MoE_Sdk", var logLevel: Int = LOG_LEVEL_VERBOSE) {

    fun log(logLevel: Int = LOG_LEVEL_VERBOSE, throwable: Throwable? = null, message: () -> String) {
        // Higher numbers are more verbose. With logLevel 3, a debug (4) call returns here, so its
        // lambda never runs.
        if (logLevel > this.logLevel) return
        write(tag, logLevel, throwable, message)
    }

    fun print(logLevel: Int = LOG_LEVEL_VERBOSE, throwable: Throwable? = null, message: () -> String) =
        log(logLevel, throwable, message)

    companion object {
        const val LOG_LEVEL_ERROR = 1
        const val LOG_LEVEL_WARN = 2
        const val LOG_LEVEL_INFO = 3
        const val LOG_LEVEL_DEBUG = 4
        const val LOG_LEVEL_VERBOSE = 5

        fun print(logLevel: Int = LOG_LEVEL_VERBOSE, throwable: Throwable? = null, message: () -> String) =
            write("MoE_Sdk", logLevel, throwable, message)

        private fun write(tag: String, logLevel: Int, throwable: Throwable?, message: () -> String) {
            val text = try {
                message()
            } catch (t: Throwable) {
                "log message failed: $t"
            }
            // Any level outside 1-4, such as 0 or 6, is written as verbose.
            when (logLevel) {
                LOG_LEVEL_ERROR -> Log.e(tag, text, throwable)
                LOG_LEVEL_WARN -> Log.w(tag, text, throwable)
                LOG_LEVEL_INFO -> Log.i(tag, text, throwable)
                LOG_LEVEL_DEBUG -> Log.d(tag, text, throwable)
                else -> Log.v(tag, text, throwable)
            }
        }
    }
}
