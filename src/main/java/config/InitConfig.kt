package config

import common.DataCenter

/**
 * What an app hands the SDK at start.
 */
class InitConfig(
    val appId: String,
    val dataCenter: DataCenter = DataCenter.DATA_CENTER_1,
    val dataCenterConfig: DataCenterConfig = DataCenterConfig(),
    val storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.createDefault(),
    val trackingOptOut: TrackingOptOutConfig = TrackingOptOutConfig.createDefault(),
    val push: PushConfig = PushConfig(PushMetaConfig()),
    val isDebug: Boolean = false
)

class PushConfig(val meta: PushMetaConfig)

/**
 * Resource ids; -1 means not set.
 */
class PushMetaConfig(
    val smallIcon: Int = -1,
    val largeIcon: Int = -1,
    val notificationColor: Int = -1,
    val isLargeIconDisplayEnabled: Boolean = true
)
