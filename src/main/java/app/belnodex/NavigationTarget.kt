package app.belnodex

/** Where MainActivity routes an app.example link. */
enum class NavigationTarget { CHECKOUT_RETURN, EXTERNAL_BROWSER }
