package com.zalvovan.uiview.tos

import android.view.View
import android.view.Window

/**
 * Helpers of the terms-of-service screens
 */
object TosUtil {

    /**
     * Set the window to sticky immersive full screen
     *
     * @param window the window, nothing is done when null
     * @param immersiveMode leaves the window as it is when false
     */
    @Suppress("DEPRECATION")
    fun setImmersiveMode(window: Window?, immersiveMode: Boolean) {
        if (!immersiveMode) {
            return
        }
        window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }
}
