/*
 * Drives the prescription reply form and the ad hoc training form through their dialogs against
 * the local server. After each submit it idles the main looper until ConnectionController's shared
 * schedule list changes or a given alert message shows. Helpers open the reply form with the
 * extras the app sends, type numbers into popup dialogs and pick intensity levels, and they
 * address rows by their fixed positions in the form. shownMessage ignores the waiting dialog, so
 * each wait matches only the alert that reports the result.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replying to a prescription and logging an ad hoc training, through their forms, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyAndAdhocTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // The two forms keep their sport and intensity picks in static fields, which survive
        // between tests in the same process. Setting them back to -1 stops a pick from an earlier
        // test from carrying over.
        TrainingSubmitNavDrawerActivity.intensityIndex = -1;
        TrainingSubmitNavDrawerActivity.selectIndex = -1;
        AdhocSubmitNavDrawerActivity.intensityIndex = -1;
        AdhocSubmitNavDrawerActivity.selectIndex = -1;
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void replyTurnsPrescriptionGreenAfterScheduleRefresh() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // Event 105 comes down from the server as "R". The test expects it to read "G" only after
        // the reply is uploaded and the schedule is downloaded again.
        assertEquals("R", event(105).color);
        TrainingSubmitNavDrawerActivity submit = openReply(105);
        fillReply(submit);
        submit.findViewById(R.id.btn_submit).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the colour changes when the schedule is refreshed,
                // and the latest dialog must also be closed so the alert read next belongs to the
                // finished submit.
                return "G".equals(event(105).color) && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("回覆已完成", shownMessage());
        // the refreshed schedule carries the replied minutes
        assertEquals(28f, event(105).exMins, 0f);
    }

    @Test
    public void adhocTrainingIsCreatedThenRefusedWhenRepeated() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        final Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, -2);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Records the count before the first submit, which must add exactly one event.
        final int before = ConnectionController.allScheduledEvent.size();

        submitAdhoc(start);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionController.allScheduledEvent.size() == before + 1 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ScheduledEvent created = null;
        // Matches the event by its exact start in milliseconds. This is why start was cut to
        // 10:00:00.000, since the pickers only set the date, hour and minute.
        for (ScheduledEvent e : ConnectionController.allScheduledEvent) {
            if (e.timeFrom.getTime() == start.getTimeInMillis()) created = e;
        }
        assertNotNull(created);
        assertTrue(created.adhoc);
        assertEquals("B", created.color);
        assertEquals(30, created.duration);
        assertEquals("A01", created.excercise);

        // The same training again overlaps the one just logged: the server answers status 3.
        submitAdhoc(start);
        waitFor(messageShown(RuntimeEnvironment.getApplication().getString(R.string.upload_ad_hoc_fail)));
        assertTrue(shownMessage().contains("重疊"));
    }

    @Test
    public void serverDownFailsReplyAndAdhoc() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // Stops the server after login, so the schedule is already loaded and event 105 can be
        // found, while every upload afterwards fails.
        server.stop(0);
        TrainingSubmitNavDrawerActivity submit = openReply(105);
        fillReply(submit);
        submit.findViewById(R.id.btn_submit).performClick();
        waitFor(messageShown("上傳失敗,請檢查網絡"));
        // Closes the reply form. ShadowDialog.reset below then clears the dialogs it left, so
        // shownMessage cannot return the first failure alert and the second wait really waits for
        // the ad hoc form's own alert.
        submit.finish();

        Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, -2);
        ShadowDialog.reset();
        submitAdhoc(start);
        waitFor(messageShown("上傳失敗,請檢查網絡"));
    }

    /** The reply form, opened with the extras TrainingInfoNavDrawerActivity sends for an "R" event. */
    private static TrainingSubmitNavDrawerActivity openReply(int id) {
        ScheduledEvent event = event(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingSubmitNavDrawerActivity.class)
                .putExtra("id", id)
                .putExtra("date", new SimpleDateFormat("dd-MM-yyyy").format(event.onDate))
                .putExtra("time", new SimpleDateFormat("HH:mm").format(event.timeFrom))
                .putExtra("sport", event.sportType)
                .putExtra("duration", event.duration + RuntimeEnvironment.getApplication().getString(R.string.minutes))
                .putExtra("needBackTwo", true);
        // setup runs create, start and resume, so the form's list rows exist when the helpers look
        // them up.
        return Robolectric.buildActivity(TrainingSubmitNavDrawerActivity.class, intent).setup().get();
    }

    /** Actual minutes 28, heart rate 120, intensity "適中". */
    private static void fillReply(TrainingSubmitNavDrawerActivity submit) {
        ListView rows = (ListView) submit.findViewById(R.id.train_input_list);
        // The positions are fixed rows of train_input_list: rows 4 and 5 take numbers and row 7
        // opens the intensity picker, where item index 4 is chosen. Reordering the form's rows
        // breaks these.
        typeNumber(rows.getChildAt(4), "28");
        typeNumber(rows.getChildAt(5), "120");
        pick(rows.getChildAt(7), 4);
    }

    /** Opens the ad hoc form and fills it: start, 快走 (A01), 30 minutes, 110 bpm, "適中"; then submits. */
    private static AdhocSubmitNavDrawerActivity submitAdhoc(Calendar start) {
        AdhocSubmitNavDrawerActivity adhoc = Robolectric.buildActivity(AdhocSubmitNavDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdhocSubmitNavDrawerActivity.class)).setup().get();
        ListView rows = (ListView) adhoc.findViewById(R.id.train_input_list);
        // Rows 0 and 1 open the date and time pickers. After the positive button is clicked, the
        // looper is idled so the picker's callback runs before the next row is tapped.
        rows.getChildAt(0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        rows.getChildAt(1).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        rows.getChildAt(2).performClick();
        // Each choice opens a new AlertDialog one level deeper, so the newest dialog is fetched on
        // every pass, and item 0 is clicked three times.
        for (int level = 0; level < 3; level++) {
            // 有氧運動, then 步行, then 快走
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        typeNumber(rows.getChildAt(3), "30");
        typeNumber(rows.getChildAt(4), "110");
        pick(rows.getChildAt(6), 4);
        adhoc.findViewById(R.id.btn_submit).performClick();
        return adhoc;
    }

    /** Taps the row's number field, types into its popup and confirms. */
    private static void typeNumber(View row, String number) {
        row.findViewById(R.id.input).performClick();
        // This works only if the popup opened by the click is the newest dialog.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editText)).setText(number);
        popup.findViewById(R.id.btn_confirm).performClick();
    }

    /** Taps the intensity row, picks a level and confirms. */
    private static void pick(View row, int level) {
        row.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(level);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Dialog buttons answer through the main looper. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the shared schedule by id and returns null when no event has it.
     */
    private static ScheduledEvent event(int id) {
        for (ScheduledEvent e : ConnectionController.allScheduledEvent) {
            if (e.id == id) return e;
        }
        return null;
    }

    /** The message of the newest alert still showing, progress dialogs aside. */
    private static String shownMessage() {
        String message = null;
        // Walks the shown dialogs in order and keeps the message of the last AlertDialog that is
        // still showing, skipping dialogs without a message and the waiting text. For example, a
        // waiting dialog followed by a "回覆已完成" alert returns "回覆已完成", and no alerts gives null.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence m = d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage() : null;
            message = m == null || "請稍後...".equals(m.toString()) ? message : m.toString();
        }
        return message;
    }

    private static Callable<Boolean> messageShown(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(shownMessage());
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 30 seconds because uploads and schedule refreshes go through the local server. If
        // the condition never holds, the test fails.
        assertTrue(AppTestSupport.idleUntil(condition, 30000));
    }
}
