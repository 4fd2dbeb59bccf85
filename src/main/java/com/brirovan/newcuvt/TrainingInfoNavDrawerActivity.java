/*
 * Shows one training event's date, time, sport and duration as a four-row list, and depending on a
 * color code offers a button that opens the submit screen with the same event data. onCreate
 * copies the intent extras into static fields. onNavigationDrawerItemSelected then puts a
 * TrainPlaceholderFragment into the container, and the fragment's onCreateView reads those static
 * fields to build rows through TrainSubmitReplyAdapter. Because the fragment reads the statics
 * when it inflates, onCreate (or Set) must run before that inflation or the defaults show. The
 * static instance serves as the Context for the adapter's dialogs and for the submit Intent, and
 * selectIndex and intensityIndex carry the intensity choice between dialogs.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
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

public class TrainingInfoNavDrawerActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Static so the nested static fragment can read it without an activity reference; the submit
     * button forwards it as the "id" extra, and it holds 28 until onCreate or Set overwrites it.
     */
    private static int id = 28;
    private static String _date = "d";
    private static String _time = "t";
    private static String _sport = "s";
    private static String _duration = "d";
    /**
     * The fragment branches on this value: "R" wires the submit button, "Y" hides it, and any
     * other value only changes the button's text.
     */
    private static String _color = "";

    /**
     * Writes the same static fields onCreate fills, color excepted, so the change reaches
     * whichever fragment inflates next, in any instance; the assignment through this also lands on
     * the static id.
     */
    public void Set(int id, String date, String time, String sport, String duration) {
        this.id = id;
        _date = date;
        _time = time;
        _sport = sport;
        _duration = duration;
    }

    /**
     * onCreate tests this before it reads the "showinfo" extra, so that test sees the value from
     * ShowDataOnly or the default false, and the extra only applies afterwards.
     */
    private boolean _showDataOnly = false;

    public void ShowDataOnly(boolean option) {
        _showDataOnly = option;
    }

    /**
     * Assigned in onCreate from the activity layout; the fragment looks up its own list in its own
     * inflated view.
     */
    public ListView mListView;
    /**
     * Overwritten by every TrainPlaceholderFragment.onCreateView with the view it just inflated.
     */
    public static View activityRootView;
    /**
     * Set in onCreate and used as the Context for the adapter's dialogs and as the source of the
     * submit Intent.
     */
    public static TrainingInfoNavDrawerActivity instance;
    private CharSequence mTitle;
    private Button submutButton;

    /**
     * One list row: left is the label, right the value or unit text, input decides whether the
     * input field is shown, and onclick attaches the intensity picker to the row.
     */
    public static class TrainSubmitReplyItem {
        boolean input;
        String left;
        String right;
        boolean onclick = false;
    }

    /**
     * Builds each row from its TrainSubmitReplyItem, choosing visibility and listeners from the
     * item's flags and position.
     */
    public static class TrainSubmitReplyAdapter extends ArrayAdapter<TrainSubmitReplyItem> {
        public TrainSubmitReplyAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getItemViewType(int position) {
            // The list hands no row's view to another position, so getView always inflates.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Labels, visibility and listeners are set only when a fresh row is inflated.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.train_info_item, null);

                //hide top line
                if (getItem(position).left.length() > 20) {
                    View top_divider = v.findViewById(R.id.top_divider);
                    top_divider.setVisibility(View.INVISIBLE);

                    v.setOnClickListener(null);
                }

                // The first row gets no divider above it.
                if (position == 0) {
                    View top_divider = v.findViewById(R.id.top_divider);
                    top_divider.setVisibility(View.INVISIBLE);
                }

                TextView description = (TextView) v.findViewById(R.id.left);
                TextView editText = (TextView) v.findViewById(R.id.input);
                TextView unit = (TextView) v.findViewById(R.id.right);
                LinearLayout rightLayout = (LinearLayout) v.findViewById(R.id.rightLayout);
                // The row is freshly inflated here, so these texts are empty unless the layout
                // itself supplies text, in which case the layout text wins.
                if (description.getText().length() == 0)
                    description.setText(getItem(position).left);
                if (unit.getText().length() == 0)
                    unit.setText(getItem(position).right);
                // Input rows at positions 4 and 5 open a number popup; an input row at any other
                // position shows the field without a listener.
                if (getItem(position).input) {
                    Log.e("TSND", "1");
                    // The position 4 and 5 branches match except for the field they fill: the
                    // dialog is titled with the row's label and confirming copies the typed text
                    // into that row's input field.
                    if (position == 4) {
                        final TextView editText1 = (TextView) v.findViewById(R.id.input);
                        editText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
                                alertDialog.setTitle(getItem(position).left);
                                View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
                                final EditText inputText = (EditText) alertDialogView.findViewById(R.id.editText);
                                // Created before the buttons are wired so both listeners can
                                // dismiss this exact dialog.
                                final AlertDialog tempDialog = alertDialog.create();
                                Button confirmBtn = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                                confirmBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        editText1.setText(inputText.getText().toString());
                                        tempDialog.dismiss();
                                    }
                                });
                                Button cancelBtn = (Button) alertDialogView.findViewById(R.id.btn_cancel);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tempDialog.dismiss();
                                    }
                                });
                                // The view goes in with zero padding before show, replacing the
                                // dialog's default spacing.
                                tempDialog.setView(alertDialogView, 0, 0, 0, 0);

                                tempDialog.show();
                            }
                        });
                    } else if (position == 5) {
                        final TextView editText2 = (TextView) v.findViewById(R.id.input);
                        editText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
                                alertDialog.setTitle(getItem(position).left);
                                View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
                                final EditText inputText = (EditText) alertDialogView.findViewById(R.id.editText);
                                final AlertDialog tempDialog = alertDialog.create();
                                Button confirmBtn = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                                confirmBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        editText2.setText(inputText.getText().toString());
                                        tempDialog.dismiss();
                                    }
                                });
                                Button cancelBtn = (Button) alertDialogView.findViewById(R.id.btn_cancel);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tempDialog.dismiss();
                                    }
                                });
                                tempDialog.setView(alertDialogView, 0, 0, 0, 0);

                                tempDialog.show();
                            }
                        });
                    }
                } else if (!getItem(position).input && !"".equals(getItem(position).right)) {
                    editText.setVisibility(View.GONE);
                } else if (!getItem(position).input && "".equals(getItem(position).right)) {
                    unit.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    rightLayout.setVisibility(View.GONE);
                }

                // The picker pre-checks selectIndex (-1 checks nothing); each tap updates
                // selectIndex even if Cancel follows, so picking index 4 and cancelling pre-checks
                // index 4 next time.
                if (getItem(position).onclick)
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                            builder.setTitle("主觀運動強度");
                            builder.setSingleChoiceItems(sportIntensity, selectIndex, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectIndex = which;
                                }
                            });
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only an in-range choice is applied: choosing 4 then OK
                                    // writes sportIntensity[4] into the clicked row's right text
                                    // and sets intensityIndex to 4.
                                    if (selectIndex >= 0 && selectIndex < sportIntensity.length) {
                                        TextView tv = (TextView) v.findViewById(R.id.right);
                                        tv.setText(sportIntensity[selectIndex]);
                                        intensityIndex = selectIndex;
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
            }
            return v;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer_back);

        Intent intent1 = getIntent();

        // Set before the id check, so even an activity that finishes at once becomes the shared
        // instance.
        instance = this;
        mTitle = getTitle();

        if (!_showDataOnly)
            showButton();

        // A missing "id" extra reads as 0 and is treated the same as an explicit 0.
        if (getIntent().getIntExtra("id", 0) == 0) {
            Toast.makeText(getApplicationContext(), "Wrong Event ID", Toast.LENGTH_SHORT).show();
            // Returns at once, so the shared fields, id among them, keep the last event's values.
            finish();
            return;
        }
        id = getIntent().getIntExtra("id", 0);

        _date = intent1.getStringExtra("date");
        _time = intent1.getStringExtra("time");
        _sport = intent1.getStringExtra("sport");
        _duration = intent1.getStringExtra("duration");
        // Without the extra this defaults to true.
        _showDataOnly = intent1.getBooleanExtra("showinfo", true);
        _color = intent1.getStringExtra("color");

        mListView = (ListView) findViewById(R.id.train_input_list);
    }

    private void showButton() {

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, TrainPlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Ten intensity labels offered by the row picker; intensityIndex and selectIndex index into
     * this array.
     */
    public static String[] sportIntensity = {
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
     * Written only when the picker's OK is pressed with an in-range choice.
     */
    public static int intensityIndex = 0;

    @Override
    public void onResume() {
        super.onResume();

        // Marks the drawer's current page on every resume, not just the first.
        NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.submit_reply;
        // This local shadows the field and is only used to log the list's state.
        final ListView mListView = (ListView) findViewById(R.id.train_input_list);
        if (mListView == null) {
            Log.e("TSND", "mListView==null");
        } else {
            Log.e("TSND", "mListView.getChildCount=" + mListView.getChildCount());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class TrainPlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TrainPlaceholderFragment newInstance(int sectionNumber) {
            TrainPlaceholderFragment fragment = new TrainPlaceholderFragment();
            // The section number travels in the arguments Bundle, which the framework keeps when
            // it recreates the fragment.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public TrainPlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Passing false leaves attaching the view to the container to the fragment manager.
            View rootView = inflater.inflate(R.layout.activity_training_info_nav_drawer, container, false);
            activityRootView = rootView;

            Button bttn = (Button) activityRootView.findViewById(R.id.vt_navDrawerBttn);
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the fragment's own activity, not the one the static instance points at.
                    getActivity().finish();
                }
            });

            // The rows copy the static fields at inflation time, so they show whatever the latest
            // onCreate or Set stored.
            ListView mListView = (ListView) rootView.findViewById(R.id.train_input_list);

            TrainSubmitReplyAdapter mTipsAdapter = new TrainSubmitReplyAdapter(getContext(), R.layout.train_info_item);
            TrainSubmitReplyItem tip = new TrainSubmitReplyItem();
            tip.left = "日期";
            tip.input = false;
            tip.right = _date;
            mTipsAdapter.add(tip);

            TrainSubmitReplyItem tip1 = new TrainSubmitReplyItem();
            tip1.left = "時間";
            tip1.input = false;
            tip1.right = _time;
            mTipsAdapter.add(tip1);

            TrainSubmitReplyItem tip2 = new TrainSubmitReplyItem();
            tip2.left = "運動";
            tip2.input = false;
            tip2.right = _sport;
            mTipsAdapter.add(tip2);

            TrainSubmitReplyItem tip3 = new TrainSubmitReplyItem();
            tip3.left = "時間長度";
            tip3.input = false;
            tip3.right = _duration;
            mTipsAdapter.add(tip3);

            mListView.setAdapter(mTipsAdapter);
            // Marks the first row as checked in the list.
            mListView.setItemChecked(0, true);

            Button submutButton = (Button) rootView.findViewById(R.id.btn_submit);
            Log.e("TrainInfo", "color=" + _color);
            // The submit Intent resends the shared event fields plus "needBackTwo" true, and uses
            // instance as its Context, which is the activity that last ran onCreate.
            if (_color.equals("R"))
                submutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent nextIntent = new Intent(instance, TrainingSubmitNavDrawerActivity.class);
                        nextIntent.putExtra("id", id);
                        nextIntent.putExtra("date", _date);
                        nextIntent.putExtra("time", _time);
                        nextIntent.putExtra("sport", _sport);
                        nextIntent.putExtra("duration", _duration);
                        nextIntent.putExtra("needBackTwo", true);

                        startActivity(nextIntent);
                    }
                });
            else if (_color.equals("Y"))
                submutButton.setVisibility(View.GONE);
            else
                submutButton.setText("已回覆處方");
            return rootView;
        }
    }

    /**
     * Shared by every picker dialog the adapter opens; -1 means no item is pre-checked.
     */
    public static int selectIndex = -1;
}
