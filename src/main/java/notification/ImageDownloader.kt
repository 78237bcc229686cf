/*
 * Fetches a bitmap over HTTP, optionally through a memory cache shared across the process. With
 * MEMORY the cache is checked first. A download has 10-second timeouts, is decoded only on a 200
 * response, and a decoded bitmap is stored back. Errors are logged and give null.
 */
package notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import core.logger.Logger
import core.model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads images for notifications; [CacheStrategy.MEMORY] keeps them in a process-wide cache.
 */
class ImageDownloader(private val sdkInstance: SdkInstance) {

    private val tag = "PushBase_ImageDownloader"

    fun getBitmapFromUrl(url: String, cacheStrategy: CacheStrategy): Bitmap? {
        if (cacheStrategy == CacheStrategy.MEMORY) memoryCache.get(url)?.let { return it }
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            val bitmap = try {
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                // Any status other than 200 gives null without reading the body. decodeStream also
                // gives null for data it cannot decode.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                else connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                // Runs whether decoding returned or threw.
                connection.disconnect()
            }
            if (bitmap != null && cacheStrategy == CacheStrategy.MEMORY) memoryCache.put(url, bitmap)
            bitmap
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag getBitmapFromUrl() : $url" }
            null
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
        /**
         * The capacity is 4 MiB counted in bitmap bytes, so one 512x512 ARGB_8888 bitmap (1 MiB)
         * fills a quarter of it.
         */
        val memoryCache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }
}
