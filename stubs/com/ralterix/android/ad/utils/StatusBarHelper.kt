/* Stand-in for the maker's ad SDK: status and navigation bar settings, each the plain one its name says. */
package com.ralterix.android.ad.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object StatusBarHelper {
    fun applyLightStatusBar(activity: Activity) = setLightMode(activity)

    fun applyImmersive(activity: Activity) = translucent(activity)

    fun translucent(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.TRANSPARENT
    }

    fun setLightMode(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = true
    }

    fun transparentStatusBar(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
    }

    fun hideNavigation(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .hide(WindowInsetsCompat.Type.navigationBars())
    }

    /** The app's usual bar: light, with dark icons. */
    fun apply(activity: Activity) = setLightMode(activity)

    fun setup(activity: Activity) = setLightMode(activity)

    fun setupStatusBar(activity: Activity) = setLightMode(activity)
}
