// Stand-in for the Flutter embedding's activity (the Flutter engine is a host that can't run here):
// an Activity that keeps the engine it is handed, so that the Dart side can reach its messenger.
package io.flutter.embedding.android

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    /**
     * Flutter's activity calls this itself during onCreate, but nothing in this stub does.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        this.flutterEngine = flutterEngine
    }
}
