/*
 * Runs a camera code scanner: it gets camera permission, binds a CameraX preview and an
 * image-analysis stream to this activity's lifecycle, passes frames to DetectCodeProcessor, and
 * returns the first decoded string to the caller. Control starts in onCreate, where the
 * ViewModel's LiveData delivers the ProcessCameraProvider and triggers a permission request. A
 * grant leads to bindAllCameraUseCases, which binds the preview and then the analysis use case. A
 * denial leads to a rationale dialog that either asks again or opens the app's system settings.
 * The processor's callback ends the activity through exportResult with RESULT_OK, while the close
 * button and back press end it with RESULT_CANCELED.
 */
package com.belvevia.googlevisionscannerplugin

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.MlKitException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ScannerActivity : AppCompatActivity() {
	private var cameraProvider: ProcessCameraProvider? = null
	private var previewUseCase: Preview? = null
	private var analysisUseCase: ImageAnalysis? = null
	/**
	 * Both bind methods use this same selector, so the preview and the analysis run on the same
	 * back camera.
	 */
	private var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
	private var detectCodeProcessor: DetectCodeProcessor? = null
	private var dialogRationale: AlertDialog? = null
	/**
	 * Makes the first onResume after onCreate skip the permission check, because the provider
	 * observer already launches a request; later resumes, such as returning from another screen,
	 * check again.
	 */
	private var isInit = true
	/**
	 * Holds the torch state the button shows. It survives rebinds and is applied to each new
	 * camera in bindPreviewUseCase.
	 */
	private var isFlashOn = false
	/**
	 * A single thread means frames are analyzed one at a time, in arrival order. It is shut down
	 * in onDestroy.
	 */
	private val analysisExecutor = Executors.newSingleThreadExecutor()

	// Permission
	private val requestCameraPermissionLauncher =
		this.registerForActivityResult(
				ActivityResultContracts.RequestPermission()
		) { isGranted: Boolean ->
			if (isGranted) {
				btnTorch.visibility = View.VISIBLE
				bindAllCameraUseCases()
			} else {
				btnTorch.visibility = View.GONE
				// The permission is still not granted here, so this always ends in the rationale
				// dialog.
				checkCameraPermission()
			}
		}

	private val requestSettingLauncher =
		this.registerForActivityResult(
				ActivityResultContracts.StartActivityForResult()
		) {
			// The settings screen's result code is ignored; the real permission state is checked
			// again instead.
			checkCameraPermission()
		}

	// Views
	private lateinit var previewView: PreviewView

	private lateinit var btnTorch: AppCompatImageButton

	// Get Camera Object
	var mCamera: Camera? = null

	// Override function
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(MappingUtils.getLayoutId(this, "activity_scanner"))
		previewView = findViewById(MappingUtils.getViewId(this, "preview_view"))
		btnTorch = findViewById(MappingUtils.getViewId(this, "btnTorch"))

		findViewById<View>(
				MappingUtils.getViewId(this, "btnClose")
		).setOnClickListener {
			// The close button goes through onBackPressed so that the caller receives
			// RESULT_CANCELED.
			onBackPressed()
		}

		btnTorch.setOnClickListener {
			toggleFlashlight()
		}

		// Initialize ViewModel
		val viewModel =
			ViewModelProvider(
					this,
					ViewModelProvider.AndroidViewModelFactory.getInstance(
							this.application
					),
			)[ScannerViewModel::class.java]
		// The provider is stored before the request is launched, so the grant callback can bind at
		// once. Each new emission launches another request.
		viewModel.processCameraProvider.observe(this) { provider: ProcessCameraProvider? ->
			cameraProvider = provider
			requestCameraPermissionLauncher.launch(CAMERA_PERMISSION)
		}
	}

	private fun toggleFlashlight() {
		// The flag and icon change even when mCamera is still null. The stored state is then
		// applied when the preview is next bound.
		isFlashOn = !isFlashOn

		if (isFlashOn) {
			btnTorch.setImageResource(
					MappingUtils.getDrawableId(this, "flashlight_on")
			)
		} else {
			btnTorch.setImageResource(
					MappingUtils.getDrawableId(this, "flashlight")
			)
		}

		mCamera?.let { camera ->
			if (camera.cameraInfo.hasFlashUnit()) {
				camera.cameraControl.enableTorch(isFlashOn)
			}
		}
	}

	override fun onResume() {
		super.onResume()
		if (isInit) {
			isInit = false
		} else {
			checkCameraPermission()
		}
	}

	override fun onPause() {
		super.onPause()
		// The processor is stopped on every pause. A new one is created the next time
		// bindAnalysisUseCase runs.
		stopProcessor()
	}

	override fun onDestroy() {
		super.onDestroy()
		stopProcessor()
		// The processor is stopped before the executor is shut down, so no new frames are handed
		// over once it is gone.
		analysisExecutor.shutdown()
	}

	private fun checkCameraPermission() {
		// Any open dialog is closed first, so repeated checks from onResume or the launchers never
		// stack dialogs.
		dialogRationale?.dismiss()
		if (isGrantedCameraPermission) {
			btnTorch.visibility = View.VISIBLE
			bindAllCameraUseCases()
		} else {
			// If the user has denied once, shouldShowRequestPermissionRationale is true, so
			// isGotoSetting is false and the dialog offers "Continue" to ask again. If it returns
			// false, for example after a permanent denial, only the settings screen can grant
			// access.
			showDialogRationale(!shouldShowRequestPermissionRationale(CAMERA_PERMISSION))
		}
	}

	private fun showDialogRationale(isGotoSetting: Boolean) {
		val message =
			if (isGotoSetting) {
				"Access to the camera is needed for code detection. \n" +
					"Please go to the application setting to grant access to your device's camera!"
			} else {
				"Access to the camera is needed for code detection. \n" +
					"Please grant access to your device's camera!"
			}
		val buttonName = if (isGotoSetting) "Setting" else "Continue"
		// The dialog cannot be cancelled, so the user must pick either the positive action or
		// Exit, which finishes the activity.
		dialogRationale =
			AlertDialog.Builder(this)
				.setTitle("Camera Permission")
				.setMessage(message)
				.setPositiveButton(
						buttonName,
						{ _, _ ->
							if (isGotoSetting) {
								val intent =
									Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								val uri =
									Uri.fromParts("package", this.packageName, null)
								intent.setData(uri)
								requestSettingLauncher.launch(intent)
							} else {
								requestCameraPermissionLauncher.launch(CAMERA_PERMISSION)
							}
							dialogRationale?.dismiss()
						},
				)
				.setNegativeButton(
						"Exit",
						{ _, _ ->
							this.finish()
						},
				)
				.setCancelable(false)
				.show()
	}

	private fun stopProcessor() {
		detectCodeProcessor?.stop()
	}

	// CameraX
	private fun bindAllCameraUseCases() {
		// Does nothing until the ViewModel has supplied a provider.
		if (cameraProvider != null) {
			// Unbinds all use cases before re-binding them.
			cameraProvider!!.unbindAll()
			// Preview is bound first because it sets mCamera, which the torch and focus code use.
			bindPreviewUseCase()
			bindAnalysisUseCase()
		}
	}

	private fun bindPreviewUseCase() {
		if (cameraProvider == null) {
			return
		}
		if (previewUseCase != null) {
			// The old preview is removed before a new one is built, so only one preview stays
			// bound.
			cameraProvider!!.unbind(previewUseCase)
		}

		val builder =
			Preview.Builder()
				.setTargetAspectRatio(
						getScreenAspectRatio(this)
				).setTargetRotation(rotationOfCameraView)
		previewUseCase = builder.build()
		previewUseCase!!.setSurfaceProvider(previewView.surfaceProvider)
		// Only the camera returned by this call is kept; the analysis bind's return value is
		// discarded.
		mCamera =
			cameraProvider!!.bindToLifecycle(this, cameraSelector, previewUseCase)
		// Unbinding turned the torch off, so it is turned on again when the button shows it on.
		if (isFlashOn && mCamera?.cameraInfo?.hasFlashUnit() == true) {
			mCamera?.cameraControl?.enableTorch(true)
		}
		previewView.let { previewView ->
			if (previewView.measuredWidth > 0 && previewView.measuredHeight > 0) {
				// With a 1×1 factory the coordinates are normalized, so (0.5, 0.5) is the frame
				// centre. The one-time autofocus there cancels itself after 2 seconds.
				val factory =
					SurfaceOrientedMeteringPointFactory(1.0f, 1.0f)
				val point = factory.createPoint(.5f, .5f)
				try {
					val action: FocusMeteringAction =
						FocusMeteringAction.Builder(
								point,
								FocusMeteringAction.FLAG_AF
						).apply {
							setAutoCancelDuration(2, TimeUnit.SECONDS)
						}.build()
					mCamera?.cameraControl?.startFocusAndMetering(action)
				} catch (e: CameraInfoUnavailableException) {
					e.printStackTrace()
				}
			} else {
				// If the view is not measured yet, the centre focus waits for the first layout
				// pass that gives it a non-zero size.
				previewView.viewTreeObserver.addOnGlobalLayoutListener(
						object : ViewTreeObserver.OnGlobalLayoutListener {
							override fun onGlobalLayout() {
								if (previewView.measuredWidth > 0 && previewView.measuredHeight > 0) {
									// The listener removes itself so that the focus runs only once
									// per bind.
									previewView.viewTreeObserver.removeOnGlobalLayoutListener(
											this
									)

									// Making a center point on screen
									val factory =
										SurfaceOrientedMeteringPointFactory(
												1.0f, 1.0f
										)
									val point = factory.createPoint(.5f, .5f)
									try {
										val action =
											FocusMeteringAction.Builder(
													point,
													FocusMeteringAction.FLAG_AF
											).apply {
												setAutoCancelDuration(
														2,
														TimeUnit.SECONDS
												)
											}.build()
										mCamera?.cameraControl?.startFocusAndMetering(action)
									} catch (e: CameraInfoUnavailableException) {
										e.printStackTrace()
									}
								}
							}
						},
				)
			}
			// Tap-to-focus is attached the same way: now if the view has a size, otherwise after
			// layout.
			if (previewView.measuredWidth > 0 && previewView.measuredHeight > 0) {
				previewView.setOnTouchListener(object : View.OnTouchListener {
					@SuppressLint("ClickableViewAccessibility")
					override fun onTouch(v: View, event: MotionEvent): Boolean {
						when (event.action) {
							// Consuming ACTION_DOWN is what lets the matching ACTION_UP reach this
							// listener.
							MotionEvent.ACTION_DOWN -> return true
							MotionEvent.ACTION_UP -> {
								// Build a MeteringPointFactory from the PreviewView's size.
								val factory =
									SurfaceOrientedMeteringPointFactory(
											previewView.width.toFloat(),
											previewView.height.toFloat()
									)

								// Create a MeteringPoint from the tap coordinates.
								val point =
									factory.createPoint(event.x, event.y)

								// Create a FocusMeteringAction from the MeteringPoint.
								try {
									// The factory uses the view's pixel size, so on a 1080×1920
									// view a tap at (540, 960) maps to the centre. Auto-cancel is
									// turned off, so focus holds until the next tap or rebind.
									mCamera?.cameraControl?.startFocusAndMetering(
											FocusMeteringAction.Builder(
													point,
													FocusMeteringAction.FLAG_AF
											)
												.apply {
													disableAutoCancel()
												}.build(),
									)
								} catch (e: CameraInfoUnavailableException) {
									e.printStackTrace()
								}
								return true
							}

							else -> return false
						}
					}
				})
			} else {
				// This is the deferred version of the tap-to-focus setup above.
				previewView.viewTreeObserver
					.addOnGlobalLayoutListener(
							object : ViewTreeObserver.OnGlobalLayoutListener {
								override fun onGlobalLayout() {
									if (previewView.measuredWidth > 0 && previewView.measuredHeight > 0) {
										previewView.viewTreeObserver
											.removeOnGlobalLayoutListener(
													this
											)
										previewView.setOnTouchListener(
												object : View.OnTouchListener {
													@SuppressLint("ClickableViewAccessibility")
													override fun onTouch(
														v: View,
														event: MotionEvent,
													): Boolean {
														when (event.action) {
															MotionEvent.ACTION_DOWN -> return true
															MotionEvent.ACTION_UP -> {
																// Build a MeteringPointFactory from the PreviewView's size.
																val factory =
																	SurfaceOrientedMeteringPointFactory(
																			previewView.width.toFloat(),
																			previewView.height.toFloat()
																	)

																// Create a MeteringPoint from the tap coordinates.
																val point =
																	factory.createPoint(
																			event.x, event.y
																	)

																// Create a FocusMeteringAction from the MeteringPoint.
																try {
																	mCamera?.cameraControl?.startFocusAndMetering(
																			FocusMeteringAction.Builder(
																					point,
																					FocusMeteringAction.FLAG_AF
																			)
																				.apply {
																					disableAutoCancel()
																				}.build(),
																	)
																} catch (e: CameraInfoUnavailableException) {
																	e.printStackTrace()
																}
																return true
															}

															else -> return false
														}
													}
												},
										)
									}
								}
							},
					)
			}
		}
	}

	private fun bindAnalysisUseCase() {
		if (cameraProvider == null) {
			return
		}
		if (analysisUseCase != null) {
			cameraProvider!!.unbind(analysisUseCase)
		}
		// The old processor is stopped before a new one replaces it. If creation throws, analysis
		// is not bound and only the preview runs.
		stopProcessor()
		try {
			processorInitialization()
		} catch (e: Exception) {
			e.printStackTrace()
			return
		}
		val builder =
			ImageAnalysis.Builder()
				.setBackpressureStrategy(
						ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
				)
				.setTargetAspectRatio(getScreenAspectRatio(this))
				.setTargetRotation(rotationOfCameraView)
		analysisUseCase = builder.build()
		// MlKitException is caught and logged here, so one failed frame does not break the
		// analyzer loop.
		analysisUseCase?.setAnalyzer(
				analysisExecutor,
		) { imageProxy: ImageProxy ->
			try {
				processImage(imageProxy)
			} catch (e: MlKitException) {
				e.printStackTrace()
			}
		}
		cameraProvider!!.bindToLifecycle(this, cameraSelector, analysisUseCase)
	}

	// Processing
	private fun processImage(imageProxy: ImageProxy) {
		detectCodeProcessor?.processImageProxy(imageProxy)
	}

	// Export
	private fun exportResult(result: String?) {
		// The processor may report more than once; after the first result calls finish(), later
		// ones are ignored.
		if (!isFinishing) {
			val intent =
				Intent().apply {
					putExtra(SCANNER_RESULT, result)
				}
			setResult(RESULT_OK, intent)
			finish()
		}
	}

	private fun processorInitialization() {
		// The mode comes from the caller's "mode" extra, which may be absent.
		val scannerMode = ScannerMode.fromString(intent.getStringExtra(SCANNER_MODE))

		detectCodeProcessor = DetectCodeProcessor(
			scanMode = scannerMode,
			resultCallBack = { result: String -> exportResult(result) },
		)
	}

	override fun onBackPressed() {
		// The canceled result is set before super finishes the activity, so it is the result
		// delivered.
		setResult(Activity.RESULT_CANCELED)
		super.onBackPressed()
	}

	/**
	 * This is read each time a use case is built, so rebinding picks up the current display
	 * rotation.
	 */
	private val rotationOfCameraView: Int
		get() = previewView.display.rotation

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Rebinding rebuilds both use cases with the new rotation and aspect ratio; without
		// permission nothing is bound.
		if (isGrantedCameraPermission) {
			bindAllCameraUseCases()
		}
	}

// Permission
	private val isGrantedCameraPermission: Boolean
		get() = ContextCompat.checkSelfPermission(
					this, CAMERA_PERMISSION
			) == PackageManager.PERMISSION_GRANTED

	companion object {
		private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
		/**
		 * This is the extra key under which the scanned string is returned to the caller.
		 */
		const val SCANNER_RESULT = "SCANNER_RESULT"
		const val SCANNER_MODE = "mode"
	}
}
