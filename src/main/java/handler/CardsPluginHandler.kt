package handler

/**
 * The cards calls a host plugin makes.
 */
interface CardsPluginHandler {
    fun onPluginInitialized(appId: String)
}
