package com.zalvovan.uiview.tos.coppa

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.view.View
import android.view.WindowManager
import com.zalvovan.uiview.tos.TosUtil
import java.util.Calendar

/**
 * DatePickerDialog listener activate the year selector
 *
 * @param ageDialog
 * @param nowCalendar
 */
internal class AgeDatePickerOnShowListener(
    private val dialog: DatePickerDialog,
    private val ageDialog: AgeDialog,
    private val nowCalendar: Calendar?
) : DialogInterface.OnShowListener {

    /**
     * Dialog show listener
     */
    override fun onShow(di: DialogInterface) {
        // Set the immersive mode
        TosUtil.setImmersiveMode(dialog.window, ageDialog.activityImmersiveMode)
        // Clearing this flag lets the dialog window take focus and key input. It runs here, after
        // the immersive settings are applied.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // The year header is looked up by its framework id name. getIdentifier returns 0 when the
        // name is absent, and the null check below then skips the click.
        val resId = Resources.getSystem()
            .getIdentifier("date_picker_header_year", "id", "android")

        // Click to activate the year selection
        dialog.datePicker.findViewById<View>(resId)?.performClick()

    }

}
