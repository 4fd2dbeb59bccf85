/*
 * Shows the training schedule as a scrolling list grouped by month, inside an activity with a
 * navigation drawer. When a drawer entry is selected, the activity swaps in a PlaceholderFragment.
 * That fragment sorts the shared ConnectionController.allScheduledEvent list newest first, turns
 * each non-adhoc event into a SubmitReplyItem row, and inserts month divider rows into a
 * SubmitReplyAdapter. The adapter draws two row layouts and tells recycled views apart by a
 * Boolean tag. Tapping an event row finds the event by id in the same shared list and opens
 * TrainingInfoNavDrawerActivity with its details. Divider rows read their strings through the
 * static instance field, so onCreate must have run before the list is drawn.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Receives drawer selections through NavigationDrawerCallbacks and hosts the list fragment in
 * R.id.container.
 */
public class TrainingScheduleListNavDrawerActivity extends AppCompatActivity implements
NavigationDrawerFragment.NavigationDrawerCallbacks {

    public ListView mListView;
    public static TrainingScheduleListNavDrawerActivity instance;
    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Holds the root view of the most recently created PlaceholderFragment, replaced on every
     * onCreateView.
     */
    public static View activityRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);

        // Set on every create. The adapter reads it for localized month and year strings.
        instance = this;

        // Kept so restoreActionBar can put the activity's own title back.
        mTitle = getTitle();
    }

    /**
     * The drawer position is zero-based and the section number is one-based, so position 0 becomes
     * section 1. Because replace removes the previous fragment, every selection builds a fresh
     * list from the shared events.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Needs a theme that provides an action bar, because the result of getSupportActionBar is used
     * without a null check.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Runs each time the activity returns to the foreground, so the drawer's static current page
     * is reset to the schedule even after another screen changed it.
     */
    @Override
    public void onResume() {
        super.onResume();
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.schedule;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Any item other than settings is passed to the default handling, which includes Home/Up.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the month-grouped event list and wires the header buttons each time its view is
     * created.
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
            // The section number is stored in the arguments bundle instead of a field, so it
            // survives when the framework recreates the fragment through the empty constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public no-argument constructor, which the framework requires to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(
                    R.layout.activity_training_schedule_list_nav_drawer, container, false);
            activityRootView = rootView;

            Button returnBtn = (Button) activityRootView.findViewById(R.id.calendar_list_grid_button);
            // Finishes this activity before starting the grid view, so the two schedule screens
            // replace each other instead of stacking, and FLAG_ACTIVITY_NO_ANIMATION suppresses
            // the transition.
            returnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ffff", "asdfads");
                    PlaceholderFragment.this.getActivity().finish();
                    Intent intent = new Intent(PlaceholderFragment.this.getContext(), TrainingScheduleNavDrawerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    PlaceholderFragment.this.startActivity(intent);
                }
            });

            ImageView bttn = (ImageView) activityRootView.findViewById(R.id.vt_navDrawerBttn);

            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Servicess", "Serviceesssss");
                    // Uses the fragment's own activity because the drawer layout belongs to the
                    // activity, not to this fragment's view.
                    DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            ImageView submit_reply_adhoc_btn = (ImageView) rootView.findViewById(R.id.submit_reply_adhoc_btn);
            // INVISIBLE rather than GONE keeps the button's space in the layout; its listener
            // below is still attached.
            submit_reply_adhoc_btn.setVisibility(View.INVISIBLE);
            submit_reply_adhoc_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In offline mode only a toast is shown and the adhoc submit screen is not
                    // opened.
                    if (ConnectionController.isOfflineMode) {
                        Toast.makeText(PlaceholderFragment.this.getActivity(), R.string.offline_mode_cant_use , Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(PlaceholderFragment.this.getActivity(), AdhocSubmitNavDrawerActivity.class);
                        startActivity(intent);
                    }
                }
            });


            ListView mListView = (ListView) rootView.findViewById(R.id.vt_tip_list);
            SubmitReplyAdapter mTipsAdapter = new SubmitReplyAdapter(getContext(), R.layout.vt_hints_item);

            // Compares start times only, and Collections.reverseOrder turns this into descending
            // order.
            final Comparator<ScheduledEvent> compareByDate = new Comparator<ScheduledEvent>() {
                @Override
                public int compare(ScheduledEvent lhs, ScheduledEvent rhs) {
                    return  lhs.timeFrom.compareTo(rhs.timeFrom);
                }
            };
            // Sorts the shared list in place, so every other reader of allScheduledEvent sees the
            // new order. For example, events starting at 18:00 and 09:00 on the same day end up
            // with 18:00 first.
            Collections.sort(ConnectionController.allScheduledEvent, Collections.reverseOrder(compareByDate));

            Log.d("TIMETIME", (new Date()).getTime() + " current");

            // last event actually shown in the list, used to decide where month dividers go
            ScheduledEvent lastShownEvent = null;
            for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++ ) {
                ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
                Log.d("TIMETIME", scheduledEvent.onDate.getTime() + " event");
                // Adhoc events are skipped entirely and never reach the list.
                if (!scheduledEvent.adhoc) {
                    Log.d("TIMETIME", "here");
                    SubmitReplyItem item = new SubmitReplyItem();
                    item.id = scheduledEvent.id;
                    // The row text becomes start-end plus sport, for example "09:00-10:30 Swim".
                    StringBuilder stringBuilder = new StringBuilder();
                    DateFormat outFormat = new SimpleDateFormat("HH:mm");
                    stringBuilder.append(outFormat.format(scheduledEvent.timeFrom));
                    stringBuilder.append("-");
                    stringBuilder.append(outFormat.format(scheduledEvent.timeEnd));
                    stringBuilder.append(" ");
                    stringBuilder.append(scheduledEvent.sportType);
                    item.tipValue = stringBuilder.toString();
                    item.tipColor = scheduledEvent.color;
                    item.tipDate = scheduledEvent.onDate;
                    item.isDivider = false;
                    // The adapter is empty only before the first shown event, so lastShownEvent is
                    // non-null whenever this branch reads it. The first event always gets a
                    // divider. After that, a divider is added when the year or the month differs
                    // from the previous shown event. The year check covers March 2016 followed by
                    // March 2015, where the months match.
                    if (mTipsAdapter.getCount() != 0) {
                        if (lastShownEvent.onDate.getYear() != scheduledEvent.onDate.getYear()) {
                            SubmitReplyItem dividerItem = new SubmitReplyItem();
                            // The deprecated Date constructor takes year minus 1900 and a
                            // zero-based month, the same units getYear and getMonth return, so the
                            // divider lands on the first day of the event's month.
                            Date dividerDate = new Date(scheduledEvent.onDate.getYear(), scheduledEvent.onDate.getMonth(), 1);
                            dividerItem.isDivider = true;
                            dividerItem.tipDate = dividerDate;
                            mTipsAdapter.add(dividerItem);
                        } else if (lastShownEvent.onDate.getMonth() != scheduledEvent.onDate.getMonth()) {
                            SubmitReplyItem dividerItem = new SubmitReplyItem();
                            Date dividerDate = new Date(scheduledEvent.onDate.getYear(), scheduledEvent.onDate.getMonth(), 1);
                            dividerItem.isDivider = true;
                            dividerItem.tipDate = dividerDate;
                            mTipsAdapter.add(dividerItem);
                        }
                    } else {
                        SubmitReplyItem dividerItem = new SubmitReplyItem();
                        Date dividerDate = new Date(scheduledEvent.onDate.getYear(), scheduledEvent.onDate.getMonth(), 1);
                        dividerItem.isDivider = true;
                        dividerItem.tipDate = dividerDate;
                        mTipsAdapter.add(dividerItem);
                    }
                    mTipsAdapter.add(item);
                    lastShownEvent = scheduledEvent;
                }
            }

            // This local ListView, not the activity's mListView field, is the one that receives
            // the adapter.
            mListView.setAdapter(mTipsAdapter);

            // When any event is shown, row 0 is always a divider, because a divider is added
            // before the first event.
            mListView.setItemChecked(0, true);

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }



    }

    /**
     * Serves two row kinds from one list: month dividers and tappable event rows.
     */
    public static class SubmitReplyAdapter extends ArrayAdapter<SubmitReplyItem> {

        public SubmitReplyAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            SubmitReplyItem submitReplyItem = getItem(position);
            if(submitReplyItem.isDivider) {
                // A tag of false marks a divider view and true marks an event view. A recycled
                // view is reused only when its tag matches the row kind; otherwise a new view is
                // inflated. The cast assumes every recycled view came from this adapter with a
                // Boolean tag.
                if (v == null || (Boolean) v.getTag()) {

                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.submit_reply_divider, null);

                    v.setTag(false);
                }
                TextView dateText = (TextView) v.findViewById(R.id.date_text);
                Calendar cal = new GregorianCalendar();
                // getYear and getMonth are offset, so a date in March 2016 gives _year 2016 and
                // month 3.
                int _year = submitReplyItem.tipDate.getYear() + 1900;
                int month = submitReplyItem.tipDate.getMonth() + 1;
                // Dividers in the current calendar year show only the month, such as "3" followed
                // by the month string. Other years prefix the year and the year string.
                if (cal.get(Calendar.YEAR) == _year) {
                    dateText.setText(month + TrainingScheduleListNavDrawerActivity.instance.getString(R.string.month));
                } else {
                    dateText.setText(_year + TrainingScheduleListNavDrawerActivity.instance.getString(R.string.year) + month + TrainingScheduleListNavDrawerActivity.instance.getString(R.string.month));
                }
            } else {
                if (v == null || !(Boolean) v.getTag()) {

                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.submit_reply_item, null);

                    v.setTag(true);
                }

                View submitLL = v.findViewById(R.id.submit_linear_layout);
                TextView textReplyRow = (TextView) submitLL.findViewById(R.id.submit_reply_text);
                textReplyRow.setText(getItem(position).tipValue);
                ImageView textReplyColor = (ImageView) v.findViewById(R.id.submit_reply_color);

                // tipColor must be non-null, because switching on a null String throws. Codes
                // other than these four clear the image.
                switch (getItem(position).tipColor) {
                    case "Y":
                        textReplyColor.setImageResource(R.drawable.calendar_code1);
                        break;
                    case "B":
                        textReplyColor.setImageResource(R.drawable.calendar_code3);
                        break;
                    case "G":
                        textReplyColor.setImageResource(R.drawable.calendar_code5);
                        break;
                    case "R":
                        textReplyColor.setImageResource(R.drawable.calendar_code2);
                        break;
                    default:
                        textReplyColor.setImageDrawable(null);
                        break;
                }
                // A new listener is set on each bind, so a recycled view always carries the id of
                // the row it now shows, not a stale one.
                SubmitReplyItemListener submitReplyItemListener = new SubmitReplyItemListener();
                submitReplyItemListener.id = getItem(position).id;
                v.setOnClickListener(submitReplyItemListener);
                // Produces day and month only, so 5 March becomes "05/03".
                SimpleDateFormat df = new SimpleDateFormat("dd/MM");

                String formatedDate = df.format(getItem(position).tipDate);

                View submit_relative_ll = v.findViewById(R.id.submit_relative_layout);
                TextView textReplyDate = (TextView) submit_relative_ll.findViewById(R.id.submit_reply_date);
                textReplyDate.setText(formatedDate);

            }

            // returns the view for the current row
            return v;

        }
        /**
         * Carries one event id and opens the detail screen for it.
         */
        public class SubmitReplyItemListener implements View.OnClickListener{

            int id;
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TrainingInfoNavDrawerActivity.class);
                int size = ConnectionController.allScheduledEvent.size();
                ScheduledEvent scheduledEvent = null;
                // Does a linear search of the shared list by id. If the event is no longer there,
                // for example because the list changed after the row was drawn, the click does
                // nothing.
                for(int i = 0; i < size; i++){
                    if(ConnectionController.allScheduledEvent.get(i).id == id){
                        scheduledEvent = ConnectionController.allScheduledEvent.get(i);
                        break;
                    }
                }
                if(scheduledEvent != null){
                    intent.putExtra("id", id);
                    DateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy");
                    // The date extra uses "dd-MM-yyyy", which differs from the "dd/MM" format
                    // shown in the row.
                    intent.putExtra("date", outFormat.format(scheduledEvent.onDate));
                    outFormat = new SimpleDateFormat("HH:mm");
                    int duration = scheduledEvent.duration;
                    String minutesStr = getContext().getString(R.string.minutes);
                    intent.putExtra("time", outFormat.format( scheduledEvent.timeFrom));
                    intent.putExtra("sport", scheduledEvent.sportType);
                    // The duration in minutes is joined directly to the localized minutes string,
                    // so 45 becomes "45" followed by that string.
                    intent.putExtra("duration", duration + minutesStr);
                    intent.putExtra("color", scheduledEvent.color);
                    Log.e("Color", "scheduledEvent.color="+scheduledEvent.color);
                    getContext().startActivity(intent);
                }
            }
        }
    }



    /**
     * One list row. A divider sets only isDivider and tipDate, the first day of its month. An
     * event row sets every field, and its id links back to the event in
     * ConnectionController.allScheduledEvent.
     */
    public static class SubmitReplyItem {
        Date tipDate;
        String tipValue;
        String tipColor;
        boolean isDivider;
        int id;
    }
}
