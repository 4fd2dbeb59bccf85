package com.brirovan.newcuvt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The drawer list of the drawer screens, placed by activity_nav_drawer_back beside R.id.container.
 * When created it reports position 0 to its activity, which fills the container with its page.
 * Choosing a page other than currentPage opens that page's screen; choosing the current page only
 * closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by every activity that hosts this fragment.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    public enum NavPage {
        schedule, submit_reply, vt_tips, activity, resources, settings
    }

    /**
     * Set by each drawer screen in onResume, so it names the screen in the foreground.
     */
    public static NavPage currentPage;

    // The drawer rows in order: title, the screen it opens, and the page that screen marks as
    // current (null for screens that are not drawer screens).
    private static final int[] TITLES = {
            R.string.nav_training_schedule, R.string.nav_summit_reply, R.string.nav_vt_advice,
            R.string.nav_resources, R.string.nav_settings, R.string.nav_update_data,
            R.string.nav_activity_report, R.string.nav_help };
    private static final Class<?>[] SCREENS = {
            TrainingScheduleNavDrawerActivity.class, SubmitReplyNavDrawerActivity.class, VtTipsNavDrawerActivity.class,
            ResourcesNavDrawerActivity.class, SettingNavDrawerActivity.class, SyncHBDataActivity.class,
            ReportAllNavDrawerActivity.class, GeneralHelpActivity.class };
    private static final NavPage[] PAGES = {
            NavPage.schedule, NavPage.submit_reply, NavPage.vt_tips,
            NavPage.resources, NavPage.settings, null,
            NavPage.activity, null };

    private NavigationDrawerCallbacks mCallbacks;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each drawer screen has one page, shown at position 0.
        mCallbacks.onNavigationDrawerItemSelected(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < TITLES.length; i++) {
            titles.add(getString(TITLES[i]));
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, titles));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    private void selectItem(int position) {
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.LEFT);
        if (PAGES[position] != null && PAGES[position] == currentPage) {
            return;
        }
        Intent intent = new Intent(getActivity(), SCREENS[position]);
        startActivity(intent);
    }
}
