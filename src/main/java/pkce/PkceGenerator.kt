package pkce

import android.util.Base64
import java.security.SecureRandom

object PkceGenerator {

    private val random = SecureRandom()

    /** RFC 7636 code verifier: base64url of 32 random bytes, 43 characters of [A-Za-z0-9-_]. */
    fun generateCodeVerifier(): String {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
