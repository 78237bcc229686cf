/*
 * Hosts the Flutter engine and routes incoming deep links. configureFlutterEngine adds
 * BelnoDexPlugin and creates a TikTokAuthHandler, and onDestroy detaches that handler again.
 * onCreate and onNewIntent both pass the current intent to handleIntent, which acts only on URIs
 * whose host is "app.example". Checkout returns are sent to the plugin instance, and links
 * classified as external are handed to another browser. Configuration changes are passed on to the
 * shared ConfigurationObserver.
 */
package com.calsaro.cl.app

import app.belnodex.CheckoutReturnDetector
import app.belnodex.BelnoDexPlugin
import app.belnodex.NavigationTarget
import configuration.ConfigurationObserver
import flutterhost.FlutterHostActivity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterHostActivity() {

    /**
     * Set in configureFlutterEngine and cleared in onDestroy, so the channel stops sending calls
     * to an activity that is going away.
     */
    private var tikTokHandler: TikTokAuthHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(BelnoDexPlugin())
        // Register the TikTok sign-in method channel.
        tikTokHandler = TikTokAuthHandler(flutterEngine.dartExecutor.binaryMessenger, this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ConfigurationObserver.instance.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null saved state marks a fresh launch; a recreated activity passes false, so it never
        // finishes itself after a hand-off.
        handleIntent(intent, savedInstanceState == null)
    }

    override fun onDestroy() {
        tikTokHandler?.removeHandler()
        tikTokHandler = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this link rather than the one
        // that first launched the activity.
        setIntent(intent)
        handleIntent(intent, false)
    }

    private fun handleIntent(intent: Intent?, isFirstLaunch: Boolean) {
        // An intent without a data URI is ignored.
        val data = intent?.data ?: return
        if (data.host != "app.example") return
        when (CheckoutReturnDetector.classifyUrl(data.path)) {
            // getInstance can return null, and the safe call then drops the URL without an error.
            NavigationTarget.CHECKOUT_RETURN -> {
                // Checkout callback routes — forward to the bridge.
                BelnoDexPlugin.getInstance()?.sendReturnUrl(data.toString())
            }
            NavigationTarget.EXTERNAL_BROWSER -> {
                // Only finish() if a hand-off actually happened on the first launch.
                if (openInOtherBrowser(data) && isFirstLaunch) {
                    finish()
                }
            }
        }
    }

    /**
     * Collects the packages that handle web links, picks another browser
     * among them and hands off the URL there.
     */
    private fun openInOtherBrowser(uri: Uri): Boolean {
        // The probe uses a bare https URI rather than the link itself, so the query lists general
        // web viewers instead of the apps registered for this host.
        val browserProbe = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handlers = packageManager.queryIntentActivities(browserProbe, 0)
            .map { it.activityInfo.packageName }

        // A null result means there is no candidate, so the method returns false and the activity
        // stays open.
        val target = CheckoutReturnDetector.firstOtherPackage(handlers, packageName) ?: return false

        return try {
            // setPackage sends the link straight to the chosen package without a chooser, and
            // NEW_TASK starts it in its own task so this activity can finish.
            val forward = Intent(Intent.ACTION_VIEW, uri)
                .setPackage(target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(forward)
            true
        } catch (_: android.content.ActivityNotFoundException) {
            false
        }
    }
}
