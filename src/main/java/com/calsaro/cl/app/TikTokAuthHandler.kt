/*
 * Starts native TikTok sign-in for Flutter. The handler answers only "authorize" on
 * "social_sign_in/tiktok". It checks the arguments, fails any earlier pending call and creates a
 * PKCE verifier. It saves the verifier and the redirect URI in SharedPreferences under keys built
 * from the state, and parks the Result and the state in companion fields before it launches
 * AuthClient. TikTokEntryActivity reads and clears that shared state when the redirect arrives, so
 * only one request can be pending at a time.
 */
package com.calsaro.cl.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import pkce.PkceGenerator
import tiktokauth.AuthClient
import tiktokauth.AuthRequest

/**
 * Native TikTok social sign-in over a Flutter MethodChannel.
 *
 * The PKCE verifier and redirect URI are stored per state, and the pending
 * MethodChannel.Result is kept so the result can be delivered when TikTok
 * redirects back to the app.
 */
internal class TikTokAuthHandler(
    messenger: BinaryMessenger,
    private val activity: Activity,
) : MethodChannel.MethodCallHandler {

    /**
     * The channel name must match the one the Dart side calls.
     */
    private val channel = MethodChannel(messenger, "social_sign_in/tiktok")

    init {
        // Registering in init means building the handler is enough to start receiving calls;
        // another handler on the same messenger and name replaces it.
        channel.setMethodCallHandler(this)
    }

    fun removeHandler() {
        // Only detaches the channel; the pending result and state stay, so a flow already started
        // can still be answered.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "authorize" -> authorize(call, result)
            else -> result.notImplemented()
        }
    }

    private fun authorize(call: MethodCall, result: MethodChannel.Result) {
        val clientKey = call.argument<String>("clientKey")
        val redirectUri = call.argument<String>("redirectUri")
        val state = call.argument<String>("state")
        // The default applies only when scope is absent; an empty string passes through unchanged.
        val scope = call.argument<String>("scope") ?: "user.info.basic"

        // An empty string counts as missing, as null does.
        if (clientKey.isNullOrEmpty() || redirectUri.isNullOrEmpty() || state.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "clientKey, redirectUri and state are required", null)
            return
        }

        // Replace any in-flight request so the superseded caller is not left hanging.
        pendingResult?.let {
            // runCatching stops an exception from replying to the old result from aborting the new
            // request.
            runCatching { it.error("CANCEL", "Superseded by new authorize", null) }
        }

        val codeVerifier = PkceGenerator.generateCodeVerifier()
        // apply() updates the in-memory values at once, so TikTokEntryActivity in the same process
        // reads them even before the disk write finishes.
        prefs(activity).edit()
            .putString(verifierKey(state), codeVerifier)
            .putString(redirectKey(state), redirectUri)
            .apply()
        // Both values must be set before the launch below, or the redirect finds nothing to
        // answer.
        setPendingResult(result)
        setPendingState(state)

        val request = AuthRequest(
            clientKey = clientKey,
            scope = scope,
            redirectUri = redirectUri,
            codeVerifier = codeVerifier,
            state = state,
        )
        // The Result is not answered here; TikTokEntryActivity answers it once TikTok redirects
        // back.
        AuthClient(activity).authorize(request, AuthClient.AuthMethod.TikTokApp)
    }

    companion object {
        /**
         * These are process-wide static fields shared with TikTokEntryActivity and are lost if the
         * process dies.
         */
        private var pendingResult: MethodChannel.Result? = null
        private var pendingState: String? = null

        fun pendingResult(): MethodChannel.Result? = pendingResult
        fun pendingState(): String? = pendingState
        /**
         * For example, state "abc" gives "verifier_abc", and redirectKey gives "redirect_abc".
         */
        fun verifierKey(state: String) = "verifier_$state"
        fun redirectKey(state: String) = "redirect_$state"

        /**
         * Both classes use this one private preferences file, "tiktok_auth".
         */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("tiktok_auth", Context.MODE_PRIVATE)

        fun setPendingResult(result: MethodChannel.Result?) {
            pendingResult = result
        }

        fun setPendingState(state: String?) {
            pendingState = state
        }
    }
}
