/*
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here serves.
 * With no camera device it shows no picture: it is the view that the preview would draw in.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
