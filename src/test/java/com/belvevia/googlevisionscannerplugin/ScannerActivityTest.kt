/*
 * Checks ScannerActivity on its own, opened from the intent the plugin builds for mode barcode:
 * camera binding and aspect ratio, torch and focus calls that Camera records, the close button,
 * both permission-denial paths, and binding again on resume and rotation. provider reads the bound
 * use cases through the activity's ScannerViewModel, and each camera.image set here is cleared
 * after the test.
 */
package com.belvevia.googlevisionscannerplugin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    private val vin = "1HGBH41JXMN109186"
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    @After
    fun removeImage() {
        System.clearProperty("camera.image")
    }

    /** ScannerActivity, opened from the intent that the plugin builds for mode barcode. */
    private fun open(granted: Boolean = true): ActivityController<ScannerActivity> {
        // The permission is set before startScanner creates and sets up the activity, so the state
        // is in place when its lifecycle runs.
        if (granted) {
            application.grantPermissions(Manifest.permission.CAMERA)
        } else {
            application.denyPermissions(Manifest.permission.CAMERA)
        }
        val host = CordovaHost()
        host.execute("scan", JSONArray().put("{\"mode\":\"barcode\"}"))
        return host.startScanner()
    }

    /**
     * The !! fails the test when the camera provider has not yet reached the view model's
     * LiveData.
     */
    private fun provider(activity: ScannerActivity): ProcessCameraProvider =
        ViewModelProvider(activity)[ScannerViewModel::class.java].processCameraProvider.value!!

    private fun <T : View> view(activity: ScannerActivity, name: String): T =
        activity.findViewById(MappingUtils.getViewId(activity, name))!!

    /**
     * Runs the tasks queued on the main looper, so posted work such as a dialog is done before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the pending permission request with a denial and gives the dialog that follows. */
    private fun deny(activity: ScannerActivity): AlertDialog {
        // The last recorded request is answered with its own code and permissions, then idle lets
        // the dialog appear before it is fetched.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun grantedBindsTheCameraAndReturnsTheFirstResult() {
        System.setProperty("camera.image", TestImages.barcode(BarcodeFormat.CODE_39, vin))
        val activity = open().get()
        val bound = provider(activity).boundUseCases
        // Exactly two use cases, Preview first and ImageAnalysis second; later tests rely on this
        // order when they read index 0 and 1.
        assertEquals(2, bound.size)
        assertTrue(bound[0] is Preview && bound[1] is ImageAnalysis)
        assertEquals(View.VISIBLE, view<View>(activity, "btnTorch").visibility)
        // The bound ImageAnalysis gets frames of the Code 39 picture, so the activity should
        // finish on its own with the first VIN.
        assertTrue(CordovaHost.awaitFinish(activity, 15000))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("{\"type\":\"Code39\",\"result\":\"$vin\"}", shadowOf(activity).resultIntent.getStringExtra(ScannerActivity.SCANNER_RESULT))
    }

    @Test
    fun useCasesTakeTheNearerAspectRatio() {
        // The default screen is expected nearer 4:3; 640 by 360 gives 640/360 = 1.78, exactly 16:9
        // and 0.44 away from 4:3.
        assertEquals(AspectRatio.RATIO_4_3, provider(open().get()).boundUseCases[0].targetAspectRatio)
        RuntimeEnvironment.setQualifiers("w360dp-h640dp")
        assertEquals(AspectRatio.RATIO_16_9, provider(open().get()).boundUseCases[1].targetAspectRatio)
    }

    @Test
    fun torchButtonSwitchesIconAndTorch() {
        val activity = open().get()
        val torch = view<View>(activity, "btnTorch")
        val control = activity.mCamera!!.cameraControl
        // Each click flips the torch: first on with the flashlight_on icon, then off with
        // flashlight again.
        for ((on, icon) in listOf(true to "flashlight_on", false to "flashlight")) {
            torch.performClick()
            assertEquals(on, control.isTorchEnabled)
            val drawable = (torch as androidx.appcompat.widget.AppCompatImageButton).drawable
            assertEquals(MappingUtils.getDrawableId(activity, icon), shadowOf(drawable).createdFromResId)
        }
    }

    @Test
    fun centreFocusOnBindAndTapToFocus() {
        val activity = open().get()
        val control = activity.mCamera!!.cameraControl
        idle()
        // An x of 0.5 is the centre, since SurfaceOrientedMeteringPointFactory divides by the
        // surface width; auto-cancel after 2000 ms replaces the builder's default of 5000.
        val centre = control.focusMeteringAction!!
        assertEquals(0.5f, centre.point.x)
        assertEquals(2000L, centre.autoCancelDurationInMillis)
        val preview = view<View>(activity, "preview_view")
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A tap is a DOWN then an UP at one quarter of the width and height, which the factory
            // turns into the point 0.25, 0.25.
            preview.dispatchTouchEvent(MotionEvent.obtain(time, time, action, preview.width / 4f, preview.height / 4f, 0))
        }
        val tap = control.focusMeteringAction!!
        assertEquals(0.25f, tap.point.x)
        assertEquals(0.25f, tap.point.y)
        // A tap focus stays until the next one, because its auto-cancel duration is zero.
        assertFalse(tap.isAutoCancelEnabled)
    }

    @Test
    fun closeButtonCancels() {
        val activity = open().get()
        view<View>(activity, "btnClose").performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun deniedAsksAgainOnContinueAndClosesOnExit() {
        // With the rationale to be shown, a denial leads to a dialog whose positive button reads
        // Continue.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = open(granted = false).get()
        val dialog = deny(activity)
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Continue", button.text)
        val firstRequest = shadowOf(activity).lastRequestedPermission
        button.performClick()
        idle()
        // A new request object shows that Continue asked again rather than leaving the first
        // request in place.
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        deny(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedForGoodOpensSettingsAndChecksAgainOnReturn() {
        val activity = open(granted = false).get()
        // Without the rationale flag the denial counts as for good, and the positive button reads
        // Setting.
        val button = deny(activity).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Setting", button.text)
        button.performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)
        application.grantPermissions(Manifest.permission.CAMERA)
        // Coming back from settings with the permission now granted must bind the camera, even
        // though the result is RESULT_CANCELED.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(View.VISIBLE, view<View>(activity, "btnTorch").visibility)
        assertEquals(2, provider(activity).boundUseCases.size)
    }

    @Test
    fun pauseStopsProcessingAndResumeBindsAgain() {
        // A barcode without a VIN keeps frames coming without ending the activity.
        System.setProperty("camera.image", TestImages.barcode(BarcodeFormat.CODE_39, "NO-VIN-HERE"))
        val controller = open()
        controller.pause()
        System.setProperty("camera.image", TestImages.barcode(BarcodeFormat.CODE_39, vin))
        // While paused, the new image must not finish the activity within 1.5 seconds, though it
        // holds a VIN.
        assertFalse(CordovaHost.awaitFinish(controller.get(), 1500))
        controller.resume()
        // Resume binds again and the fresh frames carry the VIN, so the activity finishes with
        // RESULT_OK.
        assertTrue(CordovaHost.awaitFinish(controller.get(), 15000))
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun rotationBindsTheCameraAgain() {
        val controller = open()
        val before = provider(controller.get()).boundUseCases
        controller.configurationChange(
            Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE },
        )
        val after = provider(controller.get()).boundUseCases
        assertEquals(2, after.size)
        // Still two use cases, with a new ImageAnalysis, so the old ones were replaced rather than
        // kept beside the new.
        assertNotSame(before[1], after[1])
    }
}
