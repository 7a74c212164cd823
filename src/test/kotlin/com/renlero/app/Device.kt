// Stand-in for the device's part of a recording, shared by the start and the tests: a back camera with a
// high-quality profile, and the system's consent result carrying a media projection that answers defaults.
package com.renlero.app

import android.content.Intent
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera

/**
 * A singleton, so projectionCallback keeps the value from the latest projection start across
 * DartSide instances.
 */
object Device {
    /** The callback the app's projection handed the system; telling it onStop plays the system's end of a projection. */
    var projectionCallback: IMediaProjectionCallback? = null

    fun install() {
        // Camera id 0 is registered as facing back.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The profile is stored under camera 0 and QUALITY_HIGH, so CamcorderProfile lookups for
        // that pair find it.
        ShadowCamcorderProfile.addProfile(
            0, CamcorderProfile.QUALITY_HIGH,
            ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 30, 2, 5, 8_000_000, 30, 1920, 1080, 3, 128_000, 48_000),
        )
    }

    fun consentResult(): Intent {
        // Every IMediaProjection call lands here; only start is acted on, by keeping its callback
        // argument.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            if (method.name == "start") projectionCallback = args[0] as IMediaProjectionCallback
            // Primitive return types need a non-null value, because a proxy returning null for
            // them throws, so booleans answer false and ints answer 0.
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface on this binder return the proxy, so an
        // in-process asInterface gets the proxy with no transactions.
        val token = Binder().apply { attachInterface(projection, "android.media.projection.IMediaProjection") }
        // MediaProjectionManager reads the projection binder from this extra; each call builds a
        // new proxy and token.
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
    }
}
