/*
 * Whether ImageDownloader keeps a downloaded bitmap in its memory cache or skips caching.
 */
package notification

enum class CacheStrategy { MEMORY, NONE }
