/*
 * Stand-in for the Flutter embedding's plugin API (io.flutter.embedding.engine.plugins): FlutterPlugin
 * and the engine's plugin registry, which attaches plugins to the engine and to the host activity.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(messenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(messenger)
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** Attaches [plugin] to the engine, and to the activity when one is attached already. */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        activityBinding ?: return
        activityBinding = null
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    fun removeAll() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
