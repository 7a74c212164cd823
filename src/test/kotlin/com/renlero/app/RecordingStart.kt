/*
 * Runs one whole recording and prints each channel event without asserting anything. A first open
 * without audio permission only prompts; startRecording then grants audio, consents and starts the
 * service, and close stops it.
 */
package com.renlero.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: runs MainActivity and ScreenRecorderService through one recording, printing what the Dart side gets. */
@RunWith(RobolectricTestRunner::class)
class RecordingStart {
    @Test
    fun record() {
        val dart = DartSide { channel, event -> println("$channel: $event") }
        dart.call("openScreenRecorder")
        println("asked for: " + shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.joinToString())
        val service = dart.startRecording()
        dart.call("closeScreenRecorder")
        // Destroys the service only if a stop was requested, since Robolectric's stopService
        // destroys nothing.
        if (shadowOf(dart.activity.application).nextStoppedService != null) service.destroy()
        dart.idle()
    }
}
