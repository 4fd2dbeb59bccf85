/*
 * Checks that each resource entry on both resource screens starts a VIEW intent for its own page.
 * It also checks that the drawer's help entry opens the help list, whose first two items open the
 * home and heart-rate help screens. No server is started; only the app state is reset before each
 * test.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The resource links of both resource screens, and the help list reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesHelpTest {
    /**
     * Pairs each clickable layout id with the last path segment of the address it should open. The
     * same table serves both resource activities, so both must use these ids.
     */
    private static final Object[][] LINKS = {
            {R.id.res_vt_profiler_layout, "trainer"},
            {R.id.res_sport_demo_layout, "actiondemo"},
            {R.id.res_sport_calc_layout, "sportlist"},
            {R.id.res_foodHeat_calc_layout, "kcal"},
            {R.id.res_health_advice_layout, "dietrecommendation"},
            {R.id.res_info_station_layout, "article"},
            {R.id.res_heartbeat_calc_layout, "heartbeat"},
            {R.id.res_website_layout, "weblink"}};

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
    }

    private static void assertLinks(Activity activity) {
        for (Object[] link : LINKS) {
            activity.findViewById((Integer) link[0]).performClick();
            // Taking the next started intent removes it, so each click is checked against its own
            // intent rather than an earlier one.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://www.health-resources.example/information/" + link[1], intent.getDataString());
        }
    }

    @Test
    public void resourceEntriesOpenTheirAddresses() {
        assertLinks(Robolectric.buildActivity(ResourcesNavDrawerActivity.class).setup().get());
        assertLinks(Robolectric.buildActivity(ResourcesActivity.class).setup().get());
    }

    @Test
    public void drawerHelpEntryOpensBothHelpPages() throws Exception {
        ResourcesNavDrawerActivity resources = Robolectric.buildActivity(ResourcesNavDrawerActivity.class).setup().get();
        resources.findViewById(R.id.navDrawerBttn).performClick();
        // Position 7 in the drawer list is taken as the help entry, so reordering the drawer
        // changes which screen opens.
        shadowOf((ListView) resources.findViewById(R.id.navigation_drawer)).performItemClick(7);
        GeneralHelpActivity help = (GeneralHelpActivity) AppTestSupport.followNext(resources, 2000);

        ListView list = help.getListView();
        shadowOf(list).performItemClick(0);
        // Each list click is checked right away, before the next click starts another activity.
        assertEquals(HomeHelpActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        assertEquals(HeartRateHelpActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
