/*
 * Cordova entry point that starts ScannerActivity for the scan action and returns its result to
 * JavaScript. execute reads an optional mode, stores the callback context and launches the
 * activity with the mode as an extra. onActivityResult reads SCANNER_RESULT and answers through
 * that stored context, so a second scan begun before the first returns replaces it.
 */
package com.belvevia.googlevisionscannerplugin

import android.app.Activity
import android.content.Intent
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class GoogleVisionScannerPlugin : CordovaPlugin() {
    private var callbackContext: CallbackContext? = null
    private val actionScan = "scan"
    override fun execute(
        action: String,
        args: JSONArray?,
        callbackContext: CallbackContext
    ): Boolean {
        // Stored before the action check, so even an unhandled action replaces the context that
        // onActivityResult answers.
        this.callbackContext = callbackContext
        if (action == actionScan) {
            var scanMode = ScannerMode.BOTH
            if (args != null && args.length() > 0) {
                try {
                    // The first argument is a JSON string holding a mode key. A malformed string,
                    // a missing key or an empty mode leaves BOTH in place, because any exception
                    // is caught and printed.
                    val obj = JSONObject(args.getString(0))
                    if (obj.has("mode")) {
                        val mode = obj.getString("mode")
                        if(!mode.isNullOrEmpty()) {
                            scanMode = ScannerMode.fromString(mode)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            runScanner(scanMode)
            return true
        }
        // false tells Cordova this plugin doesn't handle the action.
        return false
    }

    /**
     * A cancelled scan, a missing intent or an empty result all send NO_RESULT; only a non-empty
     * SCANNER_RESULT is sent with OK. requestCode isn't checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var scanData: String? = null
        if (resultCode == Activity.RESULT_OK && intent != null) {
            scanData = intent.getStringExtra(ScannerActivity.SCANNER_RESULT)
        }
        if (callbackContext != null) {
            if (scanData.isNullOrEmpty()) {
                callbackContext!!.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT))
            } else {
                callbackContext!!.sendPluginResult(
                    PluginResult(
                        PluginResult.Status.OK,
                        scanData
                    )
                )
            }
        }
    }

    private fun runScanner(scanMode: ScannerMode) {
        val intent = Intent(cordova.activity.applicationContext, ScannerActivity::class.java)
        // ScannerActivity receives the mode as scanMode.value under the SCANNER_MODE extra.
        intent.putExtra(ScannerActivity.SCANNER_MODE, scanMode.value)
        cordova.startActivityForResult(this, intent, REQUEST_CODE_SCAN)
    }

    companion object {
        const val REQUEST_CODE_SCAN = 1000
    }
}
