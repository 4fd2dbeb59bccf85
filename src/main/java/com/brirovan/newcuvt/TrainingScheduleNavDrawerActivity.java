/*
 * Hosts the schedule page inside the drawer layout. NavigationDrawerFragment's creation calls
 * onNavigationDrawerItemSelected(0), which places a PlaceholderFragment in R.id.container. The
 * fragment keeps the shown month and selected day as its own state, set once from the launching
 * intent. Each navigation step (previous or next month, tapping a day, returning to the screen)
 * calls showMonth, which rebuilds the grid and the day list from
 * ConnectionController.allScheduledEvent. CalendarAdapter draws cells from the per-day event table
 * that showMonth builds, and the day list reuses the list screen's adapter and rows. The statics
 * expose this activity and its last inflated page.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;


/**
 * Month grid of the training schedule inside the navigation drawer. Each day shows its events'
 * colour codes; choosing a day lists that day's events below the grid, and choosing an event opens
 * TrainingInfoNavDrawerActivity. Extra "date" ("year-month-day", month 0-based) picks the month and
 * day shown; without it, today.
 */
public class TrainingScheduleNavDrawerActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Read by the fragment's drawer button at click time to find the drawer layout.
     */
    public static TrainingScheduleNavDrawerActivity instance;
    /**
     * Replaced each time the fragment inflates its view, so it holds the newest page's root.
     */
    public static View activityRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);
        instance = this;
        Intent intent = getIntent();

        // The before-training notification can open this screen before anything loaded the
        // schedule.
        ConnectionController.LoadScheduledEventIfNull();
        try {
            // A failure to load the account is printed and ignored, so the schedule still opens.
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
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing the container's content means a repeated selection leaves a single page rather
        // than stacking fragments.
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marking schedule as current makes choosing it in the drawer only close the drawer.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.schedule;
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        // first day of the month shown
        private Calendar shownMonth;
        // day of the month whose events are listed, 0 for none
        private int selectedDay;
        /**
         * Kept so showMonth, which runs from click handlers and onResume, can reach the grid and
         * the list.
         */
        private View rootView;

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
            rootView = inflater.inflate(R.layout.activity_training_schedule_nav_drawer, container, false);
            activityRootView = rootView;

            // Without a "date" extra, the calendar starts at today.
            Calendar chosen = new GregorianCalendar();
            Intent intent = getActivity().getIntent();
            if (intent.hasExtra("date")) {
                // The parts go to GregorianCalendar unchanged, so a month part of 0 is January and
                // 11 is December. A value with fewer than three parts, or with a part that is not
                // a number, throws here, and nothing in this method catches it.
                String[] date = intent.getStringExtra("date").split("-");
                chosen = new GregorianCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
            }
            // Pinned to the first of the month, so DAY_OF_WEEK in showMonth gives the weekday on
            // which the month starts.
            shownMonth = new GregorianCalendar(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), 1);
            // The chosen day starts selected, so its events are listed on the first showMonth.
            selectedDay = chosen.get(Calendar.DAY_OF_MONTH);

            Button bttn = (Button) rootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrawerLayout mDrawerLayout = (DrawerLayout) instance.findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            Button listBtn = (Button) rootView.findViewById(R.id.calendar_list_grid_button);
            listBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes before the list starts, as the list's grid button does the other way.
                    PlaceholderFragment.this.getActivity().finish();
                    Intent intent = new Intent(PlaceholderFragment.this.getContext(), TrainingScheduleListNavDrawerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    PlaceholderFragment.this.startActivity(intent);
                }
            });

            Button adhocBtn = (Button) rootView.findViewById(R.id.submit_reply_adhoc_btn);
            adhocBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ad hoc submission is refused in offline mode with a toast.
                    if (ConnectionController.isOfflineMode) {
                        Toast.makeText(getActivity(), R.string.offline_mode_cant_use, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), AdhocSubmitNavDrawerActivity.class);
                    startActivity(intent);
                }
            });

            Button prevBtn = (Button) rootView.findViewById(R.id.calendar_prev_month_btn);
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar.add carries across years, so stepping back from January shows
                    // December of the year before.
                    shownMonth.add(Calendar.MONTH, -1);
                    // Clearing the selection means a newly shown month lists no day's events until
                    // a day is tapped.
                    selectedDay = 0;
                    showMonth();
                }
            });

            Button nextBtn = (Button) rootView.findViewById(R.id.calendar_next_month_btn);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shownMonth.add(Calendar.MONTH, 1);
                    selectedDay = 0;
                    showMonth();
                }
            });

            GridView gridView = (GridView) rootView.findViewById(R.id.calendar_grid);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid items are the Integer day numbers that showMonth added.
                    int day = (Integer) parent.getItemAtPosition(position);
                    // Cells before the first of the month hold 0.
                    if (day > 0) {
                        selectedDay = day;
                        showMonth();
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilt on every return, so replies made meanwhile show their new colours.
            showMonth();
        }

        /**
         * Fills the grid with the shown month's days and their events, and the list below it with
         * the selected day's events in time order.
         */
        private void showMonth() {
            int year = shownMonth.get(Calendar.YEAR);
            int month = shownMonth.get(Calendar.MONTH);
            TextView monthText = (TextView) rootView.findViewById(R.id.calendar_month_text);
            // The month field counts from 0, so one is added for display.
            monthText.setText(year + getString(R.string.year) + (month + 1) + getString(R.string.month));

            // events of the shown month by day of the month, each day in time order
            int dayCount = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Index 0 is padding so that day d sits at index d; a 30-day month gets 31 lists.
            ArrayList<ArrayList<ScheduledEvent>> dayEvents = new ArrayList<ArrayList<ScheduledEvent>>();
            for (int d = 0; d <= dayCount; d++) {
                dayEvents.add(new ArrayList<ScheduledEvent>());
            }
            Calendar eventDay = new GregorianCalendar();
            for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++) {
                ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
                eventDay.setTime(scheduledEvent.onDate);
                // Events outside the shown year and month are skipped, and eventDay is reused for
                // each event.
                if (eventDay.get(Calendar.YEAR) == year && eventDay.get(Calendar.MONTH) == month) {
                    dayEvents.get(eventDay.get(Calendar.DAY_OF_MONTH)).add(scheduledEvent);
                }
            }
            Comparator<ScheduledEvent> compareByTime = new Comparator<ScheduledEvent>() {
                @Override
                public int compare(ScheduledEvent lhs, ScheduledEvent rhs) {
                    // Collections.sort is stable, so events with the same start time keep their
                    // order in allScheduledEvent.
                    return lhs.timeFrom.compareTo(rhs.timeFrom);
                }
            };
            for (int d = 1; d <= dayCount; d++) {
                Collections.sort(dayEvents.get(d), compareByTime);
            }

            // Sunday first: blank cells up to the first day's weekday.
            CalendarAdapter calendarAdapter = new CalendarAdapter(getContext(), dayEvents, selectedDay);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a month starting on
            // Wednesday (4) gets three blank cells.
            int blanks = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            for (int i = 0; i < blanks; i++) {
                // The 0 cells draw empty and are ignored by the grid's click handler.
                calendarAdapter.add(0);
            }
            for (int d = 1; d <= dayCount; d++) {
                calendarAdapter.add(d);
            }
            GridView gridView = (GridView) rootView.findViewById(R.id.calendar_grid);
            gridView.setAdapter(calendarAdapter);

            // The list screen's adapter gives the same rows and opens the detail with the same
            // extras.
            TrainingScheduleListNavDrawerActivity.SubmitReplyAdapter dayAdapter =
                    new TrainingScheduleListNavDrawerActivity.SubmitReplyAdapter(getContext(), R.layout.submit_reply_item);
            // A selectedDay of 0 lists nothing. The upper bound keeps any day past the month's end
            // from indexing beyond the table.
            if (selectedDay > 0 && selectedDay <= dayCount) {
                // Times show in 24-hour form, so a row reads like "07:30-08:15" followed by the
                // sport type.
                DateFormat outFormat = new SimpleDateFormat("HH:mm");
                ArrayList<ScheduledEvent> events = dayEvents.get(selectedDay);
                for (int i = 0; i < events.size(); i++) {
                    ScheduledEvent scheduledEvent = events.get(i);
                    TrainingScheduleListNavDrawerActivity.SubmitReplyItem item = new TrainingScheduleListNavDrawerActivity.SubmitReplyItem();
                    item.id = scheduledEvent.id;
                    item.tipValue = outFormat.format(scheduledEvent.timeFrom) + "-"
                            + outFormat.format(scheduledEvent.timeEnd) + " " + scheduledEvent.sportType;
                    item.tipColor = scheduledEvent.color;
                    item.tipDate = scheduledEvent.onDate;
                    // Every row here is an event; the day list never contains divider rows.
                    item.isDivider = false;
                    dayAdapter.add(item);
                }
            }
            ListView listView = (ListView) rootView.findViewById(R.id.calendar_day_event_list);
            listView.setAdapter(dayAdapter);
        }
    }

    /**
     * One cell per day of the month (0 for the blank cells before the first): the day number over
     * one colour dot per event, the selected day highlighted.
     */
    public static class CalendarAdapter extends ArrayAdapter<Integer> {
        /**
         * The table from showMonth, indexed by day of the month, with each day's events in
         * start-time order.
         */
        private ArrayList<ArrayList<ScheduledEvent>> dayEvents;
        private int selectedDay;

        public CalendarAdapter(Context context, ArrayList<ArrayList<ScheduledEvent>> dayEvents, int selectedDay) {
            // The layout is passed to the superclass, but getView inflates calendar_day_item
            // itself.
            super(context, R.layout.calendar_day_item);
            this.dayEvents = dayEvents;
            this.selectedDay = selectedDay;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled cell is reused, which is why its day text, background and dots are all
            // reset below.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.calendar_day_item, parent, false);
            }
            int day = getItem(position);
            TextView dayText = (TextView) v.findViewById(R.id.calendar_day_text);
            dayText.setText(day > 0 ? String.valueOf(day) : "");
            // Only a real day equal to selectedDay gets the opaque ARGB highlight; blank cells
            // stay transparent even when selectedDay is 0.
            v.setBackgroundColor(day > 0 && day == selectedDay ? 0xFFFFE0B2 : Color.TRANSPARENT);

            LinearLayout dots = (LinearLayout) v.findViewById(R.id.calendar_day_dots);
            // Clearing the dots first stops a recycled cell from keeping the previous day's dots.
            dots.removeAllViews();
            if (day > 0) {
                // The dots are 8 dp converted to pixels, so a density of 2.0 gives 16-pixel dots.
                int size = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                ArrayList<ScheduledEvent> events = dayEvents.get(day);
                for (int i = 0; i < events.size(); i++) {
                    int drawable;
                    // Same colour codes as the list screens; other codes get no dot.
                    switch (events.get(i).color) {
                        case "Y":
                            drawable = R.drawable.calendar_code1;
                            break;
                        case "R":
                            drawable = R.drawable.calendar_code2;
                            break;
                        case "B":
                            drawable = R.drawable.calendar_code3;
                            break;
                        case "G":
                            drawable = R.drawable.calendar_code5;
                            break;
                        default:
                            // Continue moves on to the next event, so a code outside Y, R, B and G
                            // adds no dot.
                            continue;
                    }
                    ImageView dot = new ImageView(getContext());
                    dot.setImageResource(drawable);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    // These margins are raw pixels, not dp, unlike the dot size.
                    params.setMargins(1, 1, 1, 1);
                    dots.addView(dot, params);
                }
            }
            return v;
        }
    }
}
