/*
 * Checks the navigation drawer shared by the drawer screens, and the help lists that open
 * WebViewActivity. Each drawer is opened with its button, then slide lets the animation run by
 * advancing the main looper's clock and drawing the window. choose clicks a row after checking its
 * title, and followNext builds the activity that row starts. NavigationDrawerFragment.currentPage
 * is static and is checked after each move to follow which page is active.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer of the drawer screens, and help topics opening the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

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

    @Test
    public void drawerGoesFromScheduleToSettingsToTips() throws Exception {
        Activity schedule = Robolectric.buildActivity(TrainingScheduleNavDrawerActivity.class).setup().get();
        // Building the schedule screen sets the static current page to schedule.
        assertEquals(NavigationDrawerFragment.NavPage.schedule, NavigationDrawerFragment.currentPage);
        schedule.findViewById(R.id.vt_navDrawerBttn).performClick();
        openedDrawer(schedule);
        // Row 4 holds the settings entry; its title is checked before the click.
        choose(schedule, 4, "設定");
        Activity settings = AppTestSupport.followNext(schedule, 5000);
        assertTrue(settings instanceof SettingNavDrawerActivity);
        assertEquals(NavigationDrawerFragment.NavPage.settings, NavigationDrawerFragment.currentPage);

        settings.findViewById(R.id.setting_navDrawerBttn).performClick();
        openedDrawer(settings);
        choose(settings, 2, "VT提示");
        Activity tips = AppTestSupport.followNext(settings, 5000);
        assertTrue(tips instanceof VtTipsNavDrawerActivity);
        assertEquals(NavigationDrawerFragment.NavPage.vt_tips, NavigationDrawerFragment.currentPage);
    }

    @Test
    public void choosingTheCurrentPageOnlyClosesTheDrawer() throws Exception {
        Activity tips = Robolectric.buildActivity(VtTipsNavDrawerActivity.class).setup().get();
        tips.findViewById(R.id.vt_navDrawerBttn).performClick();
        DrawerLayout drawer = openedDrawer(tips);
        // Choosing the page already shown must only close the drawer and start nothing.
        choose(tips, 2, "VT提示");
        slide(tips);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
        assertNull(shadowOf(tips).getNextStartedActivity());
    }

    @Test
    public void aTopicOfEachHelpListOpensItsPageInWebView() throws Exception {
        openTopic(VTWhatActivity.class, 1, "aboutus2.html");
        // Positions are zero-based, so row 6 opens home_help7.html.
        openTopic(HomeHelpActivity.class, 6, "home_help7.html");
        openTopic(HeartRateHelpActivity.class, 2, "hear_rate_help3.html");
    }

    /** Clicks the row at position of the list screen and checks the web view it opens. */
    private static void openTopic(Class<? extends ListActivity> screen, int position, String page) throws Exception {
        ListActivity help = Robolectric.buildActivity(screen).setup().get();
        ListView list = help.getListView();
        // The row's title is expected as the web view's heading.
        String title = (String) list.getAdapter().getItem(position);
        // A real row view from the adapter is passed so the click goes through the list as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        Activity web = AppTestSupport.followNext(help, 5000);
        assertTrue(web instanceof WebViewActivity);
        assertEquals(title, ((TextView) web.findViewById(R.id.web_view_title)).getText().toString());
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/" + page, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset shows the page file exists, not just that its URL was requested.
        web.getAssets().open(page).close();
        // The return area must finish the web screen.
        web.findViewById(R.id.web_view_returnLayout).performClick();
        assertTrue(web.isFinishing());
    }

    private static DrawerLayout openedDrawer(Activity activity) throws Exception {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        slide(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        return drawer;
    }

    /** The drawer slides as its frames are drawn: draws the window on Robolectric's clock for a second. */
    private static void slide(Activity activity) {
        // A 1×1 bitmap is enough: only the draw calls move the animation, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Ten steps of 100 ms give one second of animation time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Clicks the drawer row at position, after checking its title. */
    private static void choose(Activity activity, int position, String title) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(title, list.getAdapter().getItem(position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
