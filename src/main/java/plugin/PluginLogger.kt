/*
 * Exposes one shared logger tagged MoE_Plugin to plugin code.
 */
package plugin

import core.logger.Logger

private val logger = Logger("MoE_Plugin")

fun pluginLogger(): Logger = logger
