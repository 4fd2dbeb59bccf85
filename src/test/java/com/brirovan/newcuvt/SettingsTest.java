/*
 * Checks that the settings screen's switches, its reminder-offset picker and two single-choice
 * dialogs store their values, so that a new instance of the screen reads them back. It also checks
 * that the picker reopens at the saved offset and that Cancel leaves a choice unchanged. The
 * helpers click the row around a label, choose in the latest dialog and then idle the main looper,
 * so that posted work is done before the next assertion.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen saves each choice through SettingValues and shows it again when reopened. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Reset gives every test the default texts asserted first.
        AppTestSupport.resetApp();
    }

    private static String text(SettingNavDrawerActivity s, int id) {
        // Reads the text shown by a row, by id.
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Clicks the row holding the label id (the row's android:onClick handler). */
    private static void clickRow(SettingNavDrawerActivity s, int labelId) {
        ((View) s.findViewById(labelId).getParent()).performClick();
        // Idling runs the click's posted work, so the dialog it shows is the latest one for the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item in the latest single-choice dialog and presses OK. */
    private static void choose(int item) {
        // Only the latest dialog is used, so each call must follow the row click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choicesAreSavedAndShownAgain() {
        ActivityController<SettingNavDrawerActivity> controller = Robolectric.buildActivity(SettingNavDrawerActivity.class).setup();
        SettingNavDrawerActivity settings = controller.get();
        // These are the defaults after reset: an offset of zero minutes, 15 minutes, and no
        // reminder.
        assertEquals("0分鐘前", text(settings, R.id.row2));
        assertEquals("15分鐘", text(settings, R.id.row3));
        assertEquals("沒有提醒", text(settings, R.id.row4));

        // Each switch is clicked once, from off to on, as the reopened screen later asserts.
        settings.findViewById(R.id.row1).performClick();
        settings.findViewById(R.id.row5).performClick();
        settings.findViewById(R.id.row6).performClick();

        // reminder offset: hours 0-12, minutes in 15-minute steps
        clickRow(settings, R.id.row2);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Resources system = Resources.getSystem();
        // TimePicker's parts have framework ids, so they are looked up in the system resources by
        // name, not through the app's R.
        TimePicker timePicker = (TimePicker) picker.findViewById(system.getIdentifier("timePicker", "id", "android"));
        NumberPicker hours = (NumberPicker) timePicker.findViewById(system.getIdentifier("hour", "id", "android"));
        NumberPicker minutes = (NumberPicker) timePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        assertEquals(0, hours.getMinValue());
        assertEquals(12, hours.getMaxValue());
        // The last displayed minute value is 45, so the minute column steps 0, 15, 30 and 45.
        assertEquals("45", minutes.getDisplayedValues()[minutes.getMaxValue()]);
        timePicker.setHour(2);
        // The minute picker's value is an index into the displayed values, so 3 selects 45. With
        // hour 2 the row reads 2小時45分鐘前.
        timePicker.setMinute(3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2小時45分鐘前", text(settings, R.id.row2));

        clickRow(settings, R.id.row3);
        // Item 2 of the row3 dialog is shown as 1小時, and item 4 of the row4 dialog as 每星期一次.
        choose(2);
        clickRow(settings, R.id.row4);
        choose(4);

        // reopened, the screen reads everything back through SettingValues
        controller.pause().stop().destroy();
        SettingNavDrawerActivity again = Robolectric.buildActivity(SettingNavDrawerActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.row1)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.row5)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.row6)).isChecked());
        assertEquals("2小時45分鐘前", text(again, R.id.row2));
        assertEquals("1小時", text(again, R.id.row3));
        assertEquals("每星期一次", text(again, R.id.row4));

        // the picker opens at the saved offset, and Cancel in a choice dialog keeps the saved value
        clickRow(again, R.id.row2);
        TimePickerDialog reopened = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute comes back as the stored index 3, not as 45.
        assertEquals(3, (int) ((TimePicker) reopened.findViewById(system.getIdentifier("timePicker", "id", "android"))).getMinute());
        // Dismissing closes the picker without pressing OK.
        reopened.dismiss();
        clickRow(again, R.id.row3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After an item is tapped and Cancel is pressed, setting3 is still 2, the item chosen
        // earlier, and the row text is unchanged.
        assertEquals(2, new SettingValues(again).getSetting3());
        assertEquals("1小時", text(again, R.id.row3));
    }
}
