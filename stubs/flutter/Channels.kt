/*
 * Stand-in for the Flutter embedding's channels (io.flutter.plugin.common): no codec and no engine.
 * The messenger routes method and event channels in-process by name and plays the Dart side for
 * tests and the start command: callFromDart / invokedByNative / listenFromDart / cancelFromDart.
 */
package io.flutter.plugin.common

/** One method call native code sent to the Dart side. */
class NativeCall(val channel: String, val method: String, val arguments: Any?)

/** The Dart side's view of a method call it sent: answered once, like the engine's reply. */
class DartReply : MethodChannel.Result {
    var answer: String? = null
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set

    private fun answer(kind: String) {
        check(answer == null) { "Reply already submitted" }
        answer = kind
    }

    override fun success(result: Any?) {
        answer("success")
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer("error")
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() = answer("notImplemented")
}

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
    private val activeSinks = mutableMapOf<String, EventChannel.EventSink>()
    private val nativeCalls = mutableListOf<NativeCall>()

    /** Method calls native code invoked on [channel], oldest first. */
    fun invokedByNative(channel: String): List<NativeCall> = nativeCalls.filter { it.channel == channel }

    internal fun recordNativeCall(call: NativeCall) {
        nativeCalls.add(call)
    }

    /** Sends a method call from Dart; a channel without a handler answers notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = methodHandlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Starts listening on an event channel; the returned list receives the events until cancel. */
    fun listenFromDart(channel: String, arguments: Any? = null): List<Any?> {
        val handler = checkNotNull(streamHandlers[channel]) { "No stream handler on $channel" }
        val events = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) {
                // Like the engine: a sink that is no longer the channel's active one drops events.
                if (activeSinks[channel] === this) events.add(event)
            }
        }
        activeSinks[channel] = sink
        handler.onListen(arguments, sink)
        return events
    }

    fun cancelFromDart(channel: String, arguments: Any? = null) {
        activeSinks.remove(channel) ?: return
        streamHandlers[channel]?.onCancel(arguments)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.recordNativeCall(NativeCall(name, method, arguments))
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
