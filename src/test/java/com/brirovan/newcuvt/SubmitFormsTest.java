/*
 * Exercises the pending-reply list, the prescription reply form and the ad hoc form, with a local
 * server started per test and the forms' static choice indexes reset beforehand. Helpers find a
 * form row by its adapter position, type into its number popup, tap in the latest dialog, and
 * submit, returning the message of the dialog that follows. The tests cover the refusals for
 * missing fields, for an end in the future and for overlap with recorded heart rate. They also
 * check that the pending list hides events overlapping done ones, and that on a short screen, rows
 * scrolled into view show and submit their own values.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pending-reply list, the reply form and the ad hoc form with their pickers and checks (their
 * uploads are ReplyAndAdhocTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormsTest {
    /**
     * The reply form's refusal when actual exercise time, heart rate or subjective intensity is
     * empty. The ad hoc form's refusal adds the sport.
     */
    private static final String MISSING = "必須填寫\"實際運動時間\",\"運動時心跳\"與\"主觀運動強度\"!";
    private static final String MISSING_ADHOC = "必須填寫\"運動\",\"運動時間\",\"運動時心跳\"與\"主觀運動強度\"!";
    /**
     * The refusals for a training that would end after now and for one that overlaps recorded
     * heart rate.
     */
    private static final String FUTURE = "不能提交未來處方!";
    private static final String OVERLAP = "不能與心跳資料重疊!";
    /** Two classes, one a prefix of the other, and an entry without a class in each kind. */
    private static final String SPORTS = "{\"data\":{\"aero\":["
            + "{\"ex_no\":\"A01\",\"ex_class\":\"跑步\",\"ex_item\":\"慢跑\",\"met\":7},"
            + "{\"ex_no\":\"A02\",\"ex_class\":\"跑步機\",\"ex_item\":\"快跑\",\"met\":9},"
            + "{\"ex_no\":\"A03\",\"ex_item\":\"游泳\",\"met\":6}],"
            + "\"musc\":[{\"ex_no\":\"M01\",\"ex_item\":\"掌上壓\",\"met\":4}]}}";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // the forms keep their choices in statics, which Robolectric keeps between tests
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

    /** Logs in and opens the pending-reply list. */
    private static SubmitReplyNavDrawerActivity openPendingList() throws Exception {
        // Logging in loads demo's schedule, which the list shows and event() searches.
        AppTestSupport.loginToHome("demo", "demo123");
        return Robolectric.buildActivity(SubmitReplyNavDrawerActivity.class).setup().get();
    }

    /**
     * Divider rows are skipped, so only event ids are returned, in list order.
     */
    private static List<Integer> listedIds(SubmitReplyNavDrawerActivity list) {
        ListView view = (ListView) list.findViewById(R.id.vt_tip_list);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            SubmitReplyNavDrawerActivity.SubmitReplyItem item = (SubmitReplyNavDrawerActivity.SubmitReplyItem) view.getAdapter().getItem(i);
            if (!item.isDivider) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    private static ScheduledEvent event(int id) {
        // A linear search of the loaded schedule, returning null when no event has that id.
        for (ScheduledEvent e : ConnectionController.allScheduledEvent) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private static View row(Activity form, int position) {
        ListView list = (ListView) form.findViewById(R.id.train_input_list);
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted. A row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String left(Activity form, int position) {
        return ((TextView) row(form, position).findViewById(R.id.left)).getText().toString();
    }

    /** Scrolls the form's list to its end. */
    private static void scrollDown(Activity form) {
        ((ListView) form.findViewById(R.id.train_input_list)).scrollListBy(1000);
    }

    private static String right(Activity form, int position) {
        return ((TextView) row(form, position).findViewById(R.id.right)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types value into the number popup of the row and confirms. */
    private static void number(Activity form, int position, String value) {
        // The popup is the latest dialog after the click. The final assert proves the confirmed
        // value reached the row.
        TextView input = (TextView) row(form, position).findViewById(R.id.input);
        input.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editText)).setText(value);
        popup.findViewById(R.id.btn_confirm).performClick();
        assertEquals(value, input.getText().toString());
    }

    /** Taps item in the latest single-choice dialog (and OK when it has one). */
    private static void pick(int item, boolean ok) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        // Dialogs that act on a tap, such as the sport chain, are passed false and get no OK.
        if (ok) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private static String submit(Activity form) {
        form.findViewById(R.id.btn_submit).performClick();
        idle();
        // Idling first lets the submit's dialog appear, so its message is the form's verdict.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** A recorded minute of heart rate for the demo user, as RecordIOService stores it. */
    private static void recordHeartRate(Activity activity, long time) {
        // The service is created before the record is inserted through DataDAO, and the record is
        // stamped with time.
        Robolectric.buildService(RecordIOService.class).create();
        new DataDAO(activity).insert(new Item(0, 95, time, 1));
    }

    @Test
    public void pendingReplyOpensFormThatRefusesMissingFutureAndOverlap() throws Exception {
        SubmitReplyNavDrawerActivity list = openPendingList();
        // ended, unreplied prescriptions, newest first
        assertEquals(Arrays.asList(105, 103), listedIds(list));

        ListView listView = (ListView) list.findViewById(R.id.vt_tip_list);
        // The click's intent is taken from the shadow and used below to build the form directly.
        listView.getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(105, intent.getIntExtra("id", 0));
        TrainingSubmitNavDrawerActivity form = Robolectric.buildActivity(TrainingSubmitNavDrawerActivity.class, intent).setup().get();
        idle();
        // The form is prefilled from event 105: it starts at 18:30 and runs for 30 minutes.
        assertEquals("18:30", right(form, 1));
        assertEquals("30分鐘", right(form, 3));

        // Submitting with nothing typed gives the missing-fields refusal.
        assertEquals(MISSING, submit(form));
        number(form, 5, "126");
        row(form, 7).performClick();
        // Item 4 with OK shows 適中 as the intensity.
        pick(4, true);
        assertEquals("適中", right(form, 7));

        // yesterday 18:30 plus two days of minutes ends in the future
        number(form, 4, "2880");
        // 2880 minutes are 48 hours, so the training would end tomorrow evening.
        assertEquals(FUTURE, submit(form));

        number(form, 4, "28");
        // With 28 minutes the training runs 18:30 to 18:58. A heart-rate minute at 18:40, ten
        // minutes after the start, falls inside it.
        recordHeartRate(form, event(105).timeFrom.getTime() + 10 * 60 * 1000);
        assertEquals(OVERLAP, submit(form));

        // a later form starts without the intensity chosen in this one
        form = Robolectric.buildActivity(TrainingSubmitNavDrawerActivity.class, intent).setup().get();
        idle();
        number(form, 4, "28");
        number(form, 5, "126");
        // Time and heart rate are filled but the intensity is not, so the new form refuses as
        // missing.
        assertEquals(MISSING, submit(form));
    }

    @Test
    public void adhocFormPickersAndChecks() throws Exception {
        SubmitReplyNavDrawerActivity list = openPendingList();
        list.findViewById(R.id.submit_reply_adhoc_btn).performClick();
        // The ad hoc button starts the form, which followNext returns with 2000 as its limit.
        final AdhocSubmitNavDrawerActivity form = (AdhocSubmitNavDrawerActivity) AppTestSupport.followNext(list, 2000);
        idle();
        assertEquals(MISSING_ADHOC, submit(form));

        // sport: kind, class, then item
        row(form, 2).performClick();
        // The three taps have no OK because each choice opens the next dialog: kind, then class,
        // then item.
        pick(0, false);
        pick(1, false);
        pick(0, false);
        assertEquals("跑步 - 慢跑", right(form, 2));
        number(form, 3, "30");
        number(form, 4, "130");
        row(form, 6).performClick();
        // Item 5 shows 較吃力 as the intensity.
        pick(5, true);
        assertEquals("較吃力", right(form, 6));

        // today, now: it would end in the future
        assertEquals(FUTURE, submit(form));

        Calendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DATE, -1);
        row(form, 0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The date row shows year-month-day with a 1-based month and no zero padding.
        assertEquals(yesterday.get(Calendar.YEAR) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-"
                + yesterday.get(Calendar.DAY_OF_MONTH), right(form, 0));
        // Starting yesterday at 06:00 for 30 minutes, the training covers the heart-rate minute
        // recorded at 06:20.
        setTime(form, 6, 0);
        Calendar six = (Calendar) yesterday.clone();
        six.set(Calendar.HOUR_OF_DAY, 6);
        six.set(Calendar.MINUTE, 20);
        recordHeartRate(form, six.getTimeInMillis());
        assertEquals(OVERLAP, submit(form));

        // a later form starts without the intensity chosen in this one
        list.findViewById(R.id.submit_reply_adhoc_btn).performClick();
        AdhocSubmitNavDrawerActivity later = (AdhocSubmitNavDrawerActivity) AppTestSupport.followNext(list, 2000);
        idle();
        row(later, 2).performClick();
        pick(0, false);
        pick(1, false);
        pick(0, false);
        number(later, 3, "30");
        number(later, 4, "130");
        // Sport, time and heart rate are filled but the intensity is not, so the new form refuses
        // as missing.
        assertEquals(MISSING_ADHOC, submit(later));
    }

    private static void setTime(Activity form, int hour, int minute) {
        row(form, 1).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The time row is zero-padded, so 6:00 shows as 06:00.
        assertEquals(String.format("%02d:%02d", hour, minute), right(form, 1));
    }

    @Test
    public void pendingListLeavesOutEventsOverlappingDoneOnes() throws Exception {
        openPendingList();
        // the ad hoc training (done) is moved onto event 103; its end counts from its replied minutes
        ScheduledEvent done = event(109);
        ScheduledEvent pending = event(103);
        // exMins is cast to long before multiplying, so the product is computed in long.
        long doneMillis = (long) done.exMins * 60 * 1000L;
        // The done training now ends one minute after event 103 starts. With 30 minutes and 103 at
        // 10:00 it runs 9:31 to 10:01, so 103 is hidden.
        done.timeFrom = new Date(pending.timeFrom.getTime() - doneMillis + 60 * 1000L);
        SubmitReplyNavDrawerActivity list = Robolectric.buildActivity(SubmitReplyNavDrawerActivity.class).setup().get();
        assertEquals(Arrays.asList(105), listedIds(list));

        // ending one minute before it no longer hides it
        done.timeFrom = new Date(pending.timeFrom.getTime() - doneMillis - 60 * 1000L);
        // The list is rebuilt because it reads the events when it is set up.
        list = Robolectric.buildActivity(SubmitReplyNavDrawerActivity.class).setup().get();
        assertEquals(Arrays.asList(105, 103), listedIds(list));
    }

    /** The reply form for a prescription that started today at midnight. */
    private static TrainingSubmitNavDrawerActivity openReplyForm() {
        // The date extra is today in dd-MM-yyyy and the time is 00:00, so 2880 minutes end in the
        // future.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingSubmitNavDrawerActivity.class)
                .putExtra("id", 105).putExtra("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()))
                .putExtra("time", "00:00").putExtra("sport", "慢跑").putExtra("duration", "30分鐘");
        return Robolectric.buildActivity(TrainingSubmitNavDrawerActivity.class, intent).setup().get();
    }

    private static AdhocSubmitNavDrawerActivity openAdhocForm() throws Exception {
        // The sports list is a static, set before the form is built so its dialogs use SPORTS.
        ConnectionController.SportList = new JSONObject(SPORTS);
        return Robolectric.buildActivity(AdhocSubmitNavDrawerActivity.class).setup().get();
    }

    /**
     * The 300dp height keeps the later rows off screen until the list is scrolled.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void replyFormRowsScrolledIntoViewShowTheirOwnItems() {
        TrainingSubmitNavDrawerActivity form = openReplyForm();
        scrollDown(form);
        // After scrolling, rows 4 and 5 carry their own labels.
        assertEquals("實際運動時間", left(form, 4));
        assertEquals("運動時心跳", left(form, 5));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void replyFormSubmittedWhileScrolledReadsEveryRow() {
        TrainingSubmitNavDrawerActivity form = openReplyForm();
        scrollDown(form);
        number(form, 4, "2880");
        number(form, 5, "126");
        row(form, 7).performClick();
        pick(4, true);
        // FUTURE rather than MISSING shows that the scrolled-away rows were still read.
        assertEquals(FUTURE, submit(form));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void adhocFormRowsScrolledIntoViewShowTheirOwnItems() throws Exception {
        AdhocSubmitNavDrawerActivity form = openAdhocForm();
        scrollDown(form);
        assertEquals("運動時間", left(form, 3));
        assertEquals("運動時心跳", left(form, 4));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void adhocFormSubmittedWhileScrolledReadsEveryRow() throws Exception {
        AdhocSubmitNavDrawerActivity form = openAdhocForm();
        row(form, 2).performClick();
        // Kind 0, class 0, item 0 selects A01, 慢跑.
        pick(0, false);
        pick(0, false);
        pick(0, false);
        scrollDown(form);
        number(form, 3, "30");
        number(form, 4, "130");
        row(form, 6).performClick();
        pick(5, true);
        // today, now: it would end in the future
        assertEquals(FUTURE, submit(form));
    }

    @Test
    public void adhocSportWithoutClassIsItsOwnGroup() throws Exception {
        AdhocSubmitNavDrawerActivity form = openAdhocForm();
        row(form, 2).performClick();
        pick(0, false);
        // In SPORTS, class index 2 of aero is the entry without a class, shown alone as 游泳. Kind 1
        // then reaches 掌上壓 the same way.
        pick(2, false);
        pick(0, false);
        assertEquals("游泳", right(form, 2));
        row(form, 2).performClick();
        pick(1, false);
        pick(0, false);
        pick(0, false);
        assertEquals("掌上壓", right(form, 2));
    }

    @Test
    public void adhocSportClassListsOnlyItsOwnItems() throws Exception {
        AdhocSubmitNavDrawerActivity form = openAdhocForm();
        row(form, 2).performClick();
        pick(0, false);
        pick(0, false);
        // The 跑步 class lists only 慢跑, not 跑步機's 快跑.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}
