/*
 * Checks MainActivity and ScreenRecorderService under Robolectric through DartSide: channel and
 * receiver registration, audio permission before consent, that only an accepted consent starts the
 * service, the foreground notification and recorder setup, and both ways a recording ends. Each
 * test builds its own DartSide, and each recording's start overwrites Device.projectionCallback.
 */
package com.renlero.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Reads the private mediaRecorder field by reflection, which throws if the field is renamed;
     * the shadow exposes state, output path and video size.
     */
    private fun ScreenRecorderService.recorder() = shadowOf(
        ScreenRecorderService::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(this) as MediaRecorder
    )

    @Test
    fun startRegistersChannelsAndReceivers() {
        val dart = DartSide()
        assertTrue(dart.handlers["open_screen_recording"] is MethodChannel.MethodCallHandler)
        assertTrue(dart.handlers["broadcast_path"] is EventChannel.StreamHandler)
        assertTrue(dart.handlers["record_observer"] is EventChannel.StreamHandler)
        // Only each filter's first action is read, so a receiver whose action is listed second is
        // missed.
        val actions = shadowOf(dart.activity.application).registeredReceivers.map { it.intentFilter.getAction(0) }
        // containsAll lets other registered receivers exist alongside these.
        val ours = listOf("ACTION_RECORDING_STARTED", "ACTION_RECORDING_STOPPED", "ACTION_BROADCAST_PATH").map { "com.renlero.app.$it" }
        assertTrue(actions.containsAll(ours))
    }

    @Test
    fun openAsksForAudioFirstThenForScreenCapture() {
        val dart = DartSide()
        dart.call("openScreenRecorder")
        val asked = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        assertEquals(100, shadowOf(dart.activity).nextStartedActivityForResult.requestCode) // the permission dialog
        // The only activity started so far was the permission dialog, so consent is not asked for
        // until audio is granted.
        assertNull(shadowOf(dart.activity).nextStartedActivityForResult)

        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dart.call("openScreenRecorder")
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        val manager = dart.activity.getSystemService(MediaProjectionManager::class.java)!!
        // Only components are compared, because Intent does not define equality.
        assertEquals(manager.createScreenCaptureIntent().component, request.intent.component)
    }

    @Test
    fun onlyConsentStartsTheService() {
        val dart = DartSide()
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dart.call("openScreenRecorder")
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        // The consent data is valid here, so only the cancelled result code should keep the
        // service from starting.
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Device.consentResult())
        assertNull(shadowOf(dart.activity.application).nextStartedService)

        val consent = Device.consentResult()
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, consent)
        val started = shadowOf(dart.activity.application).nextStartedService
        assertEquals(ScreenRecorderService::class.java.name, started.component!!.className)
        // The exact consent intent is expected under capture_intent, because Robolectric hands the
        // extra over without parcelling it.
        assertSame(consent, started.getParcelableExtra<Intent>("capture_intent"))
    }

    @Test
    fun recordingRunsInTheForegroundAndTellsDart() {
        val dart = DartSide()
        val service = dart.startRecording().get()
        assertTrue(service.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ScreenRecorderServiceChannel") != null)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Screen Recorder Service", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Screen recording is active", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val recorder = service.recorder()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        val files = service.getExternalFilesDir(null)!!.absolutePath
        // \Q and \E quote the files path literally, and the name must be eight digits, an
        // underscore and six digits, as in Recording_12345678_123456.mp4; the actual path becomes
        // the failure message.
        assertTrue(recorder.outputPath, Regex("\\Q$files\\E/Recordings/Recording_\\d{8}_\\d{6}\\.mp4").matches(recorder.outputPath))
        // single throws unless exactly one display is named ScreenRecorder.
        val display = service.getSystemService(DisplayManager::class.java)!!.displays.single { it.name == "ScreenRecorder" }
        assertEquals(listOf(display.width, display.height), listOf(recorder.videoWidth, recorder.videoHeight))
        assertEquals(listOf(true), dart.recording)
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closingStopsTheServiceWhoseDestroyTellsDart() {
        val dart = DartSide()
        val service = dart.startRecording()
        val recorder = service.get().recorder()
        dart.call("closeScreenRecorder")
        // Robolectric only records stopService, so the test destroys the service itself next.
        assertEquals(ScreenRecorderService::class.java.name, shadowOf(dart.activity.application).nextStoppedService.component!!.className)

        service.destroy()
        dart.idle()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertEquals(listOf(true, false), dart.recording)
        assertEquals(listOf(recorder.outputPath), dart.paths)
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun projectionEndedBySystemStopsTheRecordingOnce() {
        val dart = DartSide()
        val service = dart.startRecording()
        val recorder = service.get().recorder()
        // This plays the system ending the projection through the callback the proxy captured at
        // start.
        Device.projectionCallback!!.onStop()
        dart.idle()
        assertEquals(listOf(true, false), dart.recording)
        assertEquals(listOf(recorder.outputPath), dart.paths)

        // A later destroy must add neither a second false nor a second path.
        service.destroy()
        dart.idle()
        assertEquals(listOf(true, false), dart.recording)
        assertEquals(1, dart.paths.size)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        val dart = DartSide()
        // Any method name the handler does not know should answer notImplemented exactly once.
        dart.call("pauseScreenRecorder")
        assertEquals(1, dart.notImplemented)
    }
}
