/*
 * Bridges Dart code to the screen-recording service. A method channel receives open and close
 * commands. Opening first checks the microphone permission, then shows the system capture-consent
 * screen, and onActivityResult passes the granted consent Intent to ScreenRecorderService. The
 * service reports back through app broadcasts, which the three receivers registered in onCreate
 * turn into events on two event channels. Those events reach Dart only after it has started
 * listening, because both sinks stay null until onListen and anything broadcast earlier is
 * dropped.
 */
package com.renlero.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * These three names must match the channel names used on the Dart side, or calls and streams
     * never connect.
     */
    private val screenRecordingChannel = "open_screen_recording"
    private val broadcastPathChannel = "broadcast_path"
    private val recordObserverChannel = "record_observer"
    /**
     * Tags the microphone permission request; this class never checks it when a result comes back.
     */
    private val permissionRequestCode = 100
    /**
     * onActivityResult matches this code to recognise the answer from the capture-consent screen.
     */
    private val captureRequestCode = 101
    private lateinit var mediaProjectionManager: MediaProjectionManager
    /**
     * Both sinks are set by onListen and used with safe calls, so events that arrive before Dart
     * listens are silently lost.
     */
    private var pathSink: EventChannel.EventSink? = null
    private var recordingSink: EventChannel.EventSink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        configureFlutterEngine(FlutterEngine(this))

        // The receivers map the service's started and stopped broadcasts to true and false on
        // record_observer.
        ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.renlero.app.ACTION_RECORDING_STARTED") {
                    recordingSink?.success(true)
                }
            }
        }, IntentFilter("com.renlero.app.ACTION_RECORDING_STARTED"), ContextCompat.RECEIVER_EXPORTED)

        ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.renlero.app.ACTION_RECORDING_STOPPED") {
                    recordingSink?.success(false)
                }
            }
        }, IntentFilter("com.renlero.app.ACTION_RECORDING_STOPPED"), ContextCompat.RECEIVER_EXPORTED)

        ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.renlero.app.ACTION_BROADCAST_PATH") {
                    // The path extra may be missing, in which case null is forwarded to Dart
                    // unchanged.
                    val path = intent?.getStringExtra("PATH")
                    pathSink?.success(path)
                }
            }
        }, IntentFilter("com.renlero.app.ACTION_BROADCAST_PATH"), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Both commands reply with null at once; whether recording actually began or ended is
        // reported later through record_observer, not through this result.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, screenRecordingChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "openScreenRecorder" -> { requestScreenCapture(); result.success(null) }
                "closeScreenRecorder" -> { stopRecordingService(); result.success(null) }
                else -> result.notImplemented()
            }
        }
        // Streams that deliver the saved file path and the recording state to Dart.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, broadcastPathChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    pathSink = events!!
                }

                override fun onCancel(arguments: Any?) {}
            })
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, recordObserverChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    recordingSink = events!!
                }

                override fun onCancel(arguments: Any?) {}
            })
    }

    private fun requestScreenCapture() {
        // When the permission is missing, this only requests it and returns, so openScreenRecorder
        // must be called again after the user grants it.
        if (ensureAudioPermission()) {
            val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
            // The user's answer comes back in onActivityResult with captureRequestCode.
            startActivityForResult(captureIntent, captureRequestCode)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user cancels consent, nothing is started and no event is sent to Dart.
        if (requestCode == captureRequestCode && resultCode == RESULT_OK) {
            startRecordingService(data)
        }
    }

    private fun startRecordingService(captureIntent: Intent?) {
        // The consent Intent travels as a nested extra under "capture_intent", the same key the
        // service reads in onStartCommand.
        val serviceIntent = Intent(this, ScreenRecorderService::class.java).apply {
            putExtra("capture_intent", captureIntent)
        }
        startService(serviceIntent)
    }

    private fun ensureAudioPermission(): Boolean {
        val missing = ArrayList<String>()
        // Each permission in the array that is not granted is collected, so only the missing ones
        // are requested.
        with(arrayOf(Manifest.permission.RECORD_AUDIO)) {
            forEach {
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        it
                    ) != PackageManager.PERMISSION_GRANTED
                ) missing.add(
                    it
                )
            }
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), permissionRequestCode)
            return false
        }
        return true
    }

    private fun stopRecordingService() {
        val intent = Intent(this, ScreenRecorderService::class.java)
        // Stopping the service triggers its onDestroy, which finishes the file and broadcasts the
        // stopped state and the file path.
        stopService(intent)
    }
}
