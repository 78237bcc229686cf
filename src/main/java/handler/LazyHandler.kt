package handler

import core.model.SdkInstance

/**
 * Holder of deferred work for an instance; built on first use.
 */
internal class LazyHandler(private val sdkInstance: SdkInstance)
