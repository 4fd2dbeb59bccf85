/*
 * Builds a day-by-day sport report in an expandable list, inside an activity that hosts a
 * navigation drawer. When a drawer item is picked, the activity swaps in a new
 * PlaceholderFragment. The fragment fills a ReportAllAdapter with one group per day: either the
 * last seven days, or the days of a month chosen in a spinner. For each day, addParent takes
 * heart-rate minutes from RecordIOService and scheduled events from ConnectionController. It
 * groups consecutive minutes at or above a target heart rate into sessions, adds events that do
 * not overlap them, and stores the rows sorted with a target/actual summary row. The fragment
 * reaches the activity and its own root view through static fields.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ReportAllNavDrawerActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Set in onCreate. The fragment's drawer button finds drawer_layout through this field at
     * click time, so it refers to the most recently created activity.
     */
    public static ReportAllNavDrawerActivity instance;

    /**
     * Assigned by PlaceholderFragment.onCreateView, so it holds the fragment's inflated layout,
     * not the activity's.
     */
    public static View activityRootView;
    public VTTipsAdapter mTipsAdapter;
    public ListView mListView;
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    private Calendar today;

    public ReportAllNavDrawerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);


        // Must be set before the fragment's drawer button is tapped, because the click handler
        // reads it.
        instance = this;

        // Captures the title once, so restoreActionBar shows the title the activity had at
        // creation.
        mTitle = getTitle();

        today = new GregorianCalendar();

    }

    /**
     * The drawer reports a zero-based position, which becomes a one-based section number. Each
     * selection builds a new fragment, so the report list is rebuilt from scratch.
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
     * Puts the action bar back to standard navigation and shows the title saved in onCreate.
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

        // Writes the drawer fragment's shared static page marker on every resume, not only on
        // create, so it is set again whenever this activity returns to the front.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.activity;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row of a day's report: either a sport session or the daily calorie summary.
     */
    public static class MyClass {
        /**
         * Session rows carry start and end times. The summary row leaves both null, which the sort
         * in addParent uses to place it last.
         */
        public Date startTime;
        public Date endTime;
        public String sportName;
        public int calories;
        public boolean adhoc;

        /**
         * Holds -1 on session rows; getChildView uses caloriesTarget == -1 to choose the session
         * layout over the summary layout.
         */
        public int caloriesTarget, caloriesUsed;

        public MyClass(Date startTime, Date endTime, String sportName, int calories, boolean adhoc) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.sportName = sportName;
            this.calories = calories;

            // Marks this row as a session rather than the daily summary.
            caloriesTarget = caloriesUsed = -1;
            this.adhoc = adhoc;
        }

        /**
         * Builds the summary row. Its dates and sportName stay null, so only the summary layout,
         * which does not read them, may display it.
         */
        public MyClass(int caloriesTarget, int caloriesUsed) {
            this.caloriesTarget = caloriesTarget;
            this.caloriesUsed = caloriesUsed;
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String TAG = ReportAllNavDrawerActivity.class.getSimpleName();

        /**
         * Number of days shown in the default view: today and the six days before it.
         */
        private static int initialListCount = 7;
        /**
         * Number of further days that additems appends after the existing groups.
         */
        private static int refreshAddCount = 10;
        private ExpandableListView mListView;
        private boolean flag_loading = false;

        private ReportAllAdapter myAdapter;
        private Spinner leftSpinner;

        /**
         * Returns a new instance of this fragment for the given section number.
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
            // The same view is stored in the static activityRootView and used below to find the
            // drawer button.
            View rootView = inflater.inflate(R.layout.activity_report_all_nav_drawer, container, false);
            activityRootView = rootView;
            ImageView bttn = (ImageView) activityRootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Servicess", "Serviceesssss");
                    // Looks up the drawer through the static activity reference each time the
                    // button is clicked, then slides it open from the left.
                    DrawerLayout mDrawerLayout = (DrawerLayout) instance.findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            mListView = (ExpandableListView) rootView.findViewById(R.id.report_all_list);
            myAdapter = new ReportAllAdapter();
            // The adapter must get its inflater before the list asks it for views.
            myAdapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());

            // Fills the adapter before it is attached; every call adds seven groups, so group 0
            // exists for expandGroup below.
            addInitialItems();
            mListView.setAdapter(myAdapter);
            //for not to have group indicator symbol if have child
            mListView.setGroupIndicator(null);
            mListView.expandGroup(0);
            leftSpinner = (Spinner) rootView.findViewById(R.id.report_all_left_spinner);
            // Runs after leftSpinner is found, because it installs the spinner's adapter and
            // listener. It also needs myAdapter and mListView, which the listener replaces and
            // uses.
            calculateSportedDays();

            return rootView;
        }

        /**
         * Walks back one day at a time from the current moment to the earliest known data,
         * counting per calendar month the days with at least 0.5 sport calories. It then fills the
         * spinner with a fixed first entry followed by one "yyyy-MM (n)" entry per month, newest
         * month first.
         */
        private void calculateSportedDays() {
            Calendar now = new GregorianCalendar();
            long latest = now.getTimeInMillis();

            // Starts from now; if the record service is running and has an oldest record, its time
            // becomes the lower bound.
            Item oldestItem = RecordIOService.instance != null ? RecordIOService.instance.getOldestItem() : null;
            if (oldestItem != null) {
                latest = oldestItem.getDatetime();
            }

            ConnectionController.LoadScheduledEventIfNull();
            if (ConnectionController.allScheduledEvent != null && !ConnectionController.allScheduledEvent.isEmpty()) {
                // Only the first scheduled event is compared, so the list's order decides which
                // event date can pull the bound earlier.
                latest = Math.min(latest, ConnectionController.allScheduledEvent.get(0).onDate.getTime());
            }

            // Moves the bound back one day because the loop steps from the current time of day.
            // For example, with the oldest record at 10:00 and the current time 08:00, that day is
            // visited at 08:00, which is before 10:00. Without this shift the oldest day would be
            // skipped.
            latest -= 24 * 60 * 60 * 1000;
            HashMap<String, Integer> map = new HashMap<String, Integer>();

            Calendar temp = new GregorianCalendar();

            SimpleDateFormat myDF = new SimpleDateFormat("yyyy-MM");

            // count the days with sport per month, walking back from today
            while (temp.getTimeInMillis() >= latest) {
                // Uses the same 0.5 threshold as addItemsByMonth, so a month's count matches the
                // groups it would show.
                if (ReportActivity.getSportCalories(temp.getTimeInMillis()) >= 0.5f) {

                    // The key is year and month, so each day adds to its month's count. For
                    // example, four qualifying days in one month give that key the value 4.
                    String key = myDF.format(temp.getTime());
                    if (map.containsKey(key))
                        map.put(key, map.get(key) + 1);
                    else
                        map.put(key, 1);
                }

                temp.add(Calendar.DATE, -1);
                Log.d(TAG, "temp: " + temp.getTimeInMillis());
            }

            ArrayList<String> resultList = new ArrayList<String>();
            // HashMap iteration order is arbitrary, so the entries are sorted afterwards.
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                resultList.add(key + " (" + value + ")");
            }

            // Keys are zero-padded "yyyy-MM", so plain string order is chronological. Keys are
            // unique, so the " (n)" suffix never decides the order, and reverse order puts the
            // newest month first.
            Collections.sort(resultList, Collections.reverseOrder());
            // Inserted after sorting so the label stays at position 0, which the listener maps to
            // the seven-day view.
            resultList.add(0, "最近七日運動記錄");

            ArrayAdapter<String> leftAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, resultList);
            leftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            leftSpinner.setAdapter(leftAdapter);

            leftSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemSelected position: " + position);
                    // A fresh adapter discards the old groups, so addInitialItems counts its day
                    // offsets from zero again.
                    myAdapter = new ReportAllAdapter();
                    myAdapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());
                    mListView.setAdapter(myAdapter);
                    mListView.setGroupIndicator(null);
                    if (position == 0)
                        addInitialItems();
                    else {
                        // The first seven characters are the "yyyy-MM" key; the count suffix is
                        // dropped before parsing.
                        String timeStr = ((String) parent.getItemAtPosition(position)).substring(0, 7);

                        Log.d(TAG, "getItemAtPosition: " + ((String) parent.getItemAtPosition(position)) + " timeStr:" + timeStr);

                        SimpleDateFormat myDF = new SimpleDateFormat("yyyy-MM");
                        try {
                            // Parsing a year-month yields midnight on the first day of that month
                            // in the default time zone.
                            Date date = myDF.parse(timeStr);
                            addItemsByMonth(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    //for to have expand group automatically
                    mListView.expandGroup(0);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * Adds one group per day of the month that has at least 0.5 sport calories, starting from
         * the last day and working back to the first, so the newest day comes first. Each added
         * day runs the full report computation in addParent.
         */
        public void addItemsByMonth(Date date) {
            Calendar tmp = new GregorianCalendar();
            tmp.setTime(date);

            // Gives 28 to 31, depending on the month and year. For a 30-day month, days 30 down to
            // 1 are checked.
            int daysInMonth = tmp.getActualMaximum(Calendar.DATE);
            tmp.set(Calendar.DATE, daysInMonth);

            while (true) {
                // Only days with at least 0.5 sport calories get a group in the month view, as
                // counted for the spinner.
                if (ReportActivity.getSportCalories(tmp.getTimeInMillis()) >= 0.5f) {
                    DateAndReport item = new DateAndReport();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    item.tipDate = tmp.getTime();
                    item.tipValue = "" + dateFormat.format(tmp.getTime());
                    myAdapter.addParent(item);
                    myAdapter.notifyDataSetChanged();
                }
                // Stops after checking day 1 and before stepping back, so the previous month is
                // never visited.
                if (tmp.get(Calendar.DATE) == 1)
                    break;

                tmp.add(Calendar.DATE, -1);
            }

            // Each call starts its own Timer, whose task clears flag_loading 500 ms later on the
            // timer's thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flag_loading = false;
                }
            }, 500);
        }


        /**
         * Each pass offsets today by the current group count. With an empty adapter this adds
         * today, yesterday and so on back to six days ago, each with its full report computed on
         * the calling thread.
         */
        public void addInitialItems() {
                    for (int i = 0; i < initialListCount; i++) {
                        DateAndReport item = new DateAndReport();
                        Calendar time = new GregorianCalendar();
                        time.add(Calendar.DATE, myAdapter.getGroupCount() * -1);
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        item.tipDate = time.getTime();
                        item.tipValue = "" + dateFormat.format(time.getTime());
                        myAdapter.addParent(item);
                        myAdapter.notifyDataSetChanged();
                    }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flag_loading = false;
                }
            }, 500);
            Log.d(TAG, "additems: ");
        }

        /**
         * Appends ten more days, continuing from the existing group count. For example, with seven
         * groups already present, it adds the days from 7 to 16 days before today.
         */
        public void additems() {
            for (int i = 0; i < refreshAddCount; i++) {
                DateAndReport item = new DateAndReport();
                Calendar time = new GregorianCalendar();
                time.add(Calendar.DATE, myAdapter.getGroupCount() * -1);
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                item.tipDate = time.getTime();
                item.tipValue = "" + dateFormat.format(time.getTime());
                myAdapter.addParent(item);
                myAdapter.notifyDataSetChanged();
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flag_loading = false;
                }
            }, 500);
            Log.d(TAG, "additems: ");
        }
    }

    /**
     * One list group: the day it covers, and that day as "yyyy-MM-dd" text shown as the group
     * title.
     */
    public static class DateAndReport {
        Date tipDate;
        String tipValue;
    }

    /**
     * parentItems and childtems run in parallel. addParent appends to both, so childtems at index
     * i holds the rows for group i.
     */
    public static class ReportAllAdapter extends BaseExpandableListAdapter {
        private static final String TAG = ReportAllAdapter.class.getSimpleName();
        private LayoutInflater inflater;
        private Activity activity;
        private ArrayList<DateAndReport> parentItems = new ArrayList<DateAndReport>();
        /**
         * Each element is an ArrayList of MyClass rows. The child methods read it with a raw cast.
         */
        private ArrayList<Object> childtems = new ArrayList<Object>();
        /** Calories of the last day added: its measured sessions and every recorded minute, without and with the kept scheduled events. */
        float sessionCalories, minuteCalories, sportCalories, allCalories;

        /**
         * Must be called before the list requests any group or child view, since both view methods
         * inflate through this inflater.
         */
        public void setInflater(LayoutInflater inflater, Activity activity) {
            this.inflater = inflater;
            this.activity = activity;
        }

        /**
         * Computes one day's report and appends it as a group. The day runs from local midnight to
         * the next midnight. Events on that date supply the calorie target, and recorded minutes
         * at or above the target heart rate form sessions. Scheduled events that do not overlap a
         * session are added. The rows are sorted by start time, with the summary last.
         */
        public void addParent(DateAndReport obj) {
            parentItems.add(obj);

            int weight;
            try {
                // Falls back to 50 if the account data has no usable weight.
                weight = ConnectionController.AccountData.getInt("weight");
            } catch (JSONException e) {
                weight = 50;
                e.printStackTrace();
            }

            Calendar start = new GregorianCalendar();
            start.setTime(obj.tipDate);

            // Truncates to local midnight. The end is a clone moved by one calendar day, so it is
            // the next midnight even on a day with a clock change.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end;
            end = (Calendar) start.clone();
            end.add(Calendar.DATE, 1);

            Log.d(TAG, "oncreate: start:" + start.getTimeInMillis() + " end:" + end.getTimeInMillis());

            ArrayList<ScheduledEvent> eventList = new ArrayList<ScheduledEvent>();
            int targetKcal = 0;
            for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Log.d(TAG, "allScheduledEvent: " + simpleDateFormat.format(ConnectionController.allScheduledEvent.get(i).onDate) + " start:" + simpleDateFormat.format(start.getTime()));
                // Compares Date's year (counted from 1900), month and day with the Calendar
                // fields, both in the default time zone, to pick the events on this day.
                if (ConnectionController.allScheduledEvent.get(i).onDate.getYear() + 1900 == start.get(Calendar.YEAR)
                        && ConnectionController.allScheduledEvent.get(i).onDate.getMonth() == start.get(Calendar.MONTH)
                        && ConnectionController.allScheduledEvent.get(i).onDate.getDate() == start.get(Calendar.DATE)) {
                    eventList.add(ConnectionController.allScheduledEvent.get(i));
                    // Only non-ad-hoc events add their kcal to the day's target.
                    if (!ConnectionController.allScheduledEvent.get(i).adhoc)
                        targetKcal += ConnectionController.allScheduledEvent.get(i).kcal;
                }
            }

            Log.d(TAG, "eventList.size() = " + eventList.size());

            List<Item> itemList;
            // Without the record service the day has no records, so it gets no sessions and no
            // minute calories.
            if (RecordIOService.instance != null)
                itemList = RecordIOService.instance.getItemListByStartAndEnd(start.getTimeInMillis(), end.getTimeInMillis());
            else
                itemList = new ArrayList<Item>();
            ArrayList<Item> sportItemList = new ArrayList<Item>();

            // Passes a clone, so the callee cannot move this method's start.
            int HRrest = ReportActivity.recalculateHRrest((Calendar) start.clone());

            Log.d(TAG, "oncreate: start:" + start.getTimeInMillis() + " end:" + end.getTimeInMillis());

            int age;
            try {
                // Any failure reading the age, not just a JSON error, falls back to 20.
                age = ConnectionController.AccountData.getInt("age");
            } catch (Exception e) {
                age = 20;
                e.printStackTrace();
            }
            Log.d(TAG, "age = " + age + " HRrest = " + HRrest);

            // Minutes whose heart rate reaches this value count as sport minutes.
            float expectedHR = Formula.getTargetExerciseHR(age, HRrest);

            Log.d(TAG, "expectedHR:" + expectedHR);
            for (int i = 0; i < itemList.size(); i++) {
                Item item = itemList.get(i);
                Calendar time = new GregorianCalendar();
                time.setTimeInMillis(item.getDatetime());
                int hbr = item.getHeartbeat();
                if (hbr >= expectedHR)
                    sportItemList.add(item);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Log.d(TAG, "time: " + simpleDateFormat.format(time.getTime()) + " hbr:" + hbr);
            }

            Log.d(TAG, "itemList.size()=" + itemList.size() + " sportItemList.size()=" + sportItemList.size());

            Calendar startDate = null;
            int highestHBR = 0;
            int totalHBR = 0;

            int tmpTotalHBR = 0;
            float totalCalories = 0;
            int duration = 0;
            int tmpHighest = 0;
            float tmpCalories = 0;

            ArrayList<ScheduledEvent> useList = new ArrayList<ScheduledEvent>();
            ArrayList<Calendar> startTimeList = new ArrayList<Calendar>();
            ArrayList<Integer> durList = new ArrayList<Integer>();
            ArrayList<Float> aveHboList = new ArrayList<Float>();
            ArrayList<Integer> highestHboList = new ArrayList<Integer>();
            ArrayList<Float> caloryList = new ArrayList<Float>();

            // group consecutive minutes of sport heart rate into sessions
            for (int i = 0; i < sportItemList.size(); i++) {
                Log.d(TAG, "sportItemList: " + sportItemList.get(i) + "");
                Item item = sportItemList.get(i);
                long timeInLong = item.getDatetime();
                int hbr = item.getHeartbeat();

                Calendar time = new GregorianCalendar();
                time.setTimeInMillis(timeInLong);

                if (highestHBR < hbr)
                    highestHBR = hbr;
                totalHBR += hbr;

                // Only the first sport minute takes this branch; later breaks in the run go
                // through the else branch.
                if (startDate == null) {
                    if (tmpHighest < hbr)
                        tmpHighest = hbr;
                    tmpTotalHBR += hbr;

                    startDate = time;
                    duration = 1;
                    tmpCalories = 0;
                    int maxHR = Formula.getMaxHR(age);
                    float HRR = Formula.getHRR(maxHR, HRrest);
                    float HRRpercent = Formula.getHRRpercent(hbr, HRrest, HRR);
                    float METS = Formula.getMETS(HRRpercent);
                    float cal_min = Formula.getKCalByMin(METS, 1, weight);
                    tmpCalories += cal_min;
                } else if (time.getTimeInMillis() - startDate.getTimeInMillis() == duration * 1000 * 60) {
                    if (highestHBR < hbr)
                        highestHBR = hbr;
                    if (tmpHighest < hbr)
                        tmpHighest = hbr;
                    tmpTotalHBR += hbr;

                    int maxHR = Formula.getMaxHR(age);
                    float HRR = Formula.getHRR(maxHR, HRrest);
                    float HRRpercent = Formula.getHRRpercent(hbr, HRrest, HRR);
                    float METS = Formula.getMETS(HRRpercent);
                    float cal_min = Formula.getKCalByMin(METS, 1, weight);
                    tmpCalories += cal_min;
                    duration += 1;
                } else {
                    startTimeList.add((Calendar) startDate.clone());
                    durList.add(duration);
                    aveHboList.add((float) tmpTotalHBR / duration);
                    highestHboList.add(tmpHighest);
                    caloryList.add(tmpCalories);
                    tmpCalories = 0;
                    int maxHR = Formula.getMaxHR(age);
                    float HRR = Formula.getHRR(maxHR, HRrest);
                    float HRRpercent = Formula.getHRRpercent(hbr, HRrest, HRR);
                    float METS = Formula.getMETS(HRRpercent);
                    float cal_min = Formula.getKCalByMin(METS, 1, weight);
                    tmpCalories += cal_min;
                    tmpTotalHBR = hbr;
                    tmpHighest = hbr;
                    startDate = time;
                    duration = 1;
                }
            }

            // Positive calories signal an open session. With no sport minutes nothing is stored,
            // and the null startDate is never read.
            if (tmpCalories > 0) {
                startTimeList.add((Calendar) startDate.clone());
                durList.add(duration);
                aveHboList.add((float) tmpTotalHBR / duration);
                highestHboList.add(tmpHighest);
                caloryList.add(tmpCalories);
            }

            ArrayList<MyClass> myList = new ArrayList<MyClass>();

            ArrayList<String> parents = new ArrayList<String>();
            ArrayList<Object> childern = new ArrayList<Object>();

            // Each stored session becomes a row. Its empty sportName later selects the heart icon,
            // and its end is the start plus its duration, so 10:00 with three minutes shows as
            // 10:00-10:03.
            for (int i = 0; i < caloryList.size(); i++) {
                Log.d(TAG, "log: " + caloryList.get(i) + ":" + durList.get(i) + ":" + aveHboList.get(i) + ":" + highestHboList.get(i));
                totalCalories += caloryList.get(i);
                parents.add(Integer.toString(startTimeList.get(i).get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(startTimeList.get(i).get(Calendar.MINUTE)) + "(" + durList.get(i) + "分鐘)");
                ArrayList<String> child = new ArrayList<String>();
                child.add("平均運動訓練心跳率: " + Integer.toString(Math.round(aveHboList.get(i))));
                child.add("最高運動訓練心跳率: " + Integer.toString(Math.round(highestHboList.get(i))));
                child.add("運動訓練消耗卡路里: " + Integer.toString(Math.round(caloryList.get(i))));
                childern.add(child);

                Calendar tmp = (Calendar) startTimeList.get(i).clone();
                tmp.add(Calendar.MINUTE, durList.get(i));
                myList.add(new MyClass(startTimeList.get(i).getTime(), tmp.getTime(), "", Math.round(caloryList.get(i)), false));
            }

            // Calories of the measured sessions alone, before any scheduled events are added.
            sessionCalories = totalCalories;

            // keep only scheduled events that do not overlap a measured session
            for (int i = 0; i < eventList.size(); i++) {
                ScheduledEvent event = eventList.get(i);
                Date timeFromA = event.timeFrom;
                // The event ends exMins minutes after its start.
                Date timeEndA = new Date((long) (event.timeFrom.getTime() + (event.exMins * 1000 * 60)));
                Log.d(TAG, "eventList : " + event.color + ":" + startTimeList.size());
                // Only events whose color is G or B, or ad-hoc events, are considered.
                if (event.color.equalsIgnoreCase("G") || event.color.equalsIgnoreCase("B") || event.adhoc) {
                    Log.d(TAG, "eventList : check");
                    boolean bool = true;
                    for (int j = 0; j < startTimeList.size(); j++) {
                        Date timeFromB = startTimeList.get(j).getTime();
                        Calendar tmp = (Calendar) startTimeList.get(j).clone();
                        tmp.add(Calendar.MINUTE, durList.get(j));
                        Date timeEndB = tmp.getTime();
                        // The event and session are disjoint only if the event starts after the
                        // session ends or ends before it starts. Touching ends count as overlap,
                        // so an event from 10:30 to 11:00 is dropped against a session from 10:00
                        // to 10:30.
                        if (timeFromA.after(timeEndB) || timeEndA.before(timeFromB)) {
                        } else {
                            Log.d(TAG, "eventList : not within range");
                            bool = false;
                            break;
                        }
                    }
                    if (bool)
                        useList.add(event);

                }
            }

            Log.d(TAG, "eventList size()= " + useList.size());
            for (int i = 0; i < useList.size(); i++) {
                // The event's calories come from its METs over its minutes, rounded. An event that
                // rounds to zero adds no row and no calories.
                int tempCal = Math.round(Formula.getKCalByMin(useList.get(i).mets, useList.get(i).exMins, weight));
                if (tempCal > 0) {
                    totalCalories += tempCal;
                    parents.add(useList.get(i).timeFrom.getHours() + ":" + useList.get(i).timeFrom.getMinutes() + "(" + useList.get(i).exMins + "分鐘)");
                    ArrayList<String> child = new ArrayList<String>();
                    child.add("運動訓練消耗卡路里: " + tempCal);
                    childern.add(child);

                    Calendar newTimeEnd = new GregorianCalendar();
                    newTimeEnd.setTime(useList.get(i).timeFrom);
                    newTimeEnd.add(Calendar.MINUTE, (int) useList.get(i).exMins);
                    // The event's sport type becomes the row name, so getChildView shows the clock
                    // or the ad-hoc icon for it.
                    myList.add(new MyClass(useList.get(i).timeFrom, newTimeEnd.getTime(), useList.get(i).sportType, tempCal, useList.get(i).adhoc));
                }
            }


            float totalAllCalories = 0;
            // Adds calories for every recorded minute of the day, whether or not it reached the
            // sport heart rate.
            for (int i = 0; i < itemList.size(); i++) {
                int hbr = itemList.get(i).getHeartbeat();
                double currHrr = hbr;
                int maxHR = Formula.getMaxHR(age);
                float HRR = Formula.getHRR(maxHR, HRrest);
                float HRRpercent = Formula.getHRRpercent((float) currHrr, HRrest, HRR);
                float METS = Formula.getMETS(HRRpercent);
                float cal_min = Formula.getKCalByMin(METS, 1, weight);
                totalAllCalories += cal_min;
            }

            minuteCalories = totalAllCalories;
            int extraMin = 0;
            for (int i = 0; i < useList.size(); i++) {
                // Adds the kept events' rounded calories to the all-minutes total. Events that
                // round to zero add nothing, as above.
                totalAllCalories += Math.round(Formula.getKCalByMin(useList.get(i).mets, useList.get(i).exMins, weight));
                extraMin += useList.get(i).duration;
            }

            // sportCalories covers sessions plus kept events, and allCalories covers all minutes
            // plus kept events. Both are overwritten by each call.
            sportCalories = totalCalories;
            allCalories = totalAllCalories;
            Log.d(TAG, "targetKcal: " + targetKcal + " 累積運動訓練卡路里: " + Math.round(totalCalories));

            ArrayList<MyClass> arrayList = new ArrayList<MyClass>();

            if (myList.size() > 0) {
                for (int i = 0; i < myList.size(); i++) {
                    MyClass myClass = myList.get(i);
                    arrayList.add(myClass);
                }
            }

            // The summary row pairs the target from non-ad-hoc events with the rounded sport
            // calories.
            arrayList.add(new MyClass(Math.round(targetKcal), Math.round(totalCalories)));


            // sort by start time; the summary row (no start time) goes last
            Collections.sort(arrayList, new Comparator<MyClass>() {
                public int compare(MyClass lhs, MyClass rhs) {
                    if (lhs.startTime == null)
                        return 1;
                    if (rhs.startTime == null)
                        return -1;

                    return lhs.startTime.compareTo(rhs.startTime);
                }
            });

            // Appended last, matching the parentItems entry added at the top, which keeps the two
            // lists aligned by index.
            childtems.add(arrayList);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Always returns null; getChildView reads its rows straight from childtems instead.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Reads the row from this group's list, so a position equal to the list size would be
            // out of bounds.
            MyClass child = (MyClass) ((ArrayList) childtems.get(groupPosition)).get(childPosition);

            // convertView is never reused; every call inflates a new row, so a recycled view of
            // the other layout is never filled in.
            View view = null;
            if (view == null) {
                // A target of -1 means a session row; any other value means the daily summary.
                if (child.caloriesTarget == -1) {
                    view = inflater.inflate(R.layout.my_report_al_sport_item, null);
                } else {
                    view = inflater.inflate(R.layout.my_report_al_summary_item, null);
                }
            }

            if (child.caloriesTarget == -1) {
                try {
                    //Time

                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    String start = timeFormat.format(child.startTime);
                    String end = timeFormat.format(child.endTime);

                    TextView sport_item_text = (TextView) view.findViewById(R.id.my_report_al_sport_item_description);
                    // The sport name follows the end time directly. Measured sessions have an
                    // empty name, so they show only the time range.
                    sport_item_text.setText(start + "-" + end + child.sportName);
                    TextView sport_item_value = (TextView) view.findViewById(R.id.my_report_al_sport_item_calories);
                    sport_item_value.setText(Integer.toString(child.calories));

                    // An empty name marks a measured session and gets the heart icon. A named row
                    // comes from a scheduled event and gets the new-item icon if ad hoc, otherwise
                    // the clock.
                    if (child.sportName.length() == 0) {
                        ImageView sport_icon = (ImageView) view.findViewById(R.id.my_report_al_sport_item_icon);
                        sport_icon.setImageResource(R.drawable.heart);
                    } else {
                        ImageView sport_icon = (ImageView) view.findViewById(R.id.my_report_al_sport_item_icon);

                        if (child.adhoc)
                            sport_icon.setImageResource(R.drawable.ic_action_new);
                        else
                            sport_icon.setImageResource(R.drawable.clock);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                TextView sport_item_text = (TextView) view.findViewById(R.id.my_report_al_summary_item_description);
                // The summary text view is only filled in if the layout provides it.
                if (sport_item_text != null) {
                    sport_item_text.setText("卡路里消耗目標:" + child.caloriesTarget + "\n實際運動消耗卡路里:" + child.caloriesUsed);
                    sport_item_text.setTextSize(12);
                }
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Sessions plus kept events plus one summary row, so every group has at least one
            // child.
            return ((ArrayList) childtems.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {

            return parentItems.size();
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // All groups share one layout, so a recycled view is filled in again rather than
            // inflated anew.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vt_hints_item, null);
            }
            TextView sport_item_text = (TextView) convertView.findViewById(R.id.vt_hints_text);
            sport_item_text.setText(parentItems.get(groupPosition).tipValue);
            // The "dd/MM" short date sits beside the full "yyyy-MM-dd" title.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM");
            String formatedDate = formatter.format(parentItems.get(groupPosition).tipDate);
            TextView tipDateText = (TextView) convertView.findViewById(R.id.vt_hint_date);
            tipDateText.setText(formatedDate);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // False because every group and child id is reported as 0.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

}
