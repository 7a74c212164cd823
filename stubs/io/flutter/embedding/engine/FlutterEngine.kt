// Stand-in for the Flutter engine (a native host that can't run here): it only holds the binary messenger,
// reached as k().k(), through which the channels meet the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    private val dartExecutor = DartExecutor()

    fun k(): DartExecutor = dartExecutor

    class DartExecutor {
        private val binaryMessenger = BinaryMessenger()

        fun k(): BinaryMessenger = binaryMessenger
    }
}
