/*
 * Checks the TikTok sign-in flow across the Dart channel, the main activity and the redirect entry
 * activity. authorize stores a PKCE verifier and the redirect URI in shared preferences under the
 * state, opens the TikTok page and leaves the call pending. A later redirect into the entry
 * activity answers that call once, either with the code and verifier or with CANCEL, clears the
 * stored entries and finishes. The main activity and its preferences are built anew with each test
 * instance.
 */
package app

import android.content.Intent
import android.net.Uri
import com.calsaro.cl.app.MainActivity
import com.calsaro.cl.app.TikTokEntryActivity
import io.flutter.plugin.common.DartReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class TikTokSignInTest : BackendTest() {
    private val channel = "social_sign_in/tiktok"
    /**
     * Redirect URI passed to authorize; redirectBack prefixes bare queries with it.
     */
    private val redirect = "com.calsaro.cl.app://tiktok-auth/callback"
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = main.flutterEngine.dartExecutor.binaryMessenger
    private val prefs = main.getSharedPreferences("tiktok_auth", 0)

    /**
     * A null state or scope is passed through as is, so the missing-argument and default-scope
     * paths can be reached.
     */
    private fun authorize(state: String?, scope: String? = null): DartReply = dart.callFromDart(channel, "authorize",
        mapOf("clientKey" to "ck", "redirectUri" to redirect, "state" to state, "scope" to scope))

    /** The TikTok page the client opened; the redirect echoes the state it was given. */
    private fun authorizePage(): Uri = shadowOf(main).nextStartedActivity.data!!

    /**
     * A string containing :// is used as the whole URI, which lets a case redirect from another
     * host; anything else becomes the query of the expected redirect.
     */
    private fun redirectBack(query: String) = Robolectric.buildActivity(TikTokEntryActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(if (query.contains("://")) query else "$redirect?$query"))).setup().get()

    @Test
    fun authorizeStoresVerifierByStateAndLaunchesTikTok() {
        val reply = authorize("s1")
        assertNull(reply.answer)
        val page = authorizePage()
        // With no scope given, the page asks for user.info.basic.
        assertEquals(listOf("ck", "user.info.basic", redirect, "s1"),
            listOf("client_key", "scope", "redirect_uri", "state").map { page.getQueryParameter(it) })
        // The stored verifier uses only unreserved URL characters and is 43 to 128 characters
        // long.
        assertTrue(prefs.getString("verifier_s1", null)!!.matches(Regex("[A-Za-z0-9._~-]{43,128}")))
        assertEquals(redirect, prefs.getString("redirect_s1", null))

        assertEquals("INVALID_ARGS", authorize(null).errorCode)
        assertEquals("INVALID_ARGS", dart.callFromDart(channel, "authorize", mapOf("state" to "s")).errorCode)
        assertEquals("notImplemented", dart.callFromDart(channel, "logout").answer)

        // A second authorize supersedes the first.
        val second = authorize("s2", "user.info.profile")
        // A new authorize answers the pending one with CANCEL at once, and the redirect that
        // follows answers only the newer call.
        assertEquals("CANCEL", reply.errorCode)
        assertEquals("user.info.profile", authorizePage().getQueryParameter("scope"))
        redirectBack("error=access_denied")
        assertEquals("CANCEL", second.errorCode)
    }

    @Test
    fun redirectAnswersDartWithCodeAndVerifier() {
        val reply = authorize("s1")
        val verifier = prefs.getString("verifier_s1", null)
        // The state is read back from the opened page, so the redirect echoes exactly what was
        // sent.
        val entry = redirectBack("code=abc&state=${authorizePage().getQueryParameter("state")}")
        assertEquals(mapOf("authCode" to "abc", "state" to "s1", "codeVerifier" to verifier), reply.value)
        // A successful answer removes both stored entries for that state.
        assertNull(prefs.getString("verifier_s1", null))
        assertNull(prefs.getString("redirect_s1", null))
        assertTrue(entry.isFinishing)
    }

    @Test
    fun redirectFailuresAnswerCancelOnce() {
        val cases = listOf(
            "error=access_denied&error_description=User%20denied" to "User denied",
            "error=access_denied" to "access_denied",
            "state=s1" to "TikTok auth dismissed",
            "https://elsewhere.example/cb?code=abc&state=s1" to "TikTok auth dismissed",
            "code=abc&state=other" to "Missing PKCE verifier for state",
            // A superseded request's state still has its verifier stored, but is not the pending one.
            "code=abc&state=old" to "TikTok auth state mismatch")
        // Authorizing old first leaves its verifier stored while s1 is pending, which the last
        // case depends on.
        authorize("old")
        for ((query, message) in cases) {
            val reply = authorize("s1")
            assertTrue(redirectBack(query).isFinishing)
            // The query is the assertion message; every failure answers CANCEL with the listed
            // message and still clears the verifier for s1.
            assertEquals(query, "CANCEL" to message, reply.errorCode to reply.errorMessage)
            assertNull(prefs.getString("verifier_s1", null))
        }
        val reply = authorize("s1")
        // Clearing the preferences removes the stored redirect URI, so the callback fails before
        // the code is used.
        prefs.edit().clear().commit()
        redirectBack("code=abc&state=s1")
        assertEquals("Missing redirect URI for TikTok callback", reply.errorMessage)

        // No call pending: the activity just finishes.
        assertTrue(redirectBack("code=abc&state=s1").isFinishing)
    }
}
