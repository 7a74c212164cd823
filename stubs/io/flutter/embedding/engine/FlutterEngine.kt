// Stand-in for the Flutter engine (a native host that can't run here): it only holds the binary messenger,
// reached as dartExecutor.binaryMessenger, through which the channels meet the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * The context is ignored here, whereas Flutter's engine uses it to load and start its native
 * runtime.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
