package core

import messaging.CampaignManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The feature modules the app started; core tells each of them about app open, logout and
 * storage migration.
 */
object ModuleManager {

    private val campaignManagers = CopyOnWriteArrayList<CampaignManager>()

    fun register(campaignManager: CampaignManager) {
        if (campaignManagers.none { it.javaClass == campaignManager.javaClass }) {
            campaignManagers.add(campaignManager)
        }
    }

    fun campaignManagers(): List<CampaignManager> = campaignManagers
}
