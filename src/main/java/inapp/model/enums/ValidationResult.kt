package inapp.model.enums

/** Outcome of a campaign's display checks; every value but SUCCESS names the rule that failed. */
enum class ValidationResult { SUCCESS, EXPIRED, INVALID_ORIENTATION, INVALID_SCREEN, INVALID_CONTEXT, GLOBAL_DELAY, MAX_COUNT, CAMPAIGN_DELAY }
