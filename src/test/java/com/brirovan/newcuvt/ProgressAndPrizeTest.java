/*
 * Checks two Home screens against the local HTTP server that AppTestSupport starts before each
 * test. Each test logs in as demo, clicks a Home button, follows the activity that starts and
 * reads the rows it builds. The progress report is compared row by row with fixed figures, two of
 * which are dates relative to today. The prize list is checked for order, redeem date, the hidden
 * empty label and images that load in the background. setUp resets shared app state before the
 * server starts, and tearDown stops the server so the next test can bind its own.
 */
package com.brirovan.newcuvt;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The progress report and the prize list, opened from Home's buttons after a login against the
 * stand-in server (seed: demo, 70 kg).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressAndPrizeTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Shifts today by the given number of days in the default time zone and formats it as
     * yyyy-MM-dd, so dates seeded relative to the run day still match; for example, -14 gives the
     * date two weeks back.
     */
    private static String daysFromToday(int days) {
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void progressReportShowsTheServersFigures() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        home.findViewById(R.id.image_bttn_progressReport).performClick();
        ProgressReportAcitivity report = (ProgressReportAcitivity) AppTestSupport.followNext(home, 5000);
        ListView list = report.getListView();
        // A ListView has no child views until layout, so the shadow has to populate them before
        // getChildAt can reach each row.
        shadowOf(list).populateItems();
        // 8 prescriptions, 5 ended, 3 replied; replied trainings (with the ad hoc one): 135 min on 4 days.
        String[] values = {"37%", "60%", "883", daysFromToday(-14), "3", "4", "135", "40"};
        // Expects exactly one row per value, so a missing or extra row fails here before any text
        // is compared.
        assertEquals(values.length, list.getChildCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(list.getChildAt(i), R.id.progress_item_value));
        }
        assertEquals(report.getString(R.string.progressReport_item1), text(list.getChildAt(0), R.id.progress_item_title));
    }

    @Test
    public void prizeListShowsRedeemedPrizesWithImages() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        home.findViewById(R.id.home_gift_btn).performClick();
        PrizeActivity prize = (PrizeActivity) AppTestSupport.followNext(home, 5000);
        final ViewGroup items = (ViewGroup) prize.findViewById(R.id.prize_item_list);
        assertEquals(2, items.getChildCount());
        // Newest first.
        assertEquals("計步器", text(items.getChildAt(0), R.id.prize_item_description));
        assertEquals("換領日期: " + daysFromToday(-5), text(items.getChildAt(0), R.id.prize_item_time));
        assertEquals("運動毛巾", text(items.getChildAt(1), R.id.prize_item_description));
        assertEquals(View.INVISIBLE, prize.findViewById(R.id.prize_empty_text).getVisibility());
        // The images load after the list is built, so this idles for up to 10 seconds until every
        // row's ImageView holds a BitmapDrawable. The cast to BitmapDrawable below depends on this
        // wait.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < items.getChildCount(); i++) {
                    ImageView image = (ImageView) items.getChildAt(i).findViewById(R.id.prize_item_img);
                    if (!(image.getDrawable() instanceof BitmapDrawable)) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000));
        BitmapDrawable first = (BitmapDrawable) ((ImageView) items.getChildAt(0).findViewById(R.id.prize_item_img)).getDrawable();
        // Reads the first row's bitmap, which is the newest prize, and checks its width and one
        // pixel against the image the server returns.
        assertEquals(64, first.getBitmap().getWidth());
        assertEquals(0xFFF39C12, first.getBitmap().getPixel(10, 10));
    }
}
