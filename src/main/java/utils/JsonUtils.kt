/*
 * Groups unrelated helpers: main-thread execution, account and device lookups, JSON logging and
 * conversion, and PendingIntent creation. The one piece of shared state is requestCode, which
 * uniqueRequestCode advances so callers get distinct codes across the process.
 */
package utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import app.account.AccountMeta
import core.logger.Logger
import core.model.DeviceType
import core.model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Small helpers shared by the SDK's modules.
 */
object JsonUtils {

    /**
     * Seeded from the low 16 bits of the clock, so codes start somewhere between 0 and 65535 and
     * differ between launches.
     */
    private val requestCode = AtomicInteger((System.currentTimeMillis() and 0xFFFF).toInt())

    /**
     * Runs the block on the main thread; a throw is logged, not passed on.
     */
    fun execute(block: () -> Unit) = runOnMainThread {
        try {
            block()
        } catch (t: Throwable) {
            Logger.print(Logger.LOG_LEVEL_ERROR, t) { "JsonUtils execute() : " }
        }
    }

    fun runOnMainThread(block: () -> Unit) = utils.runOnMainThread(block)

    fun getAccountMeta(sdkInstance: SdkInstance): AccountMeta = AccountMeta(sdkInstance.initConfig.appId)

    /** The Glide classes image and GIF loading needs. */
    fun getGlideClassNames(): Array<String> = arrayOf(
        "com.bumptech.glide.Glide",
        "com.bumptech.glide.RequestBuilder",
        "com.bumptech.glide.load.resource.gif.GifDrawable"
    )

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** The device class: TV by UI mode, TABLET from a 600dp smallest width, else MOBILE. */
    fun getDeviceType(context: Context): DeviceType {
        val configuration = context.resources.configuration
        return when {
            // Television mode is checked first, so a TV stays TV at any width. On other devices a
            // 720dp smallest width gives TABLET and 411dp gives MOBILE.
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> DeviceType.TV
            configuration.smallestScreenWidthDp >= 600 -> DeviceType.TABLET
            else -> DeviceType.MOBILE
        }
    }

    fun logJsonArray(tag: String, array: JSONArray) {
        for (i in 0 until array.length()) {
            Logger.print { "$tag ${array.opt(i)}" }
        }
    }

    /**
     * Numeric values of the object by key; other values are left out.
     */
    fun toMap(json: JSONObject): Map<String, Long> {
        val map = LinkedHashMap<String, Long>()
        json.keys().forEach { key ->
            val value = json.opt(key)
            // Numbers are truncated by toLong, so 2.9 gives 2. Strings such as "5" are left out.
            if (value is Number) map[key] = value.toLong()
        }
        return map
    }

    /**
     * Steps by 512 atomically, so concurrent callers get distinct codes until the Int wraps after
     * millions of calls.
     */
    fun uniqueRequestCode(): Int = requestCode.addAndGet(512)

    /**
     * UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request code
     * and intent. IMMUTABLE stops the receiving side from altering it.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun getPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, FLAGS)

    fun getAlarmPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, FLAGS)

    fun getServicePendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getService(context, requestCode, intent, FLAGS)
}
