package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.view.View
import android.view.WindowManager
import java.util.Calendar

/**
 * COPPA age check: asks for the birth date with a DatePickerDialog and hands on the age
 *
 * @param activity the activity the dialog shows on
 * @param nowCalendar the date the age is counted on, now when null
 * @param onAgeSet receives the age in whole years
 */
class AgeDialog(
    private val activity: Activity,
    private val nowCalendar: Calendar?,
    private val onAgeSet: (Int) -> Unit
) {

    /**
     * Whether the activity's decor view is in immersive mode
     */
    @Suppress("DEPRECATION")
    val activityImmersiveMode: Boolean
        get() = activity.window.decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0

    /**
     * Show the date picker on the date the age is counted on
     */
    fun show() {
        val now = nowCalendar ?: Calendar.getInstance()
        val dialog = DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            var age = now.get(Calendar.YEAR) - year
            val nowMonth = now.get(Calendar.MONTH)
            if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
                age--
            }
            onAgeSet(age)
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.maxDate = now.timeInMillis
        // Not focusable while showing, so that showing does not break immersive mode. The
        // listener clears the flag once the immersive flags are set.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.setOnShowListener(AgeDatePickerOnShowListener(dialog, this, nowCalendar))
        dialog.show()
    }
}
