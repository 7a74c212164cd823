// Stand-in for Flutter's binary messenger: it keeps each channel's handler under the channel's name,
// where the Dart side (the start and the tests) reaches it.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that sends messages, but this stub only stores
 * handlers.
 */
class BinaryMessenger {
    val handlers = HashMap<String, Any>()
}
