/*
 * Shows one training event as a form in a drawer activity and submits the user's reply to it.
 * onCreate copies the event's id, date, time, sport and planned duration from the intent into
 * fields. The nested fragment reads the static ones of these to build eight rows in
 * TrainSubmitReplyAdapter, which keeps one view per row so typed values survive scrolling.
 * submitReply reads those views back by position, checks the reply, and starts an UploadTrain task
 * behind a progress dialog. UploadSuccess and UploadFail close that dialog, and on success the
 * schedule is downloaded again before the user returns to the schedule screen.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class TrainingSubmitNavDrawerActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * The fragment assigns its inflated root view here, and its back button finishes the
     * fragment's own activity.
     */
    public static View activityRootView;

    private int id = 28;
    /**
     * The event's date, time, sport and duration are static so the fragment's onCreateView can
     * read them without a reference to the activity, which means each new activity overwrites them
     * for every instance.
     */
    private static String _date = "d";
    private static String _time = "t";
    private static String _sport = "s";
    private static String _duration = "d";
    public  static TrainingSubmitNavDrawerActivity instance;
    /**
     * Only the intent's "showinfo" extra or ShowDataOnly set this flag.
     */
    public      boolean     _showDataOnly = false;                                                  // 只顯示而不提供提交的功能
    private ProgressDialog progressDialog;
    private AlertDialog mAlertDialog;

    /**
     * Set and onCreate both write the static event fields, so whichever runs last decides what the
     * fragment shows.
     */
    public void Set(int id, String date, String time, String sport, String duration) {
        this.id             = id;
        this._date          = date;
        this._time          = time;
        this._sport         = sport;
        this._duration      = duration;
    }

    public void ShowDataOnly(boolean yes) {
        this._showDataOnly = yes;
    }

    /**
     * The list is looked up again in onCreate and in submitReply, because its rows come from the
     * fragment's layout.
     */
    public ListView mListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);

        Intent intent = this.getIntent();

        // The adapter's dialogs and the result callbacks reach this activity through instance.
        instance = this;

        mTitle = getTitle();


        if(!_showDataOnly) {
            showButton();
        }

        // An id of 0 means the "id" extra is missing. onCreate returns then, so the shared fields
        // keep the last event's values.
        id = getIntent().getIntExtra("id", 0);
        if(id == 0) {
            Toast.makeText(getApplicationContext(), "Wrong Event ID", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // These values must be in place before the fragment builds its rows, since the first four
        // rows copy them as text.
        _date           = intent.getStringExtra("date");
        _time           = intent.getStringExtra("time");
        _sport          = intent.getStringExtra("sport");
        _duration       = intent.getStringExtra("duration");

        _showDataOnly   = intent.getBooleanExtra("showinfo", false);
        _needBackTwo    = intent.getBooleanExtra("needBackTwo", false);


        mListView       = (ListView) findViewById(R.id.train_input_list);
    }

    /**
     * Reads each row's view from the adapter by position, scrolled off screen or not, in the
     * order the fragment adds them: 0 date, 1 time, 2 sport, 3 planned duration, 4 actual minutes,
     * 5 heart rate. The intensity comes from the static intensityIndex, not from a row.
     */
    public void submitReply(View view) {
        Log.d("TSND", "submitReply");

        // The row views come from the adapter, not the list's visible children, so every position
        // can be read even when it is off screen.
        mListView   = (ListView) findViewById(R.id.train_input_list);

        // 日期
        String date                   = ((TextView)mListView.getAdapter().getView(0, null, mListView).findViewById(R.id.right)).getText().toString();
        View time_view                = mListView.getAdapter().getView(1, null, mListView);
        String time                   = ((TextView)time_view.findViewById(R.id.right)).getText().toString();

        View sport_view               = mListView.getAdapter().getView(2, null, mListView);
        // 運動
        ((TextView)sport_view.findViewById(R.id.right)).getText().toString();

        View dur_view                 = mListView.getAdapter().getView(3, null, mListView);
        // 時間長度
        ((TextView)dur_view.findViewById(R.id.right)).getText().toString();

        View rdurr_view               = mListView.getAdapter().getView(4, null, mListView);
        String actualDuration         = ((TextView)rdurr_view.findViewById(R.id.input)).getText().toString();


        String avgHB                  = ((TextView)mListView.getAdapter().getView(5, null, mListView).findViewById(R.id.input)).getText().toString();

        View inten_view               = mListView.getAdapter().getView(6, null, mListView);
        // 主觀運動強度
        ((TextView)inten_view.findViewById(R.id.right)).getText().toString();

        // The current time is the upper bound: a reply whose computed end lies after it is refused
        // below.
        Calendar currentTime          = new GregorianCalendar();

        // Both calendars start at epoch 0, so if parsing fails they keep that value and the end is
        // only shifted by the minutes entered.
        Calendar _date_time_start     = new GregorianCalendar();
        _date_time_start.setTimeInMillis(0);

        Calendar _date_time_end       = new GregorianCalendar();
        _date_time_end.setTimeInMillis(0);

        // Date and time rows join into one string in this pattern, e.g. "05-03-2016" and "14:30"
        // give "05-03-2016 14:30".
        SimpleDateFormat date_format  = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        try {
            _date_time_start.setTime(date_format.parse(date + " " + time));
            // End is parsed from the same text as start and then moved by the actual duration.
            // With start 14:30 and 45 minutes the end becomes 15:15.
            _date_time_end.setTime  (date_format.parse(date + " " + time));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // An empty duration leaves the end equal to the start, and the first check below then
        // rejects the reply anyway.
        if(!actualDuration.isEmpty()){
            _date_time_end.add(Calendar.MINUTE, Integer.parseInt(actualDuration));
        }


        // The checks run in order: missing duration, heart rate or confirmed intensity; then an
        // end later than now; then any recorded heart-rate data between start and end. Only a
        // reply passing all three is uploaded.
        if(actualDuration.isEmpty() || avgHB.isEmpty()  || intensityIndex == -1) {
            Log.d("TSND", "true");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
            alertDialog.setTitle("注意!").setMessage("必須填寫\"實際運動時間\",\"運動時心跳\"與\"主觀運動強度\"!");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        else if(_date_time_end.after(currentTime)){
            Log.d("TSND", "true");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
            alertDialog.setTitle("注意!").setMessage("不能提交未來處方!");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        else if(RecordIOService.instance != null && !RecordIOService.instance.getItemListByStartAndEnd(_date_time_start.getTimeInMillis(), _date_time_end.getTimeInMillis()).isEmpty()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
            alertDialog.setTitle("注意!").setMessage("不能與心跳資料重疊!");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        else {
            Log.d("TSND", "false");
            Log.d("UploadTrain", intensityIndex+"");
            Log.d("UploadTrain", id + ":" + Integer.parseInt(actualDuration) + ":" + Integer.parseInt(avgHB) + ":" + intensityIndex);
            // The intensity sent is the index into sportIntensity that the picker's OK button
            // confirmed, 0 to 9.
            UploadTrain uploadTrain = new UploadTrain(id, Integer.parseInt(actualDuration), Integer.parseInt(avgHB), intensityIndex, getApplicationContext());
            uploadTrain.execute("");

            // This dialog stays up until UploadSuccess or UploadFail calls DismissProgressDialog.
            progressDialog         = ProgressDialog.show(this, "提交中", "請稍後...", true);
        }
    }

    public void DismissProgressDialog() {
        // The null check covers calls made before any progress dialog was shown.
        if(progressDialog != null) progressDialog.dismiss();
    }

    public void UpdateSchedule() {
        // The flag is cleared before the download starts, so the download's completion is what
        // sets it again.
        ConnectionController.isDownloadedSchedule = false;

        // This dialog opens over the success message and replaces the reference in progressDialog,
        // so a later DismissProgressDialog closes this one.
        progressDialog         = ProgressDialog.show(this, "更新資料中", "請稍後...", true);
        DownloadSchedule downloadSchedule = new DownloadSchedule();
        downloadSchedule.execute("");

        CheckDownloadTask checkDownloadTask = new CheckDownloadTask();
        checkDownloadTask.execute(2);
    }

    /**
     * Closes the submit progress, shows a confirmation that cannot be cancelled, then refreshes
     * the schedule in the background.
     */
    public void UploadSuccess() {
        DismissProgressDialog();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
        alertDialog.setCancelable(false).setMessage("回覆已完成")
                .setPositiveButton("確認",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent nextIntent = new Intent(
                                TrainingSubmitNavDrawerActivity.instance,
                                TrainingScheduleNavDrawerActivity.class);
                        // CLEAR_TOP lets an existing schedule activity in the back stack come
                        // forward instead of stacking another copy.
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(nextIntent);
                        TrainingSubmitNavDrawerActivity.this.finish();
                    }

                });
        AlertDialog tempDialog = alertDialog.create();
        tempDialog.show();

        UpdateSchedule();
    }
    /**
     * Failure keeps the activity and its form open, so the user can submit again.
     */
    public void UploadFail() {
        DismissProgressDialog();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
        alertDialog.setMessage("上傳失敗,請檢查網絡")
                .setPositiveButton("取消",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                    }

                });
        AlertDialog tempDialog = alertDialog.create();
        tempDialog.show();
    }

    private void showButton() {
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The drawer position is shifted by one before it is stored as the fragment's section
        // number.
        fragmentManager.beginTransaction()
                .replace(R.id.container, TrainPlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    private CharSequence mTitle;

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the front marks the submit-reply page as the drawer's current page.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.submit_reply;

        ListView tipList = (ListView) findViewById(R.id.train_input_list);
        // The list belongs to the fragment's layout, so it can be absent when onResume runs.
        if(tipList == null) {
            Log.e("TSND", "mListView==null");
            return;
        }
        if(findViewById(R.id.btn_submit) != null) {
            // The submit button is optional in the layout and is cached only when present.
            submutButton = (Button) findViewById(R.id.btn_submit);
        }

        Log.e("TSND", "mListView.getChildCount=" + tipList.getChildCount());
        if (tipList.getChildCount() > 0) {
        }
    }

    private Button submutButton;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class TrainPlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static TrainPlaceholderFragment newInstance(int sectionNumber) {
            TrainPlaceholderFragment fragment = new TrainPlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public TrainPlaceholderFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.activity_training_submit_nav_drawer, container, false);

            // Set title
            TextView title = (TextView)rootView.findViewById(R.id.summit_title);
            title.setText(getText(R.string.summit_reply_title));

            activityRootView = rootView;
            Button bttn = (Button) activityRootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the fragment's own activity, not the one the static instance points
                    // at.
                    getActivity().finish();
                }
            });

            ListView mListView = (ListView) rootView.findViewById(R.id.train_input_list);
            // Each new form starts without a confirmed intensity, so submitReply demands one.
            intensityIndex = -1;
            // The adapter is created afresh with each fragment view, so earlier typed values are
            // not carried over.
            TrainSubmitReplyAdapter mTipsAdapter = new TrainSubmitReplyAdapter(getContext(), R.layout.train_info_item);

            TrainSubmitReplyItem tip;
            tip      = new TrainSubmitReplyItem();
            tip.left  = "日期";
            tip.input = false;
            tip.right = TrainingSubmitNavDrawerActivity._date;
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            tip.left  = "時間";
            tip.input = false;
            tip.right = TrainingSubmitNavDrawerActivity._time;
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            tip.left  = "運動";
            tip.input = false;
            tip.right = TrainingSubmitNavDrawerActivity._sport;
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            tip.left  = "時間長度";
            tip.input = false;
            tip.right = TrainingSubmitNavDrawerActivity._duration;
            mTipsAdapter.add(tip);


            tip      = new TrainSubmitReplyItem();
            tip.left  = "實際運動時間";
            tip.input = true;
            tip.right = "分鐘";
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            tip.left  = "運動時心跳";
            tip.input = true;
            tip.right = "bpm";
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            // This label is longer than 20 characters, so getView hides its top divider, and with
            // an empty right text it also hides the whole right side.
            tip.left  = "量度運動在最劇烈時的心跳率(量度頸動脈或手腕動脈的心跳次數15秒乘以4)";
            tip.input = false;
            tip.right = "";
            mTipsAdapter.add(tip);

            tip      = new TrainSubmitReplyItem();
            tip.left  = "主觀運動強度";
            tip.input = false;
            // The placeholder is replaced with the chosen label once the intensity picker's OK
            // confirms a choice.
            tip.right = "請選擇";
            tip.onclick = true;
            mTipsAdapter.add(tip);


            mListView.setAdapter(mTipsAdapter);
            // Row 0 is marked checked when the adapter is set.
            mListView.setItemChecked(0, true);

            return rootView;
        }
    }

    /**
     * One form row: left is the label, right is a fixed value or unit, input adds a number field,
     * and onclick makes the row open the intensity picker.
     */
    public static class TrainSubmitReplyItem {
        String left;
        String right;
        boolean input;
        boolean onclick = false;
    }

    public static class TrainSubmitReplyAdapter extends ArrayAdapter<TrainSubmitReplyItem> {
        // Each position keeps the view inflated for it, which holds what the user entered there.
        private final Map<Integer, View> rowViews = new HashMap<Integer, View>();
        public TrainSubmitReplyAdapter(Context context, int textViewResourceId) {
            // The layout id goes to the superclass, but getView inflates its own row layout and
            // never uses the superclass's views.
            super(context, textViewResourceId);
        }
        @Override
        public int getItemViewType(int position) {
            // The list hands no row's view to another position.
            return IGNORE_ITEM_VIEW_TYPE;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are set up only when a position's view is first inflated; later calls return
            // that same view as it is.
            View v = rowViews.get(position);
            if (v == null) {
                Log.e("", "v == null");
                // Inflating with a null parent keeps the view detached until the list or
                // submitReply uses it.
                v = LayoutInflater.from(getContext()).inflate(R.layout.train_info_item, null);
                rowViews.put(position, v);
                // Long labels mark explanatory rows, which get no divider and no click listener of
                // their own.
                if(getItem(position).left.length()>20) {
                    v.findViewById(R.id.top_divider).setVisibility(View.INVISIBLE);
                    v.setOnClickListener(null);
                }
                // The first row has no top divider.
                if(position==0) {
                    v.findViewById(R.id.top_divider).setVisibility(View.INVISIBLE);
                }

                TextView left      = (TextView) v.findViewById(R.id.left);
                TextView editText  = (TextView) v.findViewById(R.id.input);
                TextView right     = (TextView) v.findViewById(R.id.right);
                LinearLayout rl    = (LinearLayout) v.findViewById(R.id.rightLayout);

                // Texts are filled only when the layout leaves them empty, and only here at first
                // inflation, so later calls never overwrite values the user changed.
                if(left.getText().length()==0)
                    left.setText(getItem(position).left);
                if(right.getText().length()==0)
                    right.setText(getItem(position).right);
                if (getItem(position).input) {
                    Log.e("TSND", "1");

                    // Rows 4 and 5 open the same number popup. Confirm copies its text into this
                    // row's input field, and cancel closes it without a change.
                    if(position==4) {
                        final TextView editText1  = (TextView) v.findViewById(R.id.input);
                        editText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
                                alertDialog.setTitle(getItem(position).left);

                                View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
                                final EditText inputText = (EditText) alertDialogView.findViewById(R.id.editText);
                                AlertDialog tempDialog = alertDialog.create();

                                final AlertDialog finalTempDialog = tempDialog;
                                Button confirmBtn = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                                confirmBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        editText1.setText(inputText.getText().toString());
                                        finalTempDialog.dismiss();
                                    }
                                });
                                Button cancelBtn = (Button) alertDialogView.findViewById(R.id.btn_cancel);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finalTempDialog.dismiss();
                                    }
                                });

                                // The popup view is attached with zero padding after the dialog is
                                // created and before it is shown.
                                tempDialog.setView(alertDialogView, 0, 0, 0, 0);
                                tempDialog.show();
                            }
                        });
                    }
                    else if(position==5) {
                        final TextView editText2  = (TextView) v.findViewById(R.id.input);
                        editText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
                                alertDialog.setTitle(getItem(position).left);

                                View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
                                final EditText inputText = (EditText) alertDialogView.findViewById(R.id.editText);
                                AlertDialog tempDialog = alertDialog.create();

                                final AlertDialog finalTempDialog = tempDialog;
                                Button confirmBtn = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                                confirmBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        editText2.setText(inputText.getText().toString());
                                        finalTempDialog.dismiss();
                                    }
                                });
                                Button cancelBtn = (Button) alertDialogView.findViewById(R.id.btn_cancel);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finalTempDialog.dismiss();
                                    }
                                });

                                tempDialog.setView(alertDialogView, 0, 0, 0, 0);
                                tempDialog.show();
                            }
                        });
                    }
                }
				else if (!getItem(position).input && getItem(position).right != "") {
                    // 如果是不用輸入,且右方文字不是空的
                    editText.setVisibility(View.GONE);

                }
                else if (!getItem(position).input && getItem(position).right == "") {
                    // The explanatory row has an empty right text, so its whole right side is
                    // hidden and its label takes the width.
                    right.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    rl.setVisibility(View.GONE);
                }
                // Only the intensity row has onclick set, and its picker shows the ten
                // sportIntensity labels.
                if(getItem(position).onclick) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                            builder.setTitle("主觀運動強度");
                            // selectIndex -1 opens the list with nothing checked. Tapping an item
                            // only records a pending choice, and intensityIndex is left alone
                            // until OK.
                            builder.setSingleChoiceItems(sportIntensity, selectIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectIndex = which;
                                }
                            });
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The range check stops OK from storing -1 when nothing was
                                    // tapped. For example, tapping "適中" then OK stores 4 and shows
                                    // that label.
                                    if (selectIndex >= 0 && selectIndex < sportIntensity.length) {
                                        // v here is the clicked row, so the chosen label replaces
                                        // the row's placeholder text.
                                        TextView tv = (TextView) v.findViewById(R.id.right);
                                        tv.setText(sportIntensity[selectIndex]);
                                        intensityIndex = selectIndex;
                                    }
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
                    });
                }
            }
            return v;
        }
    }

    /**
     * Ten labels in rising order, and a label's position is the intensity value sent with the
     * reply.
     */
    public static String[] sportIntensity = new String[] {
            "非常非常容易",
            "非常容易",
            "較容易",
            "容易",
            "適中",
            "較吃力",
            "吃力",
            "非常辛苦",
            "非常非常辛苦",
            "極度辛苦"
    };
    /**
     * intensityIndex holds the confirmed choice and stays -1 until OK, which blocks submission.
     * selectIndex is the picker's pending choice.
     */
    public static int intensityIndex = -1;
    public static int selectIndex = -1;

    private boolean         _needBackTwo;
}
