package webview

import android.app.Activity
import android.webkit.WebView

/** The web view an HTML in-app is drawn in. */
internal class InAppWebView(activity: Activity) : WebView(activity)
