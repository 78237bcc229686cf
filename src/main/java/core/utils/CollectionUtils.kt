/*
 * Converts a JSON array into an insertion-ordered set of strings, dropping duplicates.
 */
package core.utils

import org.json.JSONArray

fun JSONArray.toStringSet(): Set<String> = (0 until length()).mapTo(LinkedHashSet()) { getString(it) }
