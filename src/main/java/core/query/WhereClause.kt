/*
 * Holds an SQL selection string together with its optional bound arguments.
 */
package core.query

class WhereClause(val whereClause: String, val whereArgs: Array<String>?)
