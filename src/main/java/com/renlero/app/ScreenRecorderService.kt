/*
 * Runs a foreground service that records the screen and microphone into an MP4 file in the app's
 * external files directory. onStartCommand promotes the service to the foreground and, unless it
 * is already recording, turns the forwarded consent Intent into a MediaProjection. startRecording
 * configures a MediaRecorder, mirrors the display onto the recorder's input surface through a
 * virtual display, and broadcasts the start. Recording ends either when the projection stops
 * (ProjectionCallback) or when the service is destroyed. stopRecording then releases the recorder,
 * display and projection and broadcasts the stopped state followed by the file path, while
 * isRecording guards against repeated starts and double teardown.
 */
package com.renlero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScreenRecorderService : Service()
{
    /**
     * A single instance is registered on each projection that startRecording creates.
     */
    private val projectionCallback = ProjectionCallback()

    private inner class ProjectionCallback : MediaProjection.Callback()
    {
        // Runs when the projection ends for any reason; after a failed prepare, isRecording is
        // still false, so stopRecording does nothing and only stopSelf takes effect.
        override fun onStop()
        {
            super.onStop()
            stopRecording()
            stopSelf()
        }
    }

    private class VirtualDisplayCallback : VirtualDisplay.Callback()
    {
        override fun onStopped()
        {
            super.onStopped()
        }
    }

    private val displayCallback = VirtualDisplayCallback()
    
    private lateinit var projectionManager: MediaProjectionManager
    private lateinit var mediaProjection: MediaProjection
    private lateinit var mediaRecorder: MediaRecorder
    private lateinit var virtualDisplay: VirtualDisplay
    private lateinit var notificationManager: NotificationManager

    /**
     * Set to true only after mediaRecorder.start succeeds, and back to false at the end of
     * stopRecording.
     */
    private var isRecording = false
    /**
     * Read only while isRecording is true, and by then startRecording has always assigned it.
     */
    private lateinit var recordingFilePath: String

    private val channelId = "ScreenRecorderServiceChannel"
    
    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, channelId)
        .setContentTitle("Screen Recorder Service")
        .setContentText("Screen recording is active")
        .setSmallIcon(R.mipmap.ic_launcher)
        .build()

    /**
     * The pattern yyyyMMdd_HHmmss yields 15 digits and an underscore, so file names sort in time
     * order and collide only when two recordings start in the same second.
     */
    private fun buildRecordingPath(): String
    {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )

        val timePath = "${getExternalFilesDir(null)?.absolutePath}/Recordings/"
        val fileName = "Recording_${timeStamp}.mp4"

        val dir = File(timePath)
        if (!dir.exists())
        {
            dir.mkdirs()
        }

        return timePath + fileName
    }

    private fun createNotificationChannel()
    {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val serviceChannel = NotificationChannel(
                channelId,
                "Screen Recorder Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    override fun onCreate()
    {
        super.onCreate()

        projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // This runs before startRecording, so on Q and later the service is already in the
        // foreground with the media-projection type when the projection is created; below Q it is
        // never promoted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(
                1,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
        }

        // Start commands that arrive while recording, or that lack the consent extra, only refresh
        // the foreground state.
        if(!isRecording && intent?.hasExtra("capture_intent") == true )
        {
            val captureIntent = intent.getParcelableExtra<Intent>("capture_intent")
            if( captureIntent != null ) startRecording(captureIntent)
        }
        
        // If the system recreates the service after killing it, the intent is null, and the check
        // above skips recording.
        return START_STICKY
    }

    private fun broadcastRecordingPath(path: String?)
    {
        // The intent has no component or package; MainActivity's receivers pick it up by action
        // alone.
        val intent = Intent().apply {
            setAction("com.renlero.app.ACTION_BROADCAST_PATH")
            putExtra("PATH", path)
        }
        sendBroadcast(intent)
    }

    private fun broadcastAction(action: String)
    {
        val intent = Intent().apply {
            setAction(action)
        }
        sendBroadcast(intent)
    }

    private fun startRecording(captureIntent: Intent)
    {
        // RESULT_OK is passed because MainActivity forwards the consent only when the consent
        // screen returned RESULT_OK.
        mediaProjection = projectionManager.getMediaProjection(
            android.app.Activity.RESULT_OK,
            captureIntent
        )

        mediaProjection.registerCallback(projectionCallback, null)

        mediaRecorder = MediaRecorder()

        // Only the video bitrate is taken from this profile; the frame size comes from the display
        // instead.
        val profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)

        // MediaRecorder requires sources first, then the output format, then the file, size and
        // encoders, and throws IllegalStateException if this order is broken.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        
        recordingFilePath = buildRecordingPath()
        mediaRecorder.setOutputFile(recordingFilePath)

        // Uses the full display size in pixels, for example 1080x2400, the same size given to the
        // virtual display so its frames fill the encoder surface.
        mediaRecorder.setVideoSize(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate)

        try
        {
            mediaRecorder.prepare()
        }
        catch (e: Exception)
        {
            // On failure the recorder and projection are released and the service stops;
            // isRecording stays false, so no broadcast is sent.
            e.printStackTrace()
            Toast.makeText(this, "Recording preparation failed", Toast.LENGTH_SHORT).show()
            mediaRecorder.release()
            mediaProjection.stop()
            stopSelf()
            return
        }

        // The input surface exists only after prepare, which is why it is read after the try
        // block.
        val surface = mediaRecorder.surface
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenRecorder",
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels,
            resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            displayCallback,
            null
        )

        // Starts only once the virtual display is feeding the surface.
        mediaRecorder.start()
        isRecording = true
        broadcastAction("com.renlero.app.ACTION_RECORDING_STARTED")
        Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show()
    }

    private fun stopRecording()
    {
        if (isRecording)
        {
            try
            {
                // stop throws if no frames were captured, for example when stopped right after
                // starting; catching it lets the teardown below still run and the path still be
                // broadcast.
                mediaRecorder.stop()
            }
            catch (e: RuntimeException)
            {
                e.printStackTrace()
            }
            mediaRecorder.reset()
            mediaRecorder.release()
            virtualDisplay.release()
            mediaProjection.stop()
            isRecording = false
            broadcastAction("com.renlero.app.ACTION_RECORDING_STOPPED")
            // Sent after the stopped action, so Dart receives false on record_observer before the
            // path arrives.
            broadcastRecordingPath(recordingFilePath)
            Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The service is only started and stopped, never bound.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy()
    {
        super.onDestroy()
        // Reached, for example, when MainActivity calls stopService while a recording is still
        // running.
        if (isRecording)
        {
            stopRecording()
        }
    }
}
