/*
 * When the plugin is initialized, logs the call and asks CardsController to run a generic card
 * sync for the given app id, which it passes both directly and inside the SyncRequest.
 */
package com.moengage.plugin.base.cards.internal

import androidx.annotation.Keep
import cards.CardsController
import handler.CardsPluginHandler
import plugin.SyncRequest
import plugin.pluginLogger
import sync.SyncType

/**
 * @suppress
 */
@Keep
internal class CardsPluginHandlerImpl : CardsPluginHandler {

    private val tag = "MoECardsPlugin4.0.2_CardsPluginHandlerImpl"

    override fun onPluginInitialized(appId: String) {
        pluginLogger().log {
            "$tag onPluginInitialized() : "
        }
        CardsController.syncCards(appId, SyncRequest(appId, SyncType.GENERIC_SYNC))
    }
}
