package inapp.configmeta

import inapp.model.InAppPosition

/** What a shown in-app's view keeps about its campaign. */
abstract class InAppConfigMeta(val campaignId: String?)

class TestInAppConfigMeta(campaignId: String?, val position: InAppPosition) : InAppConfigMeta(campaignId)

class ConfigMetaPayload(campaignId: String?, val position: InAppPosition) : InAppConfigMeta(campaignId)
