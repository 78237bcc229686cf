/*
 * Stand-in for the TikTok sign-in client (tiktokauth): `authorize` launches a VIEW intent for the
 * authorize page carrying client key, scope, redirect URI, state and the S256 PKCE challenge;
 * `parseResponse` reads code, state and error from a redirect that starts with the redirect URI.
 * It issues no codes itself.
 */
package tiktokauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest

data class AuthRequest(
    val clientKey: String,
    val scope: String,
    val redirectUri: String,
    val codeVerifier: String,
    val state: String? = null
)

data class AuthResponse(val authCode: String?, val state: String?, val errorMessage: String?)

class AuthClient(private val activity: Activity) {

    enum class AuthMethod { TikTokApp }

    fun authorize(request: AuthRequest, authMethod: AuthMethod) {
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(request.codeVerifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val uri = Uri.parse(AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("client_key", request.clientKey)
            .appendQueryParameter("scope", request.scope)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", request.redirectUri)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
        request.state?.let { uri.appendQueryParameter("state", it) }
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
    }

    fun parseResponse(intent: Intent, redirectUri: String): AuthResponse? {
        val data = intent.data ?: return null
        if (!data.toString().startsWith(redirectUri)) return null
        val error = data.getQueryParameter("error")
        return AuthResponse(
            authCode = data.getQueryParameter("code"),
            state = data.getQueryParameter("state"),
            errorMessage = error?.let { data.getQueryParameter("error_description") ?: it }
        )
    }

    private companion object {
        const val AUTHORIZE_URL = "https://www.tiktok.com/v2/auth/authorize/"
    }
}
