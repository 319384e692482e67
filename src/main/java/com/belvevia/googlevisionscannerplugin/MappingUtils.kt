/*
 * Resolves resource IDs by name at runtime through Resources.getIdentifier in the application's
 * own package, for layouts, views and drawables. Each lookup returns 0 when the name isn't found
 * or the application or its package name is null, so 0 means no such resource.
 */
package com.belvevia.googlevisionscannerplugin

import androidx.appcompat.app.AppCompatActivity

object MappingUtils {
    private fun getIdentifier(activity: AppCompatActivity, name: String, defType: String): Int {
        return activity.application?.packageName?.let {
            activity.application?.resources?.getIdentifier(
                name,
                defType,
                it
            )
        } ?: 0
    }

    fun getLayoutId(activity: AppCompatActivity, name: String): Int {
        return getIdentifier(activity, name, "layout")
    }

    fun getViewId(activity: AppCompatActivity, name: String): Int {
        return getIdentifier(activity, name, "id")
    }

    fun getDrawableId(activity: AppCompatActivity, name: String): Int {
        return getIdentifier(activity, name, "drawable")
    }
}
