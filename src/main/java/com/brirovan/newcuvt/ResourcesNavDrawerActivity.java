/*
 * Hosts the resources screen inside an activity that implements the navigation drawer fragment's
 * callback interface. When a drawer item is selected, it replaces the contents of R.id.container
 * with a PlaceholderFragment. That fragment inflates the same activity_resources layout that
 * ResourcesActivity uses, wires its menu button to open the drawer, and gives each resource row a
 * listener that opens a fixed web address in a viewer app. Static fields hold the latest activity
 * and the latest inflated fragment view, and onResume marks the resources page as current in
 * NavigationDrawerFragment.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ResourcesNavDrawerActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {


    /**
     * Static and reassigned on every PlaceholderFragment.onCreateView, so it holds the root view
     * of the most recently created fragment, shared across all instances.
     */
    public static View activityRootView;

    /**
     * Points at the most recently created activity.
     */
    public static ResourcesNavDrawerActivity instance;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);
        instance = this;
        // Starts from the activity's own title; onSectionAttached may overwrite it, and
        // restoreActionBar displays it.
        mTitle = getTitle();
    }

    /**
     * Drawer positions count from 0 while section numbers count from 1, so position 0 becomes
     * section 1 and position 5 becomes section 6. replace removes whatever fragment was in
     * R.id.container before adding the new one, so only one section is shown at a time.
     */
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Maps a 1-based section number to a title string for restoreActionBar; any number outside 1
     * to 6 leaves mTitle as it was.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.nav_training_schedule);
                break;
            case 2:
                mTitle = getString(R.string.nav_summit_reply);
                break;
            case 3:
                mTitle = getString(R.string.nav_vt_advice);
                break;
            case 4:
                mTitle = getString(R.string.nav_resources);
                break;
            case 5:
                mTitle = getString(R.string.nav_settings);
                break;
            case 6:
                mTitle = getString(R.string.nav_update_data);
                break;
        }
    }

    /**
     * Requires a support action bar from the theme or a toolbar, since getSupportActionBar returns
     * null otherwise and the calls below would throw. Standard mode drops any tab or list
     * navigation, so only the stored title shows.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once at creation, so the shared page marker is correct
        // again whenever this activity returns to the foreground.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.resources;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here, unlike ResourcesActivity, so only items added by the
        // superclass appear.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // Passing the number through setArguments rather than a constructor lets the framework
            // restore it when it recreates the fragment through the empty public constructor.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework calls this no-argument public constructor when it recreates the fragment,
         * so it has to stay.
         */
        public PlaceholderFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself; the container only supplies layout parameters.
            View rootView = inflater.inflate(R.layout.activity_resources, container, false);
            activityRootView = rootView;

            // navDrawerBttn must exist in activity_resources, and the cast fails at runtime if
            // that id names a view that is not an ImageView.
            final ImageView bttn = (ImageView)activityRootView.findViewById(R.id.navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Looks up the drawer in the fragment's own activity, so drawer_layout must be
                    // part of that activity's layout.
                    DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                    drawer.openDrawer(Gravity.LEFT);

                }
            });



            View tempView;
            ResourcesOnClickListener resourcesOnClickListener;

            // Same per-row wiring as ResourcesActivity.onCreate, but lookups go through the
            // inflated view, because that view is not yet attached to the activity while
            // onCreateView runs.
            tempView = activityRootView.findViewById(R.id.res_vt_profiler_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.vtProfiler;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_sport_demo_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.sportDemo;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_sport_calc_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.sportCalc;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_foodHeat_calc_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.foodHeatCalc;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_health_advice_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.healthAdvice;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_info_station_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.infoStation;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_heartbeat_calc_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.heartbeatCalc;
            tempView.setOnClickListener(resourcesOnClickListener);

            tempView = activityRootView.findViewById(R.id.res_website_layout);
            resourcesOnClickListener = new ResourcesOnClickListener();
            resourcesOnClickListener.eventID = ResEvent.webSite;
            tempView.setOnClickListener(resourcesOnClickListener);



            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }


        /**
         * Inner class of the fragment, so startActivity here is Fragment.startActivity, which
         * needs the fragment to be attached to an activity at click time. ResEvent resolves to
         * this activity's own nested enum, not ResourcesActivity.ResEvent.
         */
        public class ResourcesOnClickListener implements View.OnClickListener {

            /**
             * Null until onCreateView assigns it, and switching on a null value throws
             * NullPointerException.
             */
            ResEvent eventID;

            @Override
            public void onClick(View v) {

                String uriLink = "";

                switch(eventID) {
                    case vtProfiler:
                        uriLink = "http://www.health-resources.example/information/trainer";
                        break;

                    case sportDemo:
                        uriLink = "http://www.health-resources.example/information/actiondemo";
                        break;

                    case sportCalc:
                        uriLink = "http://www.health-resources.example/information/sportlist";
                        break;

                    case foodHeatCalc:
                        uriLink = "http://www.health-resources.example/information/kcal";
                        break;

                    case healthAdvice:
                        uriLink = "http://www.health-resources.example/information/dietrecommendation";
                        break;

                    case infoStation:
                        uriLink = "http://www.health-resources.example/information/article";
                        break;

                    case heartbeatCalc:
                        uriLink = "http://www.health-resources.example/information/heartbeat";
                        break;

                    case webSite:
                        uriLink = "http://www.health-resources.example/information/weblink";
                        break;

                    default:
                        break;

                }

                // Hands the http URI to whichever app handles web links; if none is installed,
                // startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink));
                startActivity(browserIntent);

            }
        }


    }

    /**
     * Separate from ResourcesActivity.ResEvent even though the constants match, so values of one
     * cannot be passed where the other is expected.
     */
    enum ResEvent {
        vtProfiler,
        sportDemo,
        sportCalc,
        foodHeatCalc,
        healthAdvice,
        infoStation,
        heartbeatCalc,
        webSite
    }

}
