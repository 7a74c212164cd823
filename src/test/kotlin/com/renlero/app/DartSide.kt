/*
 * Builds MainActivity through Robolectric's create, start and resume, then reaches the channel
 * handlers it registered in the stub messenger. Construction subscribes to both event channels and
 * keeps every event, in arrival order, in recording or paths. Method calls go to the
 * open_screen_recording handler, and work posted to the main looper runs only when idle is called.
 */
package com.renlero.app

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Does the Dart side's part, and the user's: launches MainActivity and drives it over its channels. */
class DartSide(onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The `!!` throws unless the activity was handed an engine by the end of setup; the map is the
    // messenger's own, so handlers registered later also show here.
    val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val recording = ArrayList<Any?>()
    val paths = ArrayList<Any?>()
    var notImplemented = 0

    init {
        // This runs after the activity is set up, because initialisers and init blocks execute in
        // declaration order.
        Device.install()
        listen("record_observer", recording, onEvent)
        listen("broadcast_path", paths, onEvent)
    }

    // Subscribes at once with null arguments; a channel with no registered handler makes the cast
    // throw.
    private fun listen(channel: String, events: MutableList<Any?>, onEvent: (String, Any?) -> Unit) =
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
                onEvent(channel, event)
            }
        })

    // Success results are dropped, so a test sees only how many calls answered notImplemented.
    fun call(method: String) = (handlers["open_screen_recording"] as MethodChannel.MethodCallHandler)
        .onMethodCall(MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) {}

            override fun notImplemented() {
                notImplemented++
            }
        })

    /** Opens the recorder with RECORD_AUDIO granted, consents, and starts the service that MainActivity asked for. */
    fun startRecording(): ServiceController<ScreenRecorderService> {
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        call("openScreenRecorder")
        // Because audio was granted first, this pops the consent request instead of the permission
        // dialog.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Device.consentResult())
        val intent = shadowOf(activity.application).nextStartedService
        // Passes flags 0 and start id 1 to a service built from the intent MainActivity started,
        // then idles so that its posted work runs.
        return Robolectric.buildService(ScreenRecorderService::class.java, intent).create().startCommand(0, 1).also { idle() }
    }

    fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()
}
