/*
 * Shows scheduled training events that ended without being submitted, grouped under month headers,
 * and opens the submission screen for a tapped event. The activity loads account data and may show
 * a stored reminder alert. Its fragment reads the shared ConnectionController.allScheduledEvent
 * list and sorts it in place, newest start first. It then keeps past events coloured R that
 * overlap no completed event and feeds them to SubmitReplyAdapter. The adapter draws divider and
 * event rows, and a tap on an event row looks the event up again by id before starting
 * TrainingSubmitNavDrawerActivity with its details.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

/**
 * Receives drawer selections through NavigationDrawerCallbacks; every selection swaps a fresh
 * PlaceholderFragment into the container.
 */
public class SubmitReplyNavDrawerActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Title captured in onCreate and reapplied by restoreActionBar.
     */
    private CharSequence mTitle;
    /**
     * Dialog returned by showStoredAlert when the start intent carries an alert_msg extra.
     */
    private AlertDialog mAlertDialog;
    public static SubmitReplyNavDrawerActivity instance;
    public ListView mListView;
    /**
     * Root view of the most recently created fragment view; onCreateView sets it before looking up
     * the drawer button through it.
     */
    public static View activityRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);
        // Static handle used by the adapter to reach string resources. It is overwritten by each
        // new instance.
        instance = this;

        mTitle = getTitle();
        Intent intent = getIntent();

        try {
            // Account data is loaded before the alert is built because showStoredAlert substitutes
            // the trainer name from ConnectionController.AccountData; a load failure is only
            // printed and the screen still opens.
            ConnectionController.LoadAccountData(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Only the presence of the extra matters here; the message text itself comes from shared
        // preferences, not from the intent.
        if(intent.hasExtra("alert_msg")) {
            mAlertDialog = showStoredAlert(this);
        }
    }

    /**
     * Shows the message the reminder service stored in the hints preferences; the schedule and
     * tips screens show it the same way.
     */
    static AlertDialog showStoredAlert(Activity activity) {
        SharedPreferences vtHintSp = activity.getSharedPreferences(activity.getString(R.string.pref_vthints), Context.MODE_PRIVATE);
        String msg = vtHintSp.getString("alert_msg", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            // Every "[coach]" placeholder is replaced by the trainer_name field; if that field is
            // missing, the JSONException is printed and the message keeps the placeholder text.
            msg = msg.replace("[coach]", ConnectionController.AccountData.getString("trainer_name"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        builder.setTitle("VT3")
                .setMessage(msg)
                .setPositiveButton("OK",null);
        // show() both displays the dialog and returns it, so callers can keep a reference.
        return builder.show();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Positions are zero-based but the fragment receives position + 1 as its section number;
        // onCreateView does not read that argument.
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Resets the action bar to standard navigation and shows the title saved in onCreate.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void onResume(){
        super.onResume();
        // Records this screen in the static NavigationDrawerFragment.currentPage each time the
        // activity returns to the foreground.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.submit_reply;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action; every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the section number in the argument bundle, the form in which fragment arguments
         * survive re-creation.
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
            View rootView = inflater.inflate(R.layout.activity_submit_reply_nav_drawer, container, false);
            SubmitReplyNavDrawerActivity.activityRootView = rootView;

            ImageView bttn = (ImageView) SubmitReplyNavDrawerActivity.activityRootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Servicess", "Serviceesssss");
                    // The drawer is reached through the fragment's own activity.
                    DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            ImageView submit_reply_adhoc_btn = (ImageView) rootView.findViewById(R.id.submit_reply_adhoc_btn);
            submit_reply_adhoc_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In offline mode the ad hoc submit screen is blocked with a toast instead of
                    // being opened.
                    if(ConnectionController.isOfflineMode){
                        Toast.makeText(getActivity(), R.string.offline_mode_cant_use, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), AdhocSubmitNavDrawerActivity.class);
                    startActivity(intent);
                }
            });

            ListView mListView = (ListView) rootView.findViewById(R.id.vt_tip_list);
            SubmitReplyAdapter mTipsAdapter = new SubmitReplyAdapter(getContext(), R.layout.vt_hints_item);


            // Sorts the shared list in place, so every other reader of allScheduledEvent sees it
            // newest-first afterwards; reversing an ascending timeFrom comparison puts the latest
            // start time at index 0.
            Collections.sort(ConnectionController.allScheduledEvent, Collections.reverseOrder(new Comparator<ScheduledEvent>() {
                @Override
                public int compare(ScheduledEvent lhs, ScheduledEvent rhs) {
                    return lhs.timeFrom.compareTo(rhs.timeFrom);
                }
            }));

            Log.d("TIMETIME", new Date().getTime() + " current");
            ArrayList<ScheduledEvent> unsubmitEvent= new ArrayList<ScheduledEvent>();
            ArrayList<ScheduledEvent> doneEvent= new ArrayList<ScheduledEvent>();
            // One pass splits the events: a colour that is neither R nor Y, in any letter case,
            // counts as done, while an event is unsubmitted only if its colour is exactly
            // upper-case R and its end time is not later than now.
            for(int i = 0; i < ConnectionController.allScheduledEvent.size(); i++){
                ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
                Log.d("TIMETIME", scheduledEvent.timeEnd.getTime() + " event");
                Calendar now = new GregorianCalendar(); //get current date and time
                if(scheduledEvent.color.equalsIgnoreCase("R") || scheduledEvent.color.equalsIgnoreCase("Y")){

                } else {
                    doneEvent.add(scheduledEvent);
                }
                if(scheduledEvent.timeEnd.getTime() <= now.getTimeInMillis() && scheduledEvent.color.equals("R")){
                    unsubmitEvent.add(scheduledEvent);
                }
            }
            // keep only unsubmitted events that do not overlap any already done event
            ArrayList<ScheduledEvent> displayEvent= new ArrayList<ScheduledEvent>();
            for(int i = 0; i < unsubmitEvent.size(); i++) {
                boolean tmp = true;
                for (int j = 0; j < doneEvent.size(); j++) {

                    ScheduledEvent event1 = unsubmitEvent.get(i);
                    ScheduledEvent event2 = doneEvent.get(j);

                    Date timeFromA = event1.timeFrom;
                    Date timeEndA = event1.timeEnd;
                    Date timeFromB = event2.timeFrom;
                    // A done event's end is its start plus exMins minutes rather than its stored
                    // timeEnd; for example exMins 45 on a 09:00 start gives 09:45.
                    Date timeEndB = new Date((long)(event2.timeFrom.getTime() + event2.exMins * 1000.0 * 60.0));

                    // One overlapping done event is enough to hide the unsubmitted one, so the
                    // inner loop stops at the first hit; with no done events, every unsubmitted
                    // event is shown.
                    if (SubmitReplyNavDrawerActivity.PlaceholderFragment.timeIntersect(timeFromA, timeEndA, timeFromB, timeEndB)) {
                        tmp = false;
                        break;
                    }

                }
                if (tmp) {
                    displayEvent.add(unsubmitEvent.get(i));
                }
            }

            // Because the list is newest-first, a month divider goes before the first event and
            // before any event whose year or month differs from the previous displayed event.
            for(int i = 0; i < displayEvent.size(); i++){
                ScheduledEvent scheduledEvent =  displayEvent.get(i);
                Log.d("TIMETIME", "here");
                SubmitReplyItem item = new SubmitReplyItem();
                item.id = scheduledEvent.id;
                StringBuilder stringBuilder =  new StringBuilder();
                SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
                stringBuilder.append(format1.format(scheduledEvent.timeFrom));
                stringBuilder.append("-");
                stringBuilder.append(format1.format(scheduledEvent.timeEnd));
                stringBuilder.append(" ");
                stringBuilder.append(scheduledEvent.sportType);
                item.tipValue = stringBuilder.toString();
                item.tipColor = scheduledEvent.color;
                item.tipDate = scheduledEvent.onDate;
                item.isDivider = false;
                // The adapter count is zero only before the first event, so displayEvent.get(i -
                // 1) is always in range here.
                if(mTipsAdapter.getCount() != 0) {
                    ScheduledEvent lastEvent = displayEvent.get(i-1);
                    // Year is compared first because the same month number in two different years
                    // would otherwise produce no divider.
                    if (lastEvent.onDate.getYear() != scheduledEvent.onDate.getYear()) {
                        SubmitReplyItem dividerItem = new SubmitReplyItem();
                        // The Date(year, month, day) constructor takes getYear() and getMonth()
                        // values as they are, so the divider date is the first day of the event's
                        // month.
                        Date dividerDate = new Date(scheduledEvent.onDate.getYear(), scheduledEvent.onDate.getMonth(), 1);
                        dividerItem.isDivider = true;
                        dividerItem.tipDate = dividerDate;
                        mTipsAdapter.add(dividerItem);
                    } else if(lastEvent.onDate.getMonth() != scheduledEvent.onDate.getMonth()){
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
            }

            mListView.setAdapter(mTipsAdapter);
            // Marks the first row as checked; when the list is not empty, that row is always a
            // divider.
            mListView.setItemChecked(0, true);
            return rootView;
        }

        /**
         * Both ranges are treated as closed: they intersect unless A starts after B ends or A ends
         * before B starts. For A 10:00–11:00 and B 11:00–11:30 neither holds, so ranges that only
         * touch count as overlapping.
         */
        public static boolean timeIntersect(Date timeFromA, Date timeEndA, Date timeFromB, Date timeEndB) {
            return !(timeFromA.after(timeEndB) || timeEndA.before(timeFromB));
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    public static class SubmitReplyAdapter extends ArrayAdapter<SubmitReplyItem> {

        /**
         * Click handler for one event row; it holds only the event id and resolves the event again
         * from the shared list when tapped.
         */
        public class SubmitReplyItemListener implements View.OnClickListener {
            int id;

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TrainingSubmitNavDrawerActivity.class);
                ScheduledEvent tmpEvent = null;
                int length = ConnectionController.allScheduledEvent.size();
                // Linear search that takes the first event with a matching id; if none matches,
                // the tap does nothing.
                for(int j = 0; j < length; j++) {
                    if(ConnectionController.allScheduledEvent.get(j).id == id) {
                        tmpEvent = ConnectionController.allScheduledEvent.get(j);
                        break;
                    }
                }
                if(tmpEvent != null) {
                    intent.putExtra("id", id);
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                    intent.putExtra("date", format.format(tmpEvent.onDate));
                    SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
                    String minString = getContext().getString(R.string.minutes);
                    int minutes = tmpEvent.duration;
                    intent.putExtra("time", format1.format(tmpEvent.timeFrom));
                    intent.putExtra("sport", tmpEvent.sportType);
                    // Duration is sent as text: the event's duration minutes followed by the
                    // localized minutes string.
                    intent.putExtra("duration", minutes + minString);
                    getContext().startActivity(intent);
                }
            }
        }

        public SubmitReplyAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // the view tag marks the layout: false for a divider row, true for an event row
            View viewCache = convertView;
            SubmitReplyItem item = getItem(position);
            if(item.isDivider) {
                // A recycled view is reused only if its tag marks the divider layout; a null view
                // or an event row view is replaced by a new divider inflation.
                if (viewCache == null || (Boolean) viewCache.getTag()) {
                    viewCache = LayoutInflater.from(getContext()).inflate(R.layout.submit_reply_divider, null);
                    viewCache.setTag(false);
                }
                TextView dateText = (TextView) viewCache.findViewById(R.id.date_text);
                Calendar now = new GregorianCalendar();
                // getYear() counts from 1900 and getMonth() from 0, so a month index of 2 is shown
                // as 3.
                int eventYear = item.tipDate.getYear() + 1900;
                int eventMonth = item.tipDate.getMonth() + 1;
                // Dividers in the current calendar year show only the month; others put the year
                // first, and each number is followed by its localized unit string read through the
                // activity instance.
                if(now.get(Calendar.YEAR) == eventYear) {
                    dateText.setText(eventMonth + SubmitReplyNavDrawerActivity.instance.getString(R.string.month));
                } else {
                    dateText.setText(eventYear + SubmitReplyNavDrawerActivity.instance.getString(R.string.year)
                            + eventMonth + SubmitReplyNavDrawerActivity.instance.getString(R.string.month));
                }
            } else {
                if(viewCache == null || !(Boolean) viewCache.getTag()){
                    viewCache = LayoutInflater.from(getContext()).inflate(R.layout.submit_reply_item, null);
                    viewCache.setTag(true);
                }
                View linearLayout = viewCache.findViewById(R.id.submit_linear_layout);
                TextView textView = (TextView) linearLayout.findViewById(R.id.submit_reply_text);
                textView.setText(getItem(position).tipValue);

                ImageView imageView = (ImageView) viewCache.findViewById(R.id.submit_reply_color);
                String tipColor = getItem(position).tipColor;
                // Each of the four colour codes R, Y, G and B selects its own calendar drawable.
                switch(tipColor) {
                    case "R":
                        imageView.setImageResource(R.drawable.calendar_code2);
                        break;
                    case "Y":
                        imageView.setImageResource(R.drawable.calendar_code1);
                        break;
                    case "G":
                        imageView.setImageResource(R.drawable.calendar_code5);
                        break;
                    case "B":
                        imageView.setImageResource(R.drawable.calendar_code3);
                        break;
                }

                // A new listener is attached on every bind, so a recycled row always opens the
                // event it now shows.
                SubmitReplyItemListener submitReplyItemListener = new SubmitReplyItemListener();
                submitReplyItemListener.id = getItem(position).id;
                viewCache.setOnClickListener(submitReplyItemListener);
                // Event rows show only day and month; the year comes from the divider above.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM");
                String formatedDate = df.format(getItem(position).tipDate);
                View relativeLayout = viewCache.findViewById(R.id.submit_relative_layout);
                TextView dateText = (TextView) relativeLayout.findViewById(R.id.submit_reply_date);
                dateText.setText(formatedDate);
            }

            return viewCache;
        }

    }

    /**
     * One list row: either a month divider, which uses only isDivider and tipDate, or an event row
     * with its id, label text, colour code and date.
     */
    public static class SubmitReplyItem {
        String tipValue;
        String tipColor;
        Date tipDate;
        boolean isDivider;
        int id;
    }

}
