package app.belnodex

/**
 * Pure Kotlin, no Android dependencies.
 */
internal object CheckoutReturnDetector {

    /**
     * Returns the first entry of [candidates] that is not [selfPackage],
     * or `null` when there is no such entry.
     */
    fun firstOtherPackage(candidates: List<String>, selfPackage: String): String? {
        for (p in candidates) {
            if (p != selfPackage) return p
        }
        return null
    }

    /**
     * Classifies [uri] as a checkout return when one of its path segments is
     * `checkouts` or `thank-you` / `thank_you`. Admin paths and a null [uri]
     * go to the external browser.
     */
    fun classifyUrl(uri: String?): NavigationTarget {
        // A null uri becomes empty and matches no segment, so it falls to EXTERNAL_BROWSER.
        // Lowercasing lets "Checkouts" and "Thank_You" match.
        val u = (uri ?: "").lowercase()
        // Checked before the segment scan, so "/admin/checkouts" still opens externally.
        // "/administrator" is not caught here.
        if (u == "/admin" || u.startsWith("/admin/")) return NavigationTarget.EXTERNAL_BROWSER
        // For "/a/thank-you?x=1" the last segment keeps its query and does not match.
        val segments = u.split('/')
        for (seg in segments) {
            if (seg == "checkouts" || seg.matches(THANK_YOU_REGEX)) {
                return NavigationTarget.CHECKOUT_RETURN
            }
        }
        return NavigationTarget.EXTERNAL_BROWSER
    }

    private val THANK_YOU_REGEX = Regex("^thank[_-]you$")
}
