/*
 * Connect and read timeouts. The default policy allows 10 seconds for each.
 */
package policy

/**
 * Timeouts of one request.
 */
class RequestPolicy(val connectTimeoutMillis: Int, val readTimeoutMillis: Int) {
    companion object {
        @JvmStatic
        fun defaultPolicy(): RequestPolicy = RequestPolicy(10_000, 10_000)
    }
}
