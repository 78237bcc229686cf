/*
 * Query options: the columns (null for all), an optional filter, an ordering, and a limit that
 * defaults to -1.
 */
package core.query

class QueryParams(
    val projection: Array<String>?,
    val whereClause: WhereClause?,
    val orderBy: String? = null,
    val limit: Int = -1
)
