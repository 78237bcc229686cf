package model

/**
 * Daily window ("HH:mm", local time) in which a card may show; empty strings mean all day.
 */
data class ShowTime(val startTime: String, val endTime: String)
