/*
 * Finishes the sign-in when TikTok redirects back. It reads the pending result and state from
 * TikTokAuthHandler and finds the saved redirect URI. It parses the intent with AuthClient, then
 * checks the stored verifier and that the returned state matches the pending one. If all checks
 * pass it replies with the code, state and verifier; otherwise it replies with a "CANCEL" error.
 * Each path that finds a pending result answers it once and clears the shared state before
 * finishing.
 */
package com.calsaro.cl.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.plugin.common.MethodChannel
import tiktokauth.AuthClient

/**
 * Receives the TikTok auth redirect, answers the pending method channel call
 * and finishes immediately.
 */
class TikTokEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Handles a redirect delivered to an instance that is already running, as onCreate does
        // for a new one.
        handleRedirect(intent)
    }

    private fun finishActivity() {
        finish()
    }

    private fun handleRedirect(intent: Intent?) {
        val pendingResult = TikTokAuthHandler.pendingResult()
        val state = TikTokAuthHandler.pendingState()
        // With no pending result there is nothing to answer, so the activity finishes and leaves
        // any stored entries in place.
        if (intent == null || pendingResult == null) {
            finishActivity()
            return
        }

        // Looked up by the pending state, not the returned one; a null pending state gives a null
        // URI and an error reply.
        val redirectUri = state?.let {
            TikTokAuthHandler.prefs(this).getString(TikTokAuthHandler.redirectKey(it), null)
        }
        if (redirectUri == null) {
            replyWithError(pendingResult, state, "Missing redirect URI for TikTok callback")
            finishActivity()
            return
        }

        val authResponse = AuthClient(this).parseResponse(intent, redirectUri)
        val authCode = authResponse?.authCode
        val returnedState = authResponse?.state

        if (authResponse == null || authCode.isNullOrEmpty() || returnedState.isNullOrEmpty()) {
            // For example, a null response gives "TikTok auth dismissed"; a response with an error
            // message passes that message on.
            val message = authResponse?.errorMessage ?: "TikTok auth dismissed"
            replyWithError(pendingResult, state, message)
            finishActivity()
            return
        }

        // The verifier is looked up before the state check, so a missing verifier is reported even
        // when the states also differ.
        val codeVerifier = TikTokAuthHandler.prefs(this)
            .getString(TikTokAuthHandler.verifierKey(returnedState), null)
        if (codeVerifier.isNullOrEmpty()) {
            replyWithError(pendingResult, state, "Missing PKCE verifier for state")
            finishActivity()
            return
        }
        // Only the pending request's state is accepted: a code for a superseded request is refused.
        if (returnedState != state) {
            replyWithError(pendingResult, state, "TikTok auth state mismatch")
            finishActivity()
            return
        }

        // Cleared before replying, so a repeated redirect finds no pending result and only
        // finishes.
        clearStoredState(returnedState)
        pendingResult.success(
            mapOf(
                "authCode" to authCode,
                "state" to returnedState,
                "codeVerifier" to codeVerifier,
            )
        )
        finishActivity()
    }

    private fun replyWithError(
        pendingResult: MethodChannel.Result,
        state: String?,
        message: String
    ) {
        // Entries are removed under the pending state, so entries stored under a different
        // returned state remain.
        clearStoredState(state)
        pendingResult.error("CANCEL", message, null)
    }

    private fun clearStoredState(state: String?) {
        // The static fields are reset even when state is null.
        TikTokAuthHandler.setPendingResult(null)
        TikTokAuthHandler.setPendingState(null)
        if (state != null) {
            TikTokAuthHandler.prefs(this).edit()
                .remove(TikTokAuthHandler.verifierKey(state))
                .remove(TikTokAuthHandler.redirectKey(state))
                .apply()
        }
    }
}
