/*
 * Runs the settings screen inside a navigation-drawer activity and keeps each control in step with
 * values stored through SettingValues. When a drawer item is chosen, a PlaceholderFragment
 * inflates the settings layout, publishes it in the static activityRootView, and calls Setup on
 * the static instance. Setup fills three text rows and three switches from stored values and wires
 * the switches to save on change. The methods taking a View open dialogs: a time picker limited to
 * quarter-hour minutes, and two single-choice lists whose saved index picks a label from a string
 * array. onCreate must have set instance before the fragment builds its view.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingNavDrawerActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks{

    @SuppressWarnings("unused")
    private static final String TAG = SettingNavDrawerActivity.class.getSimpleName();

    /**
     * Static handle to the live activity, set in onCreate; PlaceholderFragment reaches Setup and
     * the drawer layout through it, so it must be non-null before the fragment's view is created.
     */
    public static SettingNavDrawerActivity instance = null;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Root view of the most recently inflated settings fragment, written by
     * PlaceholderFragment.onCreateView; Setup looks up every row view inside it, so it must be set
     * before Setup runs.
     */
    public static View activityRootView;

    private Switch row1Switch;
    private TextView row2Label;
    private TextView row3Label;
    private TextView row4Label;
    private Switch row5Switch;
    private Switch row6Switch;

    /**
     * Labels for row 3, indexed by the stored setting3 value; with nothing stored the default
     * index 0 selects "15分鐘".
     */
    String[] remindReplayAfterTrainingArr = {"15分鐘", "30分鐘", "1小時", "2小時", "3小時","4小時","1日","3日","1星期","沒有提醒"};
    /**
     * Labels for row 4, indexed by setting4; with nothing stored the default index 0 selects
     * "沒有提醒".
     */
    String[] virtualTrainerPeriodArr = {"沒有提醒","每日一次","每兩日一次","每三日一次","每星期一次"};
    /**
     * Working selection shared by both list dialogs: each dialog reloads it from its own stored
     * index when opened, updates it on every tap, and saves it only on OK, so Cancel leaves the
     * stored value untouched.
     */
    int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);
        mTitle = getTitle();

        // Published after setContentView so the fragment can call back into this activity.
        instance = this;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The drawer position is zero-based; the fragment receives it plus one as its section
        // number.
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Binds all six rows: text rows 2 to 4 show formatted stored values and switches 1, 5 and 6
     * show stored booleans. The checked state is set before the listeners are attached, so
     * restoring it does not trigger a save.
     */
    public void Setup(){
        row2Label = (TextView)activityRootView.findViewById(R.id.row2);
        row3Label = (TextView)activityRootView.findViewById(R.id.row3);
        row4Label = (TextView)activityRootView.findViewById(R.id.row4);

        // Example: stored hour 1 and minute 30 produce "1小時30分鐘前".
        row2Label.setText(makeMyTime(remindReplyHourIndexSaved(),remindReplyMinuteIndexSaved()));

        int tmpIndex = remindReplayAfterTrainingIndexSaved();
        row3Label.setText(remindReplayAfterTrainingArr[tmpIndex]);

        tmpIndex = virtualTrainerPeriodIndexSaved();
        row4Label.setText(virtualTrainerPeriodArr[tmpIndex]);


        row1Switch= (Switch)activityRootView.findViewById(R.id.row1);
        row5Switch= (Switch)activityRootView.findViewById(R.id.row5);
        row6Switch= (Switch)activityRootView.findViewById(R.id.row6);

        row1Switch.setChecked(getRemindReplyBool());
        row5Switch.setChecked(getSoundRemindBool());
        row6Switch.setChecked(getVibrateRemindBool());

        // Each toggle is saved at once through SettingValues; there is no separate save step.
        row1Switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                setRemindReplyBool(isChecked);
            }
        });

        row5Switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                setSoundRemindBool(isChecked);
            }
        });

        row6Switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                setVibrateRemindBool(isChecked);
            }
        });
    }

    /**
     * Each accessor below builds a fresh SettingValues on this activity and maps a row to its
     * numbered key: row 1 to setting1, row 5 to setting5, row 6 to setting6.
     */
    void setRemindReplyBool(boolean value)
    {
        SettingValues sv = new SettingValues(this);
        sv.setSetting1(value);
    }
    void setSoundRemindBool(boolean value)
    {
        SettingValues sv = new SettingValues(this);
        sv.setSetting5(value);
    }
    void setVibrateRemindBool(boolean value)
    {
        SettingValues sv = new SettingValues(this);
        sv.setSetting6(value);
    }
    public boolean getRemindReplyBool()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting1();
    }
    public boolean getSoundRemindBool()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting5();
    }
    public boolean getVibrateRemindBool()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting6();
    }

    /**
     * Builds the reminder-time label from its nonzero parts, ending in 前: 0 and 0 give "0分鐘前", 2
     * and 0 give "2小時前", 0 and 45 give "45分鐘前", and 2 and 15 give "2小時15分鐘前".
     */
    private String makeMyTime(int hour,int min)
    {
        String minStr = "分鐘";
        String hourStr = "小時";
        String endStr = "前";
        return hour==0 && min==0 ? "0"+minStr+endStr :
                hour!=0 && min==0 ? hour+hourStr+endStr :
                        hour==0 && min!=0 ? min+minStr+endStr :  hour+hourStr+min+minStr+endStr;
    }

    public void restoreActionBar() {
        // Restores the title captured in onCreate.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the settings page as current in the drawer fragment's shared static state each
        // time this activity returns to the foreground.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.settings;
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
            // The settings action is consumed here without doing anything else.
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
            View rootView = inflater.inflate(R.layout.activity_setting_nav_drawer, container, false);
            // Must be published before Setup runs, because Setup finds every row view through
            // activityRootView.
            activityRootView = rootView;
            ImageView bttn = (ImageView)activityRootView.findViewById(R.id.setting_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Servicess","Serviceesssss");
                    // The drawer layout belongs to the activity, so it is looked up through the
                    // static instance rather than through this fragment's own view.
                    DrawerLayout mDrawerLayout= (DrawerLayout)SettingNavDrawerActivity.instance.findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });

            // Runs while the view is being created, so the rows are bound before the view is
            // returned and attached.
            SettingNavDrawerActivity.instance.Setup();
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * Stored hour and minute for the row 2 reminder, both 0 when never saved.
     */
    public int remindReplyHourIndexSaved()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting2Hour();
    }
    public int remindReplyMinuteIndexSaved()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting2Min();
    }
    /**
     * Opens the time picker seeded with the stored time; on confirm, the chosen hour and minute
     * (already converted back to real minutes by the dialog) are saved and row 2 is relabelled.
     */
    public void remindReply(View view)
    {
        Log.e("SettingActivity","remindReply");

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = remindReplyHourIndexSaved();
        int minute = remindReplyMinuteIndexSaved();

        CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(SettingNavDrawerActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute)
                {
                    Log.e("SettingActivity","onTimeSet"+selectedHour+":"+selectedMinute);
                    SettingValues sv = new SettingValues(SettingNavDrawerActivity.this);
                    sv.setSetting2Hour(selectedHour);
                    sv.setSetting2Min(selectedMinute);

                    row2Label = (TextView)findViewById(R.id.row2);
                    row2Label.setText(
                            makeMyTime(selectedHour, selectedMinute));
                }
            }, hour, minute, true);

        mTimePicker.setTitle("Select Time");


        mTimePicker.show();
    }

    /**
     * Time picker whose minute wheel moves in 15-minute steps: the wheel holds a step index from 0
     * to 3, so minutes are divided by 15 going in and multiplied by 15 coming out.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {

        private static final int TIME_PICKER_MIN_INTERVAL = 15;
        private static final int TIME_PICKER_HOUR_INTERVAL = 2;
        /**
         * Kept separately because onClick is overridden and must call the listener itself with
         * converted minutes.
         */
        private final OnTimeSetListener callback;
        /**
         * Set only by onAttachedToWindow; while it is null, onClick does nothing and the listener
         * is never called.
         */
        private TimePicker timePicker;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            // Example: a stored minute of 40 becomes step 40 / 15 = 2, shown as "30", so a saved
            // time that is not on a quarter hour is rounded down when the dialog opens.
            super(context, THEME_HOLO_LIGHT, callBack, hourOfDay, minute / TIME_PICKER_MIN_INTERVAL, is24HourView);
            this.callback = callBack;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
            // Puts the fixed title back after every wheel change.
            setTitle("Select Time");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button reports a time; clearFocus first commits any value still
            // being typed into a wheel.
            if (callback != null && timePicker != null) {
                timePicker.clearFocus();
                Log.e("CustomTimePickerDialog", "onClick" + which);
                // Example: hour 3 with minute step 3 reports 3:45 to the listener.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // the minute spinner holds interval steps, convert back to minutes
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute() * TIME_PICKER_MIN_INTERVAL);
                }
            }
        }

        /**
         * Overridden with an empty body, so the base class's stop handling does not run.
         */
        @Override
        protected void onStop() {
        }

        @Override
        public void onAttachedToWindow() {
            // Reconfigures the wheels once the dialog's views exist. Any lookup failure is caught
            // and printed, leaving the standard picker, and leaving timePicker null if the failure
            // comes before it is assigned.
            super.onAttachedToWindow();
            try {
                // reach the platform's internal picker views to restrict minutes to 15-minute steps
                Class<?> classForid = Class.forName("com.android.internal.R$id");
                Field timePickerField = classForid.getField("timePicker");
                this.timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field field = classForid.getField("minute");
                NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
                mMinuteSpinner.setMinValue(0);
                // 60 / 15 - 1 = 3, so the wheel holds steps 0 to 3, shown as 00, 15, 30 and 45.
                mMinuteSpinner.setMaxValue((60 / TIME_PICKER_MIN_INTERVAL) - 1);
                List<String> displayedValues = new ArrayList<>();
                for (int i = 0; i < 60; i += TIME_PICKER_MIN_INTERVAL) {
                    displayedValues.add(String.format("%02d", i));
                }
                mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));

                Field sField = classForid.getField("hour");
                NumberPicker  mHourSpinner = (NumberPicker ) timePicker.findViewById(sField.getInt(null));
                mHourSpinner.setMinValue(0);
                // The hour wheel is limited to 0 through 12 without wrapping and is labelled with
                // the plain numbers.
                mHourSpinner.setMaxValue(12);
                mHourSpinner.setWrapSelectorWheel(false);

                List<String> hourList = new ArrayList<>();
                for (int i=0; i<=12; i++)  hourList.add(Integer.toString(i));
                mHourSpinner.setDisplayedValues(hourList.toArray(new String[0]));

                try {
                    // Expects the picker's first child to hold the wheels, with the hour group
                    // second; it renames the hour symbol and adds a minute unit label after it. A
                    // different layout only skips this step or prints the error.
                    ViewGroup hourGroup = (ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1);
                    if (hourGroup.getChildAt(1) instanceof TextView) {
                        TextView hourSymbol = (TextView) hourGroup.getChildAt(1);
                        hourSymbol.setText("小時");
                        ViewGroup.LayoutParams layoutParams = hourSymbol.getLayoutParams();
                        TextView minuteSymbol = new TextView(getContext());
                        hourGroup.addView(minuteSymbol, layoutParams);
                        minuteSymbol.setText("分鐘");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }//class CustomTimePickerDialog


    /**
     * Stored index for row 3, 0 when never saved.
     */
    public int remindReplayAfterTrainingIndexSaved()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting3();
    }
    public void remindReplayAfterTraining(View view)
    {
        Log.e("SettingActivity","remindReplayAfterTraining");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訓練後提醒回覆處方");

        // Preselects the saved choice so OK without a tap saves the same index again.
        selectIndex = remindReplayAfterTrainingIndexSaved();
        Log.e("SettingActivity","selectIndex="+selectIndex);

        builder.setSingleChoiceItems(remindReplayAfterTrainingArr,selectIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectIndex = which;
                    }
                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingValues sv = new SettingValues(SettingNavDrawerActivity.this);
                sv.setSetting3(selectIndex);
                Log.e("SettingActivity","Save setting3 in pref="+which);
                // Uses selectIndex, not which, because which here identifies the OK button rather
                // than a list position.
                row3Label.setText(remindReplayAfterTrainingArr[selectIndex]);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stored index for row 4, 0 when never saved.
     */
    public int virtualTrainerPeriodIndexSaved()
    {
        SettingValues sv = new SettingValues(this);
        return sv.getSetting4();
    }
    /**
     * Same flow as the row 3 dialog, but it reads and writes setting4 and relabels row 4 from
     * virtualTrainerPeriodArr.
     */
    public void virtualTrainerPeriod(View view)
    {
        Log.e("SettingActivity","virtualTrainerPeriod");

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle("Title");

        selectIndex = virtualTrainerPeriodIndexSaved();
        Log.e("SettingActivity","selectIndex="+selectIndex);

        builder2.setSingleChoiceItems(virtualTrainerPeriodArr,selectIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectIndex = which;
                        Log.e("SettingActivity","selectIndex="+selectIndex);
                    }
                });

        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingValues sv = new SettingValues(SettingNavDrawerActivity.this);
                sv.setSetting4(selectIndex);
                Log.e("SettingActivity","Save setting3 in pref="+which);
                row4Label.setText(virtualTrainerPeriodArr[selectIndex]);
            }
        });
        builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }
}
