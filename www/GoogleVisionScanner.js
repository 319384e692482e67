var exec = require('cordova/exec');

/**
 * Opens the camera scanner. mode is "barcode", "ocr" or "both" (the default); success gets the
 * VIN's result as a JSON string.
 */
exports.scan = function (mode, success, error) {
    exec(success, error, 'GoogleVisionScannerPlugin', 'scan', [JSON.stringify({ mode: mode })]);
};
