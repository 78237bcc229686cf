/*
 * Stand-in for the Flutter embedding's engine (io.flutter.embedding.engine): no Dart VM. It owns the
 * in-process messenger (dartExecutor.binaryMessenger, the Dart side's handle) and the plugin registry.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(dartExecutor.binaryMessenger)

    /** Detaches every plugin, as the engine does when it is destroyed. */
    fun destroy() = plugins.removeAll()
}
