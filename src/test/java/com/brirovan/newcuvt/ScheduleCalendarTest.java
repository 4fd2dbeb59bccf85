/*
 * Drives the schedule screens under Robolectric, with a local HTTP server started before each test
 * and stopped after it, and the app reset first. One test logs in as demo and walks from home to
 * the month grid, the day list, the event detail and the reply form. It compares the grid's
 * coloured dots with the seeded event offsets and checks the extras each screen passes on. Others
 * check that the list and grid buttons swap activities, that the date extra's month is zero-based,
 * that the ad hoc button is refused offline, and that the detail's submit button depends on the
 * event colour.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule's month grid, its day list, the event detail and the switch to the list view. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCalendarTest {

    /**
     * Server the app talks to; it is created in setUp and stopped in tearDown, so each test has
     * its own.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server starts, so each test begins from the app's initial static
        // state rather than one left by an earlier test.
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // A delay of 0 makes stop close the server at once, without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    @Test
    public void homeScheduleOpensMonthGridThenRedEventDetailThenReplyForm() throws Exception {
        // The seeded demo account's schedule is what the dot and event checks below expect.
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        home.findViewById(R.id.image_bttn_schedule).performClick();
        // followNext gives the activity started from home by the schedule click, with 5000 as its
        // limit.
        Activity grid = AppTestSupport.followNext(home, 5000);
        assertTrue(grid instanceof TrainingScheduleNavDrawerActivity);

        Calendar today = new GregorianCalendar();
        // Calendar.MONTH is zero-based, hence the + 1: in March it yields 2, so the title expected
        // is the year, 年, 3 and 月.
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月",
                ((TextView) grid.findViewById(R.id.calendar_month_text)).getText().toString());
        // demo's seeded events by day offset: replied G, ad hoc B, ended unreplied R, to come Y
        int[] offsets = {-14, -10, -7, -5, -3, -1, 1, 3, 7};
        // Letter i belongs to offsets[i]: offset -7 gets R, -5 gets B and 1 gets Y.
        String colours = "GGRBGRYYY";
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < offsets.length; i++) {
            Calendar day = new GregorianCalendar();
            day.add(Calendar.DAY_OF_MONTH, offsets[i]);
            // Only offsets landing in the grid's opening month, today's, are expected. On the 5th,
            // for example, -14, -10, -7 and -5 fall in the previous month and are skipped, leaving
            // " 2G 4R 6Y 8Y 12Y".
            if (day.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                expected.append(" ").append(day.get(Calendar.DAY_OF_MONTH)).append(colours.charAt(i));
            }
        }
        // One letter per event must equal one letter per dot, so each seeded day has to show
        // exactly one dot.
        assertEquals(expected.toString(), dotsOfMonth(grid));

        // the latest "R" event is yesterday's 18:30 M01 (event 105)
        Calendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // On the 1st, yesterday lies in the previous month, and its cell exists only after
        // stepping the grid back.
        if (yesterday.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
            grid.findViewById(R.id.calendar_prev_month_btn).performClick();
        }
        GridView gridView = (GridView) grid.findViewById(R.id.calendar_grid);
        int pos = 0;
        // The scan has no upper bound. It relies on yesterday's day being among the shown cells,
        // which the month step above ensures.
        while ((Integer) gridView.getAdapter().getItem(pos) != yesterday.get(Calendar.DAY_OF_MONTH)) {
            pos++;
        }
        // A freshly built cell view is passed, and pos serves as both position and id.
        gridView.performItemClick(gridView.getAdapter().getView(pos, null, gridView), pos, pos);
        ListView dayList = (ListView) grid.findViewById(R.id.calendar_day_event_list);
        // Yesterday holds only the -1 offset's event, so the day list has one row.
        assertEquals(1, dayList.getAdapter().getCount());
        View row = dayList.getAdapter().getView(0, null, dayList);
        // The row text is the start and end time, then the sport.
        assertEquals("18:30-19:00 啞鈴彎舉", ((TextView) row.findViewById(R.id.submit_reply_text)).getText().toString());
        row.performClick();

        // Clicking the row opens the detail, which carries the event's id, colour and start time
        // as extras.
        Activity detail = AppTestSupport.followNext(grid, 5000);
        assertTrue(detail instanceof TrainingInfoNavDrawerActivity);
        Intent shown = detail.getIntent();
        assertEquals(105, shown.getIntExtra("id", 0));
        assertEquals("R", shown.getStringExtra("color"));
        assertEquals("18:30", shown.getStringExtra("time"));
        // For this red event the submit button starts the reply form, which gets the same id and
        // the event's sport.
        detail.findViewById(R.id.btn_submit).performClick();
        Activity reply = AppTestSupport.followNext(detail, 5000);
        assertTrue(reply instanceof TrainingSubmitNavDrawerActivity);
        assertEquals(105, reply.getIntent().getIntExtra("id", 0));
        assertEquals("啞鈴彎舉", reply.getIntent().getStringExtra("sport"));
    }

    @Test
    public void listAndGridButtonsReplaceEachOther() throws Exception {
        // The grid is built directly, with no login, because only its buttons are under test.
        TrainingScheduleNavDrawerActivity grid = Robolectric.buildActivity(TrainingScheduleNavDrawerActivity.class).setup().get();
        grid.findViewById(R.id.calendar_list_grid_button).performClick();
        // The grid finishes as it starts the list, so the two replace each other instead of
        // stacking.
        assertTrue(grid.isFinishing());
        Activity list = AppTestSupport.followNext(grid, 5000);
        assertTrue(list instanceof TrainingScheduleListNavDrawerActivity);

        list.findViewById(R.id.calendar_list_grid_button).performClick();
        assertTrue(list.isFinishing());
        assertTrue(AppTestSupport.followNext(list, 5000) instanceof TrainingScheduleNavDrawerActivity);
    }

    @Test
    public void dateExtraMonthIsZeroBasedAndAdhocIsRefusedOffline() throws Exception {
        // The offline flag is a static. It is set before the grid is built and cleared later in
        // the test to compare the two modes.
        ConnectionController.isOfflineMode = true;
        // The month part 0 means January. The title shows 1月, and day 31 is the highlighted day.
        Intent intent = new Intent().putExtra("date", "2025-0-31");
        Activity grid = Robolectric.buildActivity(TrainingScheduleNavDrawerActivity.class, intent).setup().get();
        TextView month = (TextView) grid.findViewById(R.id.calendar_month_text);
        assertEquals("2025年1月", month.getText().toString());
        GridView gridView = (GridView) grid.findViewById(R.id.calendar_grid);
        // 1 January 2025 is a Wednesday: three blank cells, then 31 is the last cell and is highlighted
        assertEquals(34, gridView.getAdapter().getCount());
        // The date extra's day gets a ColorDrawable background of this colour.
        assertEquals(0xFFFFE0B2, ((ColorDrawable) gridView.getAdapter().getView(33, null, gridView).getBackground()).getColor());

        grid.findViewById(R.id.calendar_prev_month_btn).performClick();
        // Going back from January crosses the year, to December 2024, and going forward returns to
        // January 2025.
        assertEquals("2024年12月", month.getText().toString());
        grid.findViewById(R.id.calendar_next_month_btn).performClick();
        assertEquals("2025年1月", month.getText().toString());

        grid.findViewById(R.id.submit_reply_adhoc_btn).performClick();
        assertEquals("離線模式下不能使用此功能", ShadowToast.getTextOfLatestToast());
        // Offline, the click shows the toast and starts nothing.
        assertNull(shadowOf(grid).getNextStartedActivity());
        ConnectionController.isOfflineMode = false;
        // Back online, the same button starts the ad hoc form.
        grid.findViewById(R.id.submit_reply_adhoc_btn).performClick();
        assertEquals(AdhocSubmitNavDrawerActivity.class.getName(),
                shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailOffersTheReplyFormOnlyForRedEvents() {
        Intent intent = new Intent().putExtra("id", 106).putExtra("color", "Y");
        Activity detail = Robolectric.buildActivity(TrainingInfoNavDrawerActivity.class, intent).setup().get();
        // A Y event's detail hides the submit button entirely.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_submit).getVisibility());

        intent = new Intent().putExtra("id", 101).putExtra("color", "G");
        detail = Robolectric.buildActivity(TrainingInfoNavDrawerActivity.class, intent).setup().get();
        Button button = (Button) detail.findViewById(R.id.btn_submit);
        // A G event's button stays visible, labelled as already replied, and clicking it starts
        // nothing.
        assertEquals("已回覆處方", button.getText().toString());
        button.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** The grid's days that show dots, as " day letters" in day order, from the cells' images. */
    private static String dotsOfMonth(Activity grid) {
        // Builds every cell anew from the adapter. For a cell with dots it appends " " and the
        // adapter's item for that position, then one letter per dot image.
        GridView gridView = (GridView) grid.findViewById(R.id.calendar_grid);
        ListAdapter adapter = gridView.getAdapter();
        StringBuilder found = new StringBuilder();
        for (int p = 0; p < adapter.getCount(); p++) {
            LinearLayout dots = (LinearLayout) adapter.getView(p, null, gridView).findViewById(R.id.calendar_day_dots);
            if (dots.getChildCount() > 0) {
                found.append(" ").append(adapter.getItem(p));
            }
            for (int i = 0; i < dots.getChildCount(); i++) {
                // The letter comes from the resource the dot's drawable was created from: code1
                // gives Y, code2 R, code3 B and code5 G, and anything else gives ?. A cell for day
                // 4 with one code2 dot yields " 4R".
                int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
                found.append(res == R.drawable.calendar_code1 ? "Y" : res == R.drawable.calendar_code2 ? "R"
                        : res == R.drawable.calendar_code3 ? "B" : res == R.drawable.calendar_code5 ? "G" : "?");
            }
        }
        return found.toString();
    }
}
