/*
 * The three texts a notification shows: title, message and summary.
 */
package model

data class NotificationContent(val title: CharSequence, val message: CharSequence, val summary: CharSequence)
