/*
 * Downloads an HTML in-app campaign's assets over HTTP into a per-app, per-campaign folder under
 * the app's files directory, one file per asset map entry. getAssetsPath names that folder for
 * both writing and later lookups. Each failure is logged and skipped, so the other assets still
 * download.
 */
package assets

import android.content.Context
import core.logger.Logger
import core.model.SdkInstance
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches an HTML in-app's assets into the campaign's folder, where its html finds them by relative path. */
internal class AssetDownloader(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_AssetDownloader"

    /**
     * For example, app id A and campaign c1 give <filesDir>/inapp/A/html/c1.
     */
    fun getAssetsPath(campaignId: String): String =
        File(context.filesDir, "inapp/${sdkInstance.initConfig.appId}/html/$campaignId").absolutePath

    /** Downloads each asset (path used in the html -> url); returns how many were saved. */
    fun downloadAssets(campaignId: String, assetMap: Map<String, String>): Int {
        val folder = File(getAssetsPath(campaignId))
        var downloaded = 0
        for ((path, url) in assetMap) {
            try {
                val file = File(folder, path)
                // Creates the subfolders a nested path needs; for example, css/main.css needs
                // <folder>/css. The result of mkdirs is not checked.
                file.parentFile?.mkdirs()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    // Any status other than 200 throws, so this asset goes to the catch and is not
                    // counted.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP ${connection.responseCode}")
                    }
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                } finally {
                    // The finally block disconnects even when the status check or the copy throws.
                    connection.disconnect()
                }
                // Reached only after the copy finished without throwing, so the result can be
                // lower than assetMap.size.
                downloaded++
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag downloadAssets() : $campaignId could not fetch $url" }
            }
        }
        sdkInstance.logger.log { "$tag downloadAssets() : $campaignId $downloaded of ${assetMap.size} saved" }
        return downloaded
    }
}
