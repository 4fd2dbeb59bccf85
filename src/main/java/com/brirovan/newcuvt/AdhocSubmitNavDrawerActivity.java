/*
 * Runs a form that records one unscheduled exercise session. The form has seven rows: date, time,
 * sport, duration, heart rate, a hint line, and perceived intensity. convertToSportList turns the
 * ConnectionController.SportList JSON into parallel aerobic and muscle arrays. The sport row walks
 * through up to three nested dialogs over those arrays and leaves the choice in the static fields
 * selectSportIndex and isAero. The intensity row leaves its choice in intensityIndex. submitReply
 * reads the cached row views back, checks them, starts UploadAdhoc and shows a progress dialog.
 * UploadSuccess, UploadFail and UploadFail2 close that dialog and report the outcome. Static
 * fields tie the activity, fragment and adapter together, so onCreate must set instance and fill
 * the arrays before any dialog opens.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdhocSubmitNavDrawerActivity extends AppCompatActivity
	implements NavigationDrawerFragment.NavigationDrawerCallbacks{
	
	/**
	 * Set in onCreate. The adapter uses it to build dialogs.
	 */
	public static AdhocSubmitNavDrawerActivity instance;/*该类实例*/
	/**
	 * These are static and Set writes them through this, so every instance and the fragment see
	 * the last values set; the fragment uses _date and _time as the first two rows' starting text.
	 */
	private static String _date = "d";
	private static String _time = "t";
	public ListView mListView;
	private static String _sport = "s";
	private static String _duration = "d";
	/**
	 * The confirmed intensity, an index into sportIntensity (0 to 9), or -1 until OK is pressed
	 * with a valid choice; submitReply requires it and createSuccess passes it on.
	 */
	public static int intensityIndex = -1;
	/**
	 * The choice highlighted in the intensity dialog, updated on every tap even if the dialog is
	 * then cancelled; the fragment does not reset it, so a new form opens the dialog with the
	 * previous highlight.
	 */
	public static int selectIndex = -1;
	public static int sportIndex = -1;
	public static int selectSportIndex = -1;
	/**
	 * Chooses which set of parallel arrays selectSportIndex indexes; it is set together with the
	 * index when a sport is picked in the third-level dialog.
	 */
	public static boolean isAero = true;
	/**
	 * Ten labels shown in the intensity dialog; their order defines the value of intensityIndex.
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
	 * The aero* and musc* arrays are parallel per kind: index i of the names, IDs and METs arrays
	 * describes one entry. convertToSportList fills them, and submitReply reads the ID and METs at
	 * selectSportIndex.
	 */
	public static String[] aeroSportList = new String[]{};
	public static String[] aeroSportIDList = new String[]{};
	public static float[] aeroSportMetsList = new float[]{};
	/*肌力訓練清單*/
	public static String[] muscSportList = new String[]{};
	public static String[] muscSportIDList = new String[]{};
	public static float[] muscSportMetsList = new float[]{};
	private int id = 28;
	private boolean _needBackTwo;
	private boolean _showDataOnly = false;
	
	/**
	 * Root view of the most recently created form fragment, set in its onCreateView.
	 */
	public static View activityRootView;
	
	/**
	 * The date and sport fields are static, so these assignments change them for every instance,
	 * not only this one.
	 */
	public void Set(int id, String _date, String _time, String _sport, String _duration){
		this.id = id;
		this._date = _date;
		this._time = _time;
		this._sport = _sport;
		this._duration = _duration;
	}
	
	public void ShowDataOnly(boolean b){
		_showDataOnly = b;
	}
	
	/*
	 * 将JSONObject轉換成sport清单
	 */
	private void convertToSportList(){
		// Each list gathers one column per kind in JSON order, so equal positions across a kind's
		// three lists always describe the same exercise.
		ArrayList<String> aeroNames = new ArrayList<String>();
		ArrayList<String> aeroIds = new ArrayList<String>();
		ArrayList<Float> aeroMets = new ArrayList<Float>();
		ArrayList<String> muscNames = new ArrayList<String>();
		ArrayList<String> muscIds = new ArrayList<String>();
		ArrayList<Float> muscMets = new ArrayList<Float>();
		try {
			// Both arrays are read from the "data" object; a missing key or any other failure
			// jumps to the catch.
			ConnectionController.LoadSportListIfNull();
			JSONObject data = ConnectionController.SportList.getJSONObject("data");
			JSONArray aeroSportList = data.getJSONArray("aero");
			JSONArray muscSportList = data.getJSONArray("musc");
			for(int i = 0; i < aeroSportList.length(); i++){
				String ex_no = aeroSportList.getJSONObject(i).getString("ex_no");
				// The display name is "class - item" when ex_class exists, else just the item; the
				// sport dialogs later split on " - " to rebuild the class grouping.
				String ex_class = "";
				if (aeroSportList.getJSONObject(i).has("ex_class")) {
					ex_class = aeroSportList.getJSONObject(i).getString("ex_class") + " - ";
				}
				String ex_item = aeroSportList.getJSONObject(i).getString("ex_item");
				float mets;
				// METs come from "met" when present, otherwise from "met_high"; if neither key
				// exists, getDouble throws and the parse stops here.
				if (aeroSportList.getJSONObject(i).has("met")) {
					mets = (float) aeroSportList.getJSONObject(i).getDouble("met");					
				} else {					
					mets = (float) aeroSportList.getJSONObject(i).getDouble("met_high");
				}
				aeroNames.add(ex_class + ex_item);
				aeroIds.add(ex_no);
				aeroMets.add(mets);
			}
			for(int i = 0; i < muscSportList.length(); i++){
				String ex_no = muscSportList.getJSONObject(i).getString("ex_no");
				String ex_class = "";
				if (muscSportList.getJSONObject(i).has("ex_class")) {
					ex_class = muscSportList.getJSONObject(i).getString("ex_class") + " - ";
				}
				String ex_item = muscSportList.getJSONObject(i).getString("ex_item");
				float mets;
				if (muscSportList.getJSONObject(i).has("met")) {
					mets = (float) muscSportList.getJSONObject(i).getDouble("met");					
				} else {					
					mets = (float) muscSportList.getJSONObject(i).getDouble("met_high");
				}
				muscNames.add(ex_class + ex_item);
				muscIds.add(ex_no);
				muscMets.add(mets);
			}			
			
		} catch (Exception e) {
			// These resets are overwritten just below, so after a failure each array holds the
			// entries collected before the exception. For example, if the fourth muscle entry
			// fails, the aerobic arrays are complete and the muscle arrays hold three entries.
			aeroSportList = new String[]{};
			aeroSportIDList = new String[]{};
			aeroSportMetsList = new float[]{};			
		}
		
		/*array list convert to array*/
		aeroSportMetsList = new float[aeroMets.size()];
		// The float lists are copied element by element because toArray cannot produce a primitive
		// float array.
		for (int i = 0; i < aeroMets.size(); i++) {
			aeroSportMetsList[i] = aeroMets.get(i).floatValue();
		}
		aeroSportIDList = aeroIds.toArray(new String[0]);
		aeroSportList = aeroNames.toArray(new String[0]);		
		
		muscSportMetsList = new float[muscMets.size()];
		for (int i = 0; i < muscMets.size(); i++) {
			muscSportMetsList[i] = muscMets.get(i).floatValue();
		}
		muscSportIDList = muscIds.toArray(new String[0]);
		muscSportList = muscNames.toArray(new String[0]);
		
	}
	
	
	
	/**
	 * Zero-pads both fields, so hour 9 and minute 5 give "09:05", which matches the HH:mm part
	 * that submitReply parses.
	 */
	private static String setTimeFormat(int hourOfDay, int minute) {
		return String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
	}
	
	/**
	 * Takes the zero-based Calendar month and adds 1, without padding: month 2 and day 5 give "3"
	 * and "5" in the result. SimpleDateFormat's numeric parse in submitReply still accepts these.
	 */
	private static String setDateFormat(int year, int monthOfYear, int dayOfMonth) {
		return String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth); 
	}	
	
		
	
	/**
	 * Sets instance before anything else, because the adapter's dialogs use it as their Context.
	 * It also builds the sport arrays here, so the sport dialogs see the data loaded at creation
	 * time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav_drawer_back);
		AdhocSubmitNavDrawerActivity.instance = this;
		mTitle = getTitle();
		convertToSportList();
		if (!this._showDataOnly) {
			showButton();			
		}
		this.mListView = (ListView)findViewById(R.id.train_input_list);
	}
	
	private CharSequence mTitle;
	/**
	 * One form row: left is the label, input says whether the row has an input field, right is the
	 * value or unit text, and onclick marks the row that opens the intensity dialog.
	 */
	public static class TrainSubmitReplyItem{
		String left;
		boolean input;
		String right;
		boolean onclick = false;
	}

	/**
	 * Builds a fresh form each time it is created; the adapter identifies rows only by their
	 * position in the order added below.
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
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.activity_training_submit_nav_drawer, container, false);	
			TextView title = (TextView)rootView.findViewById(R.id.summit_title);
			title.setText(getText(R.string.summit_adhoc_title));					
			// Publishes this fragment's root through the static activityRootView, replacing any
			// earlier one.
			activityRootView = rootView;	
			Button bttn = (Button)activityRootView.findViewById(R.id.vt_navDrawerBttn);
			bttn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The back button simply finishes the hosting activity, discarding the form.
					getActivity().finish();
					
				}
			});
			ListView mListView = (ListView)rootView.findViewById(R.id.train_input_list);
			// Each new form starts without a chosen sport or intensity, so submitReply demands a
			// fresh selection.
			selectSportIndex = -1;
			intensityIndex = -1;
			TrainSubmitReplyAdapter mTipsAdapter;
			mTipsAdapter = new TrainSubmitReplyAdapter(getContext(), R.layout.train_info_item);
			// The row order is fixed: 0 date, 1 time, 2 sport, 3 duration, 4 heart rate, 5 hint, 6
			// intensity. getView and submitReply both rely on these positions.
			TrainSubmitReplyItem tip = new TrainSubmitReplyItem();
			tip.left = "日期";
			tip.input = false;
			tip.right = AdhocSubmitNavDrawerActivity._date;	
			mTipsAdapter.add(tip);	
			TrainSubmitReplyItem tip1 = new TrainSubmitReplyItem();
			tip1.left = "時間";
			tip1.input = false;
			tip1.right = AdhocSubmitNavDrawerActivity._time;
			mTipsAdapter.add(tip1);	
			TrainSubmitReplyItem tip2 = new TrainSubmitReplyItem();
			tip2.left = "運動";
			tip2.input = false;
			tip2.right = "請選擇";
			mTipsAdapter.add(tip2);
			TrainSubmitReplyItem tip3 = new TrainSubmitReplyItem();
			tip3.left = "運動時間";
			tip3.input = true;
			tip3.right = "分鐘";
			mTipsAdapter.add(tip3);
			TrainSubmitReplyItem tip4 = new TrainSubmitReplyItem();
			tip4.left = "運動時心跳";
			tip4.input = true;
			tip4.right = "bpm";
			mTipsAdapter.add(tip4);
			TrainSubmitReplyItem tip5 = new TrainSubmitReplyItem();
			// This label is longer than 20 characters, which is how getView tells it is the hint
			// row; its empty right text also hides the value area.
			tip5.left = "量度運動在最劇烈時的心跳率(量度頸動脈或手腕動脈的心跳次數15秒乘以4)";
			tip5.input = false;
			tip5.right = "";
			mTipsAdapter.add(tip5);
			TrainSubmitReplyItem tip6 = new TrainSubmitReplyItem();
			tip6.left = "主觀運動強度";
			tip6.input = false;
			tip6.right = "請選擇";	
			// Only this row has onclick set, so only it gets the intensity dialog.
			tip6.onclick = true;
			mTipsAdapter.add(tip6);			
			mListView.setAdapter(mTipsAdapter);
			mListView.setItemChecked(0, true);
			
			return rootView;
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Each selection creates a new fragment, and so a new adapter and a reset of the sport and
		// intensity choices.
		fragmentManager.beginTransaction().replace(R.id.container, TrainPlaceholderFragment.newInstance(position + 1)).commit();		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Marks the drawer's current page as this form and refreshes submutButton if the layout
		// has one.
		NavigationDrawerFragment.currentPage = NavigationDrawerFragment.NavPage.submit_reply;
		ListView mListView = (ListView)findViewById(R.id.train_input_list);
		if (mListView == null) {
			Log.e("TSND","mListView==null");
		}else{
			if (findViewById(R.id.btn_submit) != null){
				submutButton = (Button)findViewById(R.id.btn_submit);
			}
			Log.e("TSND","mListView.getChildCount=" + mListView.getChildCount());
			if(mListView.getChildCount() > 0){				
			}
			try {
				// Reloads the sport list; failures are only printed. The arrays built in onCreate
				// are not rebuilt here.
				ConnectionController.LoadSportList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter for the seven form rows. It inflates each position's view once and keeps it, so data
	 * the user entered lives in these views and submitReply can read it back later.
	 */
	@SuppressWarnings("deprecation")
	public static class TrainSubmitReplyAdapter extends ArrayAdapter<TrainSubmitReplyItem> {
		private static final String TAG = TrainSubmitReplyAdapter.class.getSimpleName();
		private DatePickerDialog dateAlertDialog;
		private TimePickerDialog timeAlertDialog;
		private AlertDialog levelOneDialog;
		private AlertDialog levelTwoDialog;
		private AlertDialog levelThreeDialog;
		private int mYear;
        private int mMonth;
        private int mDay;
        private int mHour;
        private int mMin;
		// Each position keeps the view inflated for it, which holds what the user entered there.
		private final Map<Integer, View> rowViews = new HashMap<Integer, View>();
		public TrainSubmitReplyAdapter(Context context, int resource) {
			super(context, resource);	
			// Seeds the date and time fields from the clock at construction; mMonth stays
			// zero-based, as Calendar and DatePickerDialog use it.
			final Calendar calendar = new GregorianCalendar();
			mYear = calendar.get(Calendar.YEAR);
        	mMonth = calendar.get(Calendar.MONTH); //系統月份需要+1
        	mDay = calendar.get(Calendar.DAY_OF_MONTH);
        	mHour = calendar.get(Calendar.HOUR_OF_DAY);
        	mMin = calendar.get(Calendar.MINUTE);
		}		
	@Override
	public int getItemViewType(int position) {
		// The list hands no row's view to another position.
		return IGNORE_ITEM_VIEW_TYPE;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		View v = rowViews.get(position);		
		// All row setup, including listeners, runs only when a position's view is first inflated.
		// Later calls return that same view with the text and listeners it was given then.
		if (v == null) {
			Log.e("","v == null");
			v = LayoutInflater.from(getContext()).inflate(R.layout.train_info_item, null);
			rowViews.put(position, v);
			//運動彈出視窗
			if(position == 2){				
				final View _v = v; 
				// The sport row opens the first of up to three dialogs. Each level is stored in a
				// field so the last level can dismiss all three at once.
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						AlertDialog.Builder builder = new AlertDialog.Builder(instance);
						builder.setTitle("選擇運動");
						final ListAdapter adapter = new ArrayAdapter<String>(
								instance,
								android.R.layout.simple_list_item_1,
								new String[] { "有氧運動", "肌肉鍛鍊" });
						builder.setSingleChoiceItems(adapter, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Index 0 is the aerobic choice; any other index leads to
										// the muscle lists.
										if(which == 0){
											//有氧運動-----------
											aeroSportAlertDialogOpen(_v);
										}else{											
											muscSportAlertDialogOpen(_v);
										}
									}
									
								});
						
						levelOneDialog = builder.create();
						levelOneDialog.show();
					}		
					
				});
			}
			
			// Only the hint row has a label longer than 20 characters, so this hides its divider
			// and clears any click listener on it.
			if(getItem(position).left.length() > 20){//大于20表示为提示信息
				v.findViewById(R.id.top_divider).setVisibility(View.INVISIBLE);
				v.setOnClickListener(null);
			}		
			//日期彈出視窗
			if(position == 0){	
				final View _v = v;
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						// The picker opens at the last date chosen, or today's date at first. On
						// set it stores the date and writes the formatted date into this row.
						dateAlertDialog = new DatePickerDialog(
								getContext(),
						    new DatePickerDialog.OnDateSetListener() {
						    @Override
						    public void onDateSet(DatePicker view, int year, int month, int day) {
						           mYear = year;
						           mMonth = month;
						           mDay = day;
						           TextView unit = (TextView) _v.findViewById(R.id.right);
						           unit.setText(setDateFormat(mYear, mMonth, mDay));
						    }
						}, mYear, mMonth, mDay);
						
						dateAlertDialog.show();
					}		
					
				});
				// The first row hides its top divider.
				v.findViewById(R.id.top_divider).setVisibility(View.INVISIBLE);
			}
			//時間彈出視窗
			if(position == 1){	
				final View _v = v;
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						// A 24-hour picker seeded from the last chosen time; on set it writes a
						// zero-padded time string into this row.
						timeAlertDialog = new TimePickerDialog(
								getContext(),
						    new TimePickerDialog.OnTimeSetListener() {
						    @Override
						    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						           mHour = hourOfDay;
						           mMin = minute;
						           TextView unit = (TextView) _v.findViewById(R.id.right);
						           unit.setText(setTimeFormat(mHour, mMin));
						    }
						}, mHour, mMin, true);
						
						timeAlertDialog.show();
					}		
					
				});
			}
			
			TextView lv = (TextView)v.findViewById(R.id.left);
			TextView iv = (TextView)v.findViewById(R.id.input);
			TextView rv = (TextView)v.findViewById(R.id.right);
			LinearLayout rl =(LinearLayout)v.findViewById(R.id.rightLayout);
		// The view is freshly inflated here, so these checks fill the label and value texts once
		// per position.
		if(lv.getText().length() == 0){
			lv.setText(getItem(position).left);
		}
		if(rv.getText().length() == 0){
			rv.setText(getItem(position).right);
			// Rows 0 and 1 replace the item's right text with the adapter's current date and time,
			// so the values passed through Set are not shown.
			if (position == 0) {
				rv.setText(setDateFormat(mYear, mMonth, mDay));
			}
			if (position == 1) {
				rv.setText(setTimeFormat(mHour, mMin));
			}
		}
		if(getItem(position).input)	{
			Log.e("TSND","1");
			// Rows 3 and 4 (duration and heart rate) are the input rows; both open the same popup,
			// titled with the row label.
			if(position == 3){
				final TextView editText = (TextView)v.findViewById(R.id.input);				
				editText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
						alertDialog.setTitle(getItem(position).left);
						// The popup is inflated from input_integer_popup each time the field is
						// tapped, so it always starts empty.
						View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
						final EditText inputText = (EditText)alertDialogView.findViewById(R.id.editText);
						final AlertDialog tempDialog = alertDialog.create();
						
						Button confirmBtn = (Button)alertDialogView.findViewById(R.id.btn_confirm);
						confirmBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								// Confirm copies the popup text into the row's input field
								// unchanged. submitReply later passes this text to
								// Integer.parseInt, which needs a decimal integer.
								editText.setText(inputText.getText().toString());
								tempDialog.dismiss();			
							}					
						});				
						
						Button cancelBtn = (Button)alertDialogView.findViewById(R.id.btn_cancel);
						cancelBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								tempDialog.dismiss();			
							}					
						});
												
						// The popup's own view is placed with zero padding inside the dialog.
						tempDialog.setView(alertDialogView, 0, 0, 0, 0);
						tempDialog.show();
					}
					
				});
			}else if(position == 4){
				// Same popup flow as row 3; the value lands in this row's input field.
				final TextView editText = (TextView)v.findViewById(R.id.input);				
				editText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
						alertDialog.setTitle(getItem(position).left);
						View alertDialogView = View.inflate(instance, R.layout.input_integer_popup, null);
						final EditText inputText = (EditText)alertDialogView.findViewById(R.id.editText);
						final AlertDialog tempDialog = alertDialog.create();
						
						Button confirmBtn = (Button)alertDialogView.findViewById(R.id.btn_confirm);
						confirmBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								editText.setText(inputText.getText().toString());
								tempDialog.dismiss();			
							}					
						});				
						
						Button cancelBtn = (Button)alertDialogView.findViewById(R.id.btn_cancel);
						cancelBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								tempDialog.dismiss();			
							}					
						});
												
						tempDialog.setView(alertDialogView, 0, 0, 0, 0);
						tempDialog.show();
					}
					
				});
			}
		}
		else if((!getItem(position).input) && (getItem(position).right != ""))
			iv.setVisibility(View.GONE);
		else if((!getItem(position).input) && (getItem(position).right == ""))
		{
			// A non-input row with empty right text (the hint row) hides its value area entirely.
			rv.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);	
			rl.setVisibility(View.GONE);
		}
		// Opens the intensity dialog. Here v is the tapped row, so the chosen label is written
		// into that row's right text.
		if(getItem(position).onclick){
				v.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setTitle("主觀運動強度");
					// The dialog opens with the last tapped choice highlighted, or nothing when
					// selectIndex is -1.
					builder.setSingleChoiceItems(sportIntensity, selectIndex, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A tap only moves the highlight; intensityIndex changes only on OK.
							selectIndex = which;
						}
					});	
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The range check means pressing OK with nothing tapped (-1) leaves
							// both the row text and intensityIndex unchanged.
							if(selectIndex >= 0 && selectIndex < sportIntensity.length){
								TextView tv = (TextView)v.findViewById(R.id.right);
								tv.setText(sportIntensity[selectIndex]);
								intensityIndex = selectIndex;
							}							
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});							
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}		
	}	
	return v;
	}
		
	/**
	 * Second level for muscle training: lists the distinct class names and passes the chosen one
	 * to the third level.
	 */
	private void muscSportAlertDialogOpen(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setTitle("選擇運動");
		// A LinkedHashSet drops repeated classes but keeps first-seen order. For example, "A - B",
		// "A - C" and "D" yield "A" and "D".
		Set<String> muscTmpSportList = new LinkedHashSet<String>();
		for (String tmp : muscSportList) {
			Log.d(TAG, "tmp.split(\" - \")[0]: " + tmp.split(" - ")[0]);
			muscTmpSportList.add(tmp.split(" - ")[0]);
		}
		final ListAdapter adapter = new ArrayAdapter<String>(
				instance,
				android.R.layout.simple_list_item_1,
				muscTmpSportList.toArray(new String[0]));
		builder.setSingleChoiceItems(adapter, -1,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {								
				final String item = (String) adapter.getItem(which);
				muscSportListAlertDialogOpen(v, item);
			}												
		});
		levelTwoDialog = builder.create();
		levelTwoDialog.show();
	}

	/**
	 * Third step. Lists items of the chosen class and maps each shown item back to its index in
	 * muscSportList.
	 */
	private void muscSportListAlertDialogOpen(final View v, final String item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setTitle("選擇運動");
		// Maps each shown label back to its index in muscSportList. If two entries in a class
		// share a label, both are listed but either pick resolves to the later index.
		final Map<String, Integer> muscTmpSportList = new HashMap<String, Integer>();
		final ArrayList<String> muscTmpArray = new ArrayList<String>();
		for (int i = 0; i < muscSportList.length; i++) {
			String tmp = muscSportList[i];
			// An entry without a class is its own group and shows its whole name.
			String[] parts = tmp.split(" - ", 2);
			if (parts[0].equals(item)) {
				// Because of the split limit, the shown label keeps any further " - " in the item
				// name; for an entry without a class, the label is the whole name.
				muscTmpSportList.put(parts[parts.length - 1], i);						
				muscTmpArray.add(parts[parts.length - 1]);
			}
		}
		final ListAdapter adapter = new ArrayAdapter<String>(
				instance,
				android.R.layout.simple_list_item_1,
				muscTmpArray.toArray(new String[0]));
		builder.setSingleChoiceItems(adapter, -1,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Records the chosen entry's index into the muscle arrays; isAero is set to false
				// below, so submitReply reads the muscle IDs and METs.
				AdhocSubmitNavDrawerActivity.selectSportIndex
						= muscTmpSportList.get((String) adapter.getItem(which));						
				// All three dialog levels are closed together. Each field holds the dialog from
				// the current walk-through, since every level was created just before this click.
				levelThreeDialog.dismiss();
				levelTwoDialog.dismiss();
				levelOneDialog.dismiss();
				TextView rv = (TextView)v.findViewById(R.id.right);
				rv.setText(muscSportList[AdhocSubmitNavDrawerActivity.selectSportIndex]);
				// Written together with selectSportIndex so that submitReply indexes the matching
				// array set.
				isAero = false;											
				Log.d(TAG, "selectSportIndex: " + AdhocSubmitNavDrawerActivity.selectSportIndex);										
			}												
		});
		levelThreeDialog = builder.create();
		levelThreeDialog.show();
	}
	
	/**
	 * Second level for aerobic exercise: same grouping as the muscle version, over aeroSportList.
	 */
	private void aeroSportAlertDialogOpen(final View v) {
		// 有氧運動 0 --level 2----------
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setTitle("選擇運動");
		// add aeroSportList
		Set<String> aeroTmpSportList = new LinkedHashSet<String>();
		// Keeps each class once, in first-seen order; entries without a class appear under their
		// full name.
		for(String s:aeroSportList){
			aeroTmpSportList.add(s.split(" - ")[0]);
		}
		final ListAdapter adapter = new ArrayAdapter<String>(
				instance,
				android.R.layout.simple_list_item_1,
				aeroTmpSportList.toArray(new String[0]));
		builder.setSingleChoiceItems(adapter, -1,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {										
				final String item = (String) adapter.getItem(which);
				aeroSportListAlertDialogOpen(v, item);
			}												
		});
		levelTwoDialog = builder.create();
		levelTwoDialog.show();
	}

	/**
	 * Third level for aerobic exercise: lists the items of the chosen class and maps each one back
	 * to its index in aeroSportList.
	 */
	private void aeroSportListAlertDialogOpen(final View v, String item) {
		//有氧運動 0-0 ----level 3--------
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setTitle("選擇運動");
		final Map<String, Integer> aeroTmpSportList = new HashMap<String, Integer>();
		final ArrayList<String> aeroTmpArray = new ArrayList<String>();
		for (int i = 0; i < aeroSportList.length; i++) {
			String tmp = aeroSportList[i];
			// Splitting at most once keeps the item part whole; entries with the same label in one
			// class resolve to the later index in the map.
			String[] parts = tmp.split(" - ", 2);
			if (parts[0].equals(item)) {
				aeroTmpSportList.put(parts[parts.length - 1], i);
				aeroTmpArray.add(parts[parts.length - 1]);
			}
		}
		final ListAdapter adapter = new ArrayAdapter<String>(
				instance, android.R.layout.simple_list_item_1,
				aeroTmpArray.toArray(new String[0]));
		
		builder.setSingleChoiceItems(adapter, -1,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the aerobic index, closes all three dialog levels, shows the full name in
				// the sport row, and sets isAero to true.
				AdhocSubmitNavDrawerActivity.selectSportIndex
						= aeroTmpSportList.get((String) adapter.getItem(which));
					levelThreeDialog.dismiss();
					levelTwoDialog.dismiss();
					levelOneDialog.dismiss();										
					TextView rv = (TextView)v.findViewById(R.id.right);
					rv.setText(aeroSportList[AdhocSubmitNavDrawerActivity.selectSportIndex]);
				isAero = true;
				Log.d(TAG, "selectSportIndex: " + AdhocSubmitNavDrawerActivity.selectSportIndex);
				// end | level 3 -----------
			}												
		});
		levelThreeDialog = builder.create();
		levelThreeDialog.show();
	}	
}
	/**
	 * Reads the form from its rows, checks it, then uploads through UploadAdhoc.
	 */
	public void submitReply(View v){
		Log.d("TSND","submitReply");
		// The list is looked up again here; its adapter is the one the current fragment installed.
		mListView = (ListView)findViewById(R.id.train_input_list);		
		// Each row's view comes from the adapter by position, so rows scrolled off screen are read
		// too.
		String date = ((TextView)mListView.getAdapter().getView(0, null, mListView).findViewById(R.id.right)).getText().toString();
		View time_view =mListView.getAdapter().getView(1, null, mListView);
		String time = ((TextView)time_view.findViewById(R.id.right)).getText().toString();
		View sport_view =mListView.getAdapter().getView(2, null, mListView);
		((TextView)sport_view.findViewById(R.id.right)).getText().toString();
		String actDur = ((TextView)mListView.getAdapter().getView(3, null, mListView).findViewById(R.id.input)).getText().toString();
		String HB = ((TextView)mListView.getAdapter().getView(4, null, mListView).findViewById(R.id.input)).getText().toString();
		View hint_view =mListView.getAdapter().getView(5, null, mListView);
		((TextView)hint_view.findViewById(R.id.right)).getText().toString();
		// now is captured once, so the future check compares against the moment of submission.
		Calendar now = new GregorianCalendar();
		Calendar startTime = new GregorianCalendar();
		// If the text below fails to parse, both times stay at the epoch; the exception is only
		// printed.
		startTime.setTimeInMillis(0);
		Calendar endTime = new GregorianCalendar();
		endTime.setTimeInMillis(0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try{
			// Date and time are joined as "yyyy-MM-dd HH:mm". The unpadded month and day from
			// setDateFormat still parse.
			startTime.setTime(sdf.parse(date + " " + time));
			endTime.setTime(sdf.parse(date +" " + time));
		}catch(ParseException e){			
			e.printStackTrace();
		}
		// Duration, heart rate, a confirmed intensity and a chosen sport are all required;
		// otherwise the else branch shows which fields must be filled.
		if(!actDur.isEmpty() && !HB.isEmpty() && intensityIndex != -1 && selectSportIndex != -1){			
			// The end time is the start plus the duration in minutes. For example, a 10:00 start
			// with 45 minutes ends at 10:45, and if 10:45 is after now the entry is refused as
			// future.
			endTime.add(Calendar.MINUTE, Integer.parseInt(actDur));
			if(endTime.after(now)){
				Log.d("TSND","true");
				AlertDialog.Builder builder2  = new AlertDialog.Builder(instance);
				builder2.setTitle("注意!").setMessage("不能提交未來處方!");
				builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});			
				AlertDialog dialog2  = builder2.create();
				dialog2.show();
			}else if(RecordIOService.instance != null
					&& !RecordIOService.instance.getItemListByStartAndEnd(startTime.getTimeInMillis(), endTime.getTimeInMillis()).isEmpty()){
				// This runs when RecordIOService is available and already holds records between
				// start and end; the entry is refused so it cannot overlap heart-rate data.
				AlertDialog.Builder builder2  = new AlertDialog.Builder(instance);
				builder2.setTitle("注意!").setMessage("不能與心跳資料重疊!");
				builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});			
				AlertDialog dialog2  = builder2.create();
				dialog2.show();
			}else{
				Log.d("TSND","false");
				Log.d("UploadTrain", intensityIndex + "");				
				Log.d("UploadTrain",id + ":" + Integer.parseInt(actDur) + ":" + Integer.parseInt(HB) + ":" + intensityIndex);					
				Log.d("UploadAdhoc", "submitReply: " + date + " " + time);
				// isAero picks which parallel arrays supply the exercise ID and METs at
				// selectSportIndex.
				if (isAero) {						
					UploadAdhoc upload = new UploadAdhoc(
							date + " " + time, Integer.parseInt(actDur), aeroSportIDList[selectSportIndex],
							aeroSportMetsList[selectSportIndex], Integer.parseInt(HB));
					upload.execute("");
				} else {
					UploadAdhoc upload2 = new UploadAdhoc(
							date + " " + time, Integer.parseInt(actDur), muscSportIDList[selectSportIndex],
							muscSportMetsList[selectSportIndex], Integer.parseInt(HB));
					upload2.execute("");
				}
				// The progress dialog is shown after the upload starts; the upload result handlers
				// close it through DismissProgressDialog.
				progressDialog = ProgressDialog.show(AdhocSubmitNavDrawerActivity.this, "提交中", "請稍後...",true);
			}			
		}else{
			Log.d("TSND","true");
			AlertDialog.Builder builder2  = new AlertDialog.Builder(instance);
			builder2.setTitle("注意!").setMessage("必須填寫\"運動\",\"運動時間\",\"運動時心跳\"與\"主觀運動強度\"!");
			builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});			
			AlertDialog dialog2  = builder2.create();
			dialog2.show();
		}
	}
	/**
	 * Holds whichever progress dialog was shown last, either for submitting or for refreshing the
	 * schedule.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Starts UploadTrain with the given id, duration and heart rate, plus the intensity confirmed
	 * on the form.
	 */
	public void createSuccess(int id, int actDur, int HB){
		
		new UploadTrain(id, actDur, HB, intensityIndex,getApplicationContext()).execute("");
	}	
	
	private Button submutButton;
	/**
	 * Null check, because this can run before any progress dialog has been shown.
	 */
	public void DismissProgressDialog(){
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
    /**
     * Clears the downloaded-schedule flag, shows a new progress dialog, then starts the schedule
     * download and CheckDownloadTask with argument 2.
     */
    public void UpdateSchedule(){
    	ConnectionController.isDownloadedSchedule = false;
    	progressDialog = ProgressDialog.show(AdhocSubmitNavDrawerActivity.this, "更新資料中", "請稍後...",true);
    	new DownloadSchedule().execute("");
		new CheckDownloadTask().execute(2);
    }
    
    /**
     * Starts the kcal download with the application context, which is not tied to this activity's
     * lifetime.
     */
    public void UpdateKcal(){
    	new DownloadKcal(getApplicationContext()).execute("");
    }
    
    /**
     * Closes the submit progress dialog first, because UpdateSchedule below replaces the
     * progressDialog field with a new one.
     */
    public void UploadSuccess(){
		DismissProgressDialog();
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdhocSubmitNavDrawerActivity.instance);
		alertDialog.setCancelable(false)
		.setMessage("回覆已完成")
		.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			 		@Override
			    	public void onClick(DialogInterface dialog, int which) {
			 			// CLEAR_TOP returns to an existing schedule activity if one is in the back
			 			// stack; this form then finishes.
			 			Intent nextIntent = new Intent(AdhocSubmitNavDrawerActivity.instance, TrainingScheduleNavDrawerActivity.class);
			 			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 			startActivity(nextIntent);
			 			finish();
		    		}
				});
		AlertDialog tempDialog = alertDialog.create();
		tempDialog.show();
		// Both refreshes start while the non-cancelable confirmation is still on screen.
		UpdateSchedule();
		UpdateKcal();
    }
    
    /**
     * Failure report whose text comes from resources; its only button just closes the dialog.
     */
    public void UploadFail2(){
		DismissProgressDialog();
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdhocSubmitNavDrawerActivity.instance);				
		String mesg = getResources().getString(R.string.upload_ad_hoc_fail);
		alertDialog
		.setMessage(mesg)
		.setPositiveButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
		 		@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		}
				});
		AlertDialog tempDialog = alertDialog.create();
		tempDialog.show();
    }
    
    /**
     * Failure report with a fixed network message; any exception while building or showing it is
     * caught and printed.
     */
    public void UploadFail(){
    	try{
    		DismissProgressDialog();
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdhocSubmitNavDrawerActivity.instance);
	    	alertDialog
	    	.setMessage("上傳失敗,請檢查網絡")
			.setPositiveButton("取消",
				    new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    	}
				});
				AlertDialog tempDialog = alertDialog.create();
				tempDialog.show();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    	private void showButton(){
	}
}
