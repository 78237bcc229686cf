package utils

import android.os.Handler
import android.os.Looper
import java.util.UUID

fun now(): Long = TimeUtils.now()

/**
 * The time recorded as a sync's time; the same clock as now().
 */
fun syncTimestamp(): Long = TimeUtils.now()

fun newRequestId(): String = UUID.randomUUID().toString()

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

fun runOnMainThread(block: () -> Unit) {
    if (isMainThread()) block() else Handler(Looper.getMainLooper()).post(block)
}
