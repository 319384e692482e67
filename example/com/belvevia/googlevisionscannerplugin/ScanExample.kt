/*
 * The plugin's start. A Cordova app's WebView and JavaScript bridge can't run here, so this does
 * the host's part with Cordova's own classes, under Robolectric: it makes the plugin as Cordova
 * does, calls execute with the argument that www/GoogleVisionScanner.js sends, opens ScannerActivity
 * from the intent that the plugin started, with the camera permission granted, hands its result
 * back through Cordova's onActivityResult and prints the PluginResult that the plugin sends to the
 * callback. The camera stand-in films the image that camera.image names. Not one of the tests:
 *   mvn test -Dtest=ScanExample -Dmode=barcode -Dcamera.image=vin.png [-Daction=other]
 */
package com.belvevia.googlevisionscannerplugin

import android.Manifest
import android.app.Activity
import android.os.Looper
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun scan() {
        val action = System.getProperty("action") ?: "scan"
        // JSONObject leaves out a null mode, as JSON.stringify({mode: undefined}) does.
        val argument = JSONObject().put("mode", System.getProperty("mode")).toString()
        println("execute(\"$action\", [$argument])")
        val host = CordovaHost()
        if (!host.execute(action, JSONArray().put(argument))) {
            println("execute returned false: the plugin does not handle \"$action\"")
            return
        }
        val result = host.runScanner()
        println("PluginResult: ${PluginResult.Status.values()[result!!.status]} ${result.strMessage ?: ""}")
    }
}

/** A Cordova app's part: its activity, the plugin as Cordova makes it, and the callback. */
class CordovaHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val cordova = CordovaInterfaceImpl(activity)
    private val plugin = GoogleVisionScannerPlugin()

    /** What the plugin sent to the callback, which Cordova's bridge would send to the JavaScript. */
    var sent: PluginResult? = null
    private val callbackContext = object : CallbackContext("GoogleVisionScannerPlugin1", null) {
        override fun sendPluginResult(pluginResult: PluginResult) {
            sent = pluginResult
        }
    }

    init {
        plugin.privateInitialize("GoogleVisionScannerPlugin", cordova, null, null)
    }

    fun execute(action: String, args: JSONArray) = plugin.execute(action, args, callbackContext)

    /** Opens the activity that execute started, from its intent. */
    fun startScanner(): ActivityController<ScannerActivity> {
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
    }

    /**
     * Opens ScannerActivity with the camera permission granted, hands its result back through
     * Cordova's onActivityResult and gives what the plugin sends. When the scanner gives no result
     * within timeoutMillis, Back is pressed, as a user would.
     */
    fun runScanner(timeoutMillis: Long = 10000): PluginResult? {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = startScanner().get()
        if (!awaitFinish(scanner, timeoutMillis)) {
            scanner.onBackPressed()
        }
        val started = shadowOf(activity).nextStartedActivityForResult
        cordova.onActivityResult(started.requestCode, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return sent
    }

    companion object {
        /** Runs the main looper until the activity finishes; false when it has not within timeoutMillis. */
        fun awaitFinish(activity: Activity, timeoutMillis: Long): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return activity.isFinishing
        }
    }
}
