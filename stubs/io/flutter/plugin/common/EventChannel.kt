// Stand-in for Flutter's EventChannel: registers its stream handler with the messenger under the channel's name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter wraps the handler and calls onListen when Dart subscribes, but here the handler is
     * stored as is and nothing calls it.
     */
    fun setStreamHandler(handler: StreamHandler) {
        messenger.handlers[name] = handler
    }
}
