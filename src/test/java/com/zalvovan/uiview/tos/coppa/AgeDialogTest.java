/*
 * Tests AgeDialog under Robolectric through a show helper. The helper fixes today's date, opens
 * the dialog, idles the main looper and returns the DatePickerDialog that appeared. The tests
 * check that the year list is visible and the window focusable, that an immersive activity makes
 * the dialog immersive, and that chosen birth dates reach the callback as ages, collected in ages.
 */
package com.zalvovan.uiview.tos.coppa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgeDialogTest {

    /**
     * The tests mask visibility with all three flags at once: 0 means none are set, and the full
     * value means all are.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private Activity activity;
    /**
     * Filled in callback order; JUnit creates a new instance for each test, so the list starts
     * empty every time.
     */
    private final List<Integer> ages = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DatePickerDialog show(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        // Only the date is replaced; the time of day stays as getInstance returned it.
        now.set(year, month, day);
        new AgeDialog(activity, now, age -> {
            ages.add(age);
            return Unit.INSTANCE;
        }).show();
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static int id(String name) {
        // Looks up a framework view id by name in the android package.
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }

    @Test
    public void showingOpensTheYearListFocusable() {
        DatePickerDialog dialog = show(2026, Calendar.DECEMBER, 16);

        // The year list is already visible right after show.
        assertEquals(View.VISIBLE, dialog.getDatePicker().findViewById(id("date_picker_year_picker")).getVisibility());
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // A non-immersive activity leaves the dialog with none of the immersive flags.
        assertEquals(0, dialog.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE_FLAGS);
    }

    @Test
    public void immersiveActivityMakesTheDialogImmersive() {
        // Set before show, since the dialog's flags are checked once it is shown.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        DatePickerDialog dialog = show(2026, Calendar.DECEMBER, 16);

        assertEquals(IMMERSIVE_FLAGS, dialog.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE_FLAGS);
    }

    @Test
    public void chosenBirthDateGivesTheAge() {
        // Today is 15 June 2026. Born 15 June 2000 has a birthday today, so 26. Born 16 June or 1
        // July has not had a 2026 birthday yet, so 25.
        int[][] birthDates = {{2000, Calendar.JUNE, 15}, {2000, Calendar.JUNE, 16}, {2000, Calendar.JULY, 1}};
        for (int[] birthDate : birthDates) {
            // Each round opens a new dialog and idles after the click, so the callback adds its
            // age before the next dialog opens.
            DatePickerDialog dialog = show(2026, Calendar.JUNE, 15);
            dialog.updateDate(birthDate[0], birthDate[1], birthDate[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(26, 25, 25), ages);
    }
}
