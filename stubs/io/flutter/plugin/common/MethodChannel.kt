// Stand-in for Flutter's MethodChannel: registers its handler with the messenger under the channel's name.
package io.flutter.plugin.common

class MethodCall(val method: String)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter registers a wrapper that decodes calls from Dart, but here the handler is stored as
     * is, so callers invoke it directly.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
