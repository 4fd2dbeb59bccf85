/*
 * Lists the stored coach hints on a screen hosted in a navigation drawer. onCreate loads account
 * data and, when the "alert_msg" extra is present, shows the stored alert. The drawer fragment's
 * selection callback then swaps a PlaceholderFragment into the container. That fragment's view
 * splits the "newVTHints" preference string into VTHintItem rows for VTHintsAdapter. The static
 * instance is set in onCreate, and the fragment's menu button uses it to reach the drawer layout,
 * so it relies on the activity having been created first.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


/**
 * Drawer screen listing the coach-hint history that VTReminderService.saveVTReminder keeps in the
 * hints preferences under "newVTHints", newest first.
 */
public class VtTipsNavDrawerActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Set in onCreate and read by the fragment's button listener to find the drawer; it holds the
     * most recently created instance.
     */
    public static VtTipsNavDrawerActivity instance;
    public static View activityRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);
        // Must be set before the fragment's button can be clicked, because the listener
        // dereferences it to find the drawer layout.
        instance = this;
        Intent intent = getIntent();

        try {
            // A failure here is only logged, and the screen still opens; the hint list reads its
            // own preferences.
            ConnectionController.LoadAccountData(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As in SubmitReplyNavDrawerActivity: the extra is a flag, the message is the one the
        // reminder service stored.
        if (intent.hasExtra("alert_msg")) {
            SubmitReplyNavDrawerActivity.showStoredAlert(this);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Called by the drawer fragment on each selection; every call replaces the container's
        // content with a new PlaceholderFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the current drawer page every time it comes back to the foreground,
        // not only when it is created.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.vt_tips;
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The section number goes into the arguments bundle, so it survives the fragment being
         * recreated.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_vt_tips_nav_drawer, container, false);
            // Published statically; each newly created view overwrites the previous one.
            activityRootView = rootView;

            Button bttn = (Button) rootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrawerLayout mDrawerLayout = (DrawerLayout) instance.findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            ListView mListView = (ListView) rootView.findViewById(R.id.vt_tip_list);
            VTHintsAdapter mTipsAdapter = new VTHintsAdapter(getContext());

            // Entries are stored newest first, each a 10-character date, the text and a one-letter
            // flag, separated by "`".
            SharedPreferences vtHintSp = getActivity().getSharedPreferences(getString(R.string.pref_vthints), Context.MODE_PRIVATE);
            // An empty preference splits into one empty string, which the length check below
            // skips; String.split also drops trailing empty pieces.
            String[] vtItems = vtHintSp.getString("newVTHints", "").split("`");
            for (int i = 0; i < vtItems.length; i++) {
                String entry = vtItems[i];
                // An entry needs the 10-character date plus at least one more character. An
                // 11-character entry still passes but yields empty text, because its last
                // character is the flag.
                if (entry.length() < 11) {
                    continue;
                }
                VTHintItem item = new VTHintItem();
                item.tipDate = entry.substring(0, 10).trim();
                // Drops the final flag character. For a 14-character entry, characters 0–9 are the
                // date and characters 10–12 are the text.
                item.tipValue = entry.substring(10, entry.length() - 1);
                // Items are added in stored order, so the list shows the newest hint first.
                mTipsAdapter.add(item);
            }
            mListView.setAdapter(mTipsAdapter);
            return rootView;
        }
    }

    public static class VTHintsAdapter extends ArrayAdapter<VTHintItem> {

        public VTHintsAdapter(Context context) {
            super(context, R.layout.vt_hints_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one; inflating with a null parent
            // means the layout root's parameters are not applied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.vt_hints_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.vt_hints_text);
            textView.setText(getItem(position).tipValue);
            TextView dateText = (TextView) convertView.findViewById(R.id.vt_hint_date);
            dateText.setText(getItem(position).tipDate);
            return convertView;
        }
    }

    /**
     * One stored hint: its yyyy-MM-dd date and its text.
     */
    public static class VTHintItem {
        String tipDate;
        String tipValue;
    }
}
