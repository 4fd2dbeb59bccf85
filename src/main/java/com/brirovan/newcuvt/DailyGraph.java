/*
 * Shows one day of heart-rate readings as a 480-bar chart with resting, target and upper
 * heart-rate limit lines, along with calorie totals, a progress bar and a moving figure measured
 * against the day's planned calorie target. onCreate binds the views and sets up a three-page
 * ViewPager whose pages are found later by view tag. It also starts a timer that calls plot on the
 * UI thread every minute. The date buttons and the date picker shift selTime, recompute HRrest
 * through recalculateHRrest, and call plot again. plot averages the stored items from
 * RecordIOService into bars and hands them to setData, which colours the bars and refreshes the
 * calorie views. Live heart rates arrive by broadcast once onStart registers the receiver; they
 * set the static speed field, which the first page's GIF listeners read to pick an animation.
 */
package com.brirovan.newcuvt;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DailyGraph extends FragmentActivity {
	private final static String TAG = DailyGraph.class.getSimpleName();
	//Number of data points (bars) per hour:-
	//	20 = 3 minutes each
	public static int TIME_PER_HOUR = 20;
	/**
	 * Hours between x-axis labels; setData labels every TIME_PER_HOUR * HOUR_GAP = 40th bar,
	 * giving 0, 2, ..., 22.
	 */
	public static int HOUR_GAP = 2;
	/**
	 * Modulus for DataSelIndex; with 3 the index cycles through 0, 1 and 2 in prevousDisplayData
	 * and nextDisplayData.
	 */
	public static int DataSelSize = 3;
	public static int LabelFontSize = 16;
	private int DataSelIndex = 0;


	//User Preference
	//	User's Age
	//	User's Weight
	private int age = 0;
	private float weight = 0f;
	/**
	 * Used for the limit lines and the reserve percentages; only recalculateHRrest sets it, and it
	 * falls back to 0 on any failure there.
	 */
	private float HRrest; //resting heart rate

	/**
	 * Starts at -1 so that setKCalManPosition hides both figures until plot replaces it with the
	 * sum from getTargetKcal.
	 */
	private float targetKcal = -1;
	private float kcalTotal = 0;
	private float kcalSport = 0;
	private RelativeLayout manRelativeLayout;
	private ImageView manImg;
	private ImageView sleepImg;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	private BarChart mChart;
	private TextView dataTitleLabel;
	private TextView dateLabel;
	private TextView dateLabel2;
	private TextView kcalRatioLabel;
	private ProgressBar progressBar;

	private TextView DGTopLabel;
	private ImageView DGTopIcon;

	/**
	 * Sport-calorie fraction of the target from the last setData; onWindowFocusChanged reuses it
	 * to place the figure once the views are measured.
	 */
	private float pc = 0;


	private ImageView img_page1; 
	private ImageView img_page2; 
	private ImageView img_page3; 

	private Drawable pageOnImg; 
	private Drawable pageOffImg;

	/**
	 * Kept so that onDestroy can dismiss a picker that is still showing.
	 */
	DatePickerDialog dialog;

	private ImageView DGDataSelPage1;
	private ImageView DGDataSelPage2;
	private ImageView DGDataSelPage3;

	/**
	 * The day the chart shows. plot resets its time of day to midnight in place, so after the
	 * first plot it holds midnight of that day.
	 */
	private Calendar selTime;
	private Timer timer;
	private Timer timer2;

	/**
	 * Static so that the nested static fragment can read it: displayData writes 0, 1 or 2, and the
	 * GIF listeners on the first page show the matching animation.
	 */
	public static int speed = 0;

	/**
	 * Maps a timestamp to a bar index by its fraction of the span, clamped to 0..partition-1. For
	 * start 0, end 86,400,000 and curr 10,800,000 with 480 bars, p = 0.125 and the index is 60.
	 * Times before start give 0, and times at or past end give 479.
	 */
	public static int convertIndex(long st, long end, long curr, int partition){
		double p = (double)(curr - st) / (double)(end - st);
		int x = Math.max((int)Math.floor((double) partition * p), 0);
		x = Math.min(x, partition - 1);
		return(x);
	}

	/**
	 * Logs a calorie estimate for today. For each item whose heartbeat reaches the target exercise
	 * rate, computed from fixed age and rest values, it adds getKCalByMin of that item's METS. The
	 * total is only logged and never stored.
	 */
	private void checkFormula() {
		Calendar start = new GregorianCalendar();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = new GregorianCalendar();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		List<Item> itemList = RecordIOService.instance.getItemListByStartAndEnd(start.getTimeInMillis(), end.getTimeInMillis());
		int HRrest = 106;
		int age = 41;
		float limit = Formula.getTargetExerciseHR(age, HRrest); 
		Log.d(TAG, "limit: " + limit);
		double totalCalories = 0;
		for (int i=0; i<itemList.size(); i++){
			Item item = itemList.get(i);
			int hbr = item.getHeartbeat();
			Calendar time = new GregorianCalendar();
			time.setTimeInMillis(item.getDatetime());
			Log.d(TAG, "hbr: " + hbr + " time: " + time.getTime());

			if (hbr >= limit){
				int maxHR = Formula.getMaxHR(age);
				float hrr = Formula.getHRR(maxHR, HRrest);
				float HRreserve = Formula.getHRRpercent(hbr, HRrest, hrr);
				float mets = Formula.getMETS(HRreserve); 
				float calories = Formula.getKCalByMin(mets, 1, 50);
				Log.d(TAG, "maxHR: " + maxHR + " hrr: " + hrr
						     + " HRreserve: " + HRreserve
							 + " mets: " + mets
							 + "calories: " + calories);
				totalCalories += calories;
			}
		}
		Log.d(TAG, "totalCalories: " + totalCalories);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_daily_graph);
		setTitle(getString(R.string.daily_graph_title));

		// Starts the recording service when there is no instance; plot and the date buttons handle
		// a null instance separately.
		if (RecordIOService.instance==null){
			Intent recordService = new Intent(DailyGraph.this, RecordIOService.class);
			startService(recordService);
		} 
		findViewById(R.id.goto_report_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DailyGraph.this, ReportActivity.class);
				// Passes the selected day as epoch millis under the key selTime; selTime is
				// assigned later in onCreate, before any click can arrive.
				intent.putExtra("selTime", selTime.getTimeInMillis());
				startActivity(intent);
			}
		});
		kcalRatioLabel = (TextView)findViewById(R.id.kcalRatio);

		DGTopLabel = (TextView)findViewById(R.id.DGTopLabel);
		DGTopIcon = (ImageView)findViewById(R.id.DGTopIcon);

		img_page1 = (ImageView) findViewById( R.id.img_page1 );
		img_page2 = (ImageView) findViewById( R.id.img_page2 );
		img_page3 = (ImageView) findViewById( R.id.img_page3 );

		dateLabel = (TextView)findViewById(R.id.DGraphLabel);
		dateLabel2 = (TextView)findViewById(R.id.DGraphLabel2);
		dataTitleLabel = (TextView)findViewById(R.id.DGDataTitle);
		mChart = (BarChart) findViewById(R.id.chart);

		//progress bar
		progressBar = (ProgressBar)findViewById(R.id.DGProgressBar);
		manRelativeLayout = (RelativeLayout)findViewById(R.id.DGManLayout);
		manImg = (ImageView)findViewById(R.id.DGrunningman);
		sleepImg = (ImageView)findViewById(R.id.DGsleepman);


		// Create the adapter that will return a fragment for each of the three
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps all three pages alive so that findViewWithTag can reach the labels of pages not on
		// screen; with the default limit of 1, the third page would be destroyed while the first
		// is shown.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		img_page1.setImageResource(R.drawable.dot_selected);

		// Setup Page Swipe
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Positions follow SectionsPagerAdapter: 0 is heart rate, 1 is all calories and 2
				// is sport calories; only page 0 shows the HR text at the top.
				switch( position )
				{
				case 1:
					dataTitleLabel.setText(R.string.all_calories);
					img_page1.setImageResource(R.drawable.dot);
					img_page2.setImageResource(R.drawable.dot_selected);
					img_page3.setImageResource(R.drawable.dot);
					DGTopLabel.setVisibility(View.INVISIBLE);

					Drawable drawable1 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.cal);
					DGTopIcon.setBackground(drawable1);
					break;

				case 2:
					dataTitleLabel.setText(R.string.sport_calories);
					img_page1.setImageResource(R.drawable.dot);
					img_page2.setImageResource(R.drawable.dot);
					img_page3.setImageResource(R.drawable.dot_selected);
					DGTopLabel.setVisibility(View.INVISIBLE);

					Drawable drawable2 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.cal2);
					DGTopIcon.setBackground(drawable2);
					break;

				case 0:
					dataTitleLabel.setText(R.string.heart_rate);
					img_page1.setImageResource(R. drawable.dot_selected);
					img_page2.setImageResource(R.drawable.dot);
					img_page3.setImageResource(R.drawable.dot);
					DGTopLabel.setVisibility(View.VISIBLE);
					DGTopLabel.setText("HR");

					Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.red_dot);
					DGTopIcon.setBackground(drawable);
					break;
				}
			}
		});


		pageOnImg = getResources().getDrawable(R.drawable.page_orange);
		pageOffImg = getResources().getDrawable(R.drawable.page);



		// selTime must exist before recalculateHRrest, the timer and the click handlers, all of
		// which read it.
		selTime = new GregorianCalendar();
		Calendar temp = new GregorianCalendar();
		// recalculateHRrest moves its argument forward a day, so a copy is passed to leave selTime
		// unchanged.
		temp.setTimeInMillis(selTime.getTimeInMillis());

		//get first entry of rest heart rate, check date is lower than selected date
		recalculateHRrest(temp);


		//Setup age, weight for heartbeat calculation
		try {
			// Age falls back to 20 if the account data is missing or lacks the key; it feeds the
			// max-HR and limit-line formulas.
			age = ConnectionController.AccountData.getInt("age");
		} catch (Exception e) {
			age = 20;
			e.printStackTrace();
		}
		try {
			// Weight is read as an integer, and any unit other than KG is divided by 2.2, so 154
			// becomes 70.0; missing data gives 50.
			weight = ConnectionController.AccountData.getInt("weight");
			String weight_unit = ConnectionController.AccountData.getString("weight_unit");
			if (!weight_unit.equalsIgnoreCase("KG"))
				weight = (float)(weight / 2.2);
		} catch (Exception e) {
			weight = 50;
		}
		Log.d(TAG, "age = " + age);
		mChart.setDescription("");
		mChart.setNoDataText("");
		YAxis leftAxis = mChart.getAxisLeft();
		// The axis is fixed at 0..220 with 12 labels, and the formatter rounds each label to a
		// whole number.
		leftAxis.setLabelCount(4*3, false);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setSpaceTop(10);
		leftAxis.setAxisMaxValue(220);
		leftAxis.setAxisMinValue(0);
		leftAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return Integer.toString(Math.round(value));
			}
		});

		mChart.getAxisRight().setEnabled(false);


		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(0);
		timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 500, 10000);


		timer = new Timer();
		// plot touches views, so the timer thread posts it to the UI thread. The first run, after
		// 500 ms, is the first plot; later runs every 60 s pick up new readings.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				DailyGraph.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						plot(null);
					}
				});
			}
		}, 500, 60000); // wait 500 ms, loop 1 minute


		// Set onClickListener to mChart
		mChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start LandscapeDailyGraph Activity
				Intent landscapeDGIntent = new Intent(DailyGraph.this, LandscapeDailyGraph.class);
				landscapeDGIntent.putExtra("selTime", selTime.getTimeInMillis());
				startActivity(landscapeDGIntent);
			}
		});

		mChart.setPinchZoom(false);

		mChart.setDoubleTapToZoomEnabled(false);
		mChart.setDragEnabled(false);
		mChart.setScaleXEnabled(false);
		mChart.setScaleYEnabled(false);

		invalidateDisplayData();
		mChart.getLegend().setEnabled(false);

		// Set onClickListener to HBIcon
		View HBIcon = findViewById(R.id.HBIcon);
		HBIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDialog();
			}
		});

		// Set onClickListener to HBTextArea
		View HBTextArea = findViewById(R.id.HBTextArea);
		HBTextArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDialog();
			}
		});

		// Set onClickListener to select_date_button
		View selectDateButton = findViewById(R.id.select_date_button);
		selectDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowDialog();
			}
		});

		Button topViewPagerLeftBtn = (Button) findViewById(R.id.daily_graph_top_viewpager_left_btn);
		topViewPagerLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.arrowScroll(View.FOCUS_LEFT);
			}
		});

		Button topViewPagerRightBtn = (Button) findViewById(R.id.daily_graph_top_viewpager_right_btn);
		topViewPagerRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});
	}
	/**
	 * Receives live heart rates as a string extra; a non-numeric value makes parseInt throw, which
	 * is only logged and leaves the display unchanged.
	 */
	private final BroadcastReceiver bluetoothGattReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            /*
             * Receive Heart-Beat Data from BluetoothBGService
             */
			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				final String hbrStr = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				try {
					int hbr = Integer.parseInt(hbrStr);
					displayData(hbr);
				}catch (Exception ex){
					Log.e(TAG, ex.getMessage());
				}
			}
		}
	};
	void registerMyReceiver(){

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

		// Registered in onStart and unregistered in onDestroy.
		registerReceiver(bluetoothGattReciever, intentFilter);
	}
	void unregisterMyReceiver(){
		unregisterReceiver(bluetoothGattReciever);
	}
	@Override
	public void onStart(){
		super.onStart();
		//register broadcast listener for heart beat update
		registerMyReceiver();

	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Slides the figure across its container by percent of the free width: a 300 px layout and a
	 * 60 px figure leave 240 px, so 0.5 gives a left margin of 120. Measured widths are 0 before
	 * layout, which is why onWindowFocusChanged calls this again.
	 */
	private void setKCalManPosition(float percent) {
		Log.d(TAG, "setKCalManPosition:" + percent);


		int layoutWidth = manRelativeLayout.getMeasuredWidth();
		int manWidth = manImg.getMeasuredWidth();

		int diff = layoutWidth - manWidth;


		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) manImg.getLayoutParams();
		params.leftMargin = Math.round(diff * percent);
		manImg.setLayoutParams(params);
		manImg.bringToFront();

		// targetKcal holds -1 only until plot assigns it; after that, the running figure is shown.
		if (targetKcal == -1){
			manImg.setVisibility(View.INVISIBLE);
			sleepImg.setVisibility(View.INVISIBLE);
		} else {
			manImg.setVisibility(View.VISIBLE);
			sleepImg.setVisibility(View.INVISIBLE);
		}
	}
	private void setKcalManLabel(float kcalTotal) {
		// Formats with one decimal in the default locale, so 12.34 and a target of 200 show as
		// 12.3 kcal/200.0 kcal.
		String a = String.format("%.1f", kcalTotal);
		String b = String.format("%.1f", targetKcal);

		kcalRatioLabel.setText(a + " kcal/" + b + " kcal");
	}
	private void setKCalProgressBar(float percent) {
		// Scales the fraction to 0..100 by truncation, so 0.567 shows 56; a NaN fraction casts to
		// 0.
		progressBar.setProgress((int)(percent * 100));
	}
	/**
	 * Setup Action Bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home; no menu
		// is inflated here.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		//Home Button 
		case android.R.id.home:
			finish();
			break;
			//Settings Button 
		case R.id.action_settings:
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtra("selTime", selTime.getTimeInMillis());
			startActivity(intent);

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}
	private int myMod(int val, int m){
		// Wraps an index stepped by one. With m = 3, -1 becomes 2 and 3 becomes 0; a value below
		// -m would stay negative.
		return (val + m) % m;
	}
	private void invalidateDisplayData(){
	}

	public void prevousDisplayData(View view){
		// Steps forward and wraps 2 back to 0, while nextDisplayData steps back and wraps 0 to 2.
		DataSelIndex++;
		DataSelIndex = myMod(DataSelIndex, DataSelSize);
		invalidateDisplayData();
	}

	public void nextDisplayData(View view){
		DataSelIndex--;
		DataSelIndex = myMod(DataSelIndex, DataSelSize);
		invalidateDisplayData();
	}
	public void recalculateHRrest(Calendar time){
		// Picks HRrest for a cutoff one day after time; the passed calendar itself is modified. If
		// the cutoff is at or before the first entry's time, it takes the first later-indexed
		// entry older than the cutoff, or the last entry if none is older. Otherwise it uses the
		// first entry.
		time.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH) + 1);
		//get first entry of rest heart rate, check date is lower than selected date
		ConnectionController.LoadRestHeartRateIfNull();
		// If this is still null, getJSONArray throws a NullPointerException, which the catch below
		// turns into HRrest 0, as it does for an empty array or a missing key.
		JSONObject result = ConnectionController.RestHeartRateData;
		try {
			JSONArray jsonArr = result.getJSONArray("data");
			JSONObject jsonObject2 = (JSONObject) jsonArr.get(0);
			int heartspeed2 = jsonObject2.getInt("heartspeed");
			String recordtime2 = jsonObject2.getString("recordtime");
			Calendar cal2 = new GregorianCalendar();
			SimpleDateFormat form2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			// recordtime carries no zone, so +0000 is appended and the Z pattern reads the time as
			// UTC.
			Date date2 = form2.parse(recordtime2 + "+0000");
			cal2.setTime(date2);
			Log.d(TAG, "recalculateHRrest: " + time.getTimeInMillis() + ":" + cal2.getTimeInMillis() + ":" + heartspeed2);
			if (time.getTimeInMillis() <= cal2.getTimeInMillis()){
				for (int i=1; i<jsonArr.length(); i++){
					JSONObject jsonObject = (JSONObject) jsonArr.get(i);
					int heartspeed = jsonObject.getInt("heartspeed");
					String recordtime = jsonObject.getString("recordtime");
					Calendar cal = new GregorianCalendar();
					SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
					Date date = form.parse(recordtime + "+0000");
					cal.setTime(date);

					Log.d(TAG, "recalculateHRrest: " + time.getTimeInMillis() + ":" + cal.getTimeInMillis() + ":" + heartspeed);
					if (time.getTimeInMillis() > cal.getTimeInMillis()){
						HRrest = heartspeed;
						return;
					}
				}
				//no earlier entry found, use the last one
				JSONObject jsonObject = (JSONObject) jsonArr.get(jsonArr.length() - 1);
				HRrest = jsonObject.getInt("heartspeed");
			} else {
				HRrest = heartspeed2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			HRrest = 0;
		}	
	}

	/**
	 * Listener methods for date button
	 * 
	 */

	public void previousDate(View view){
		// Steps selTime back a day and replots. With the service running, HRrest is first
		// recomputed from a copy one day back, which recalculateHRrest moves forward again, so the
		// cutoff becomes one day after the new selected day. DAY_OF_MONTH - 1 relies on the
		// lenient calendar, so the 1st rolls back to the last day of the previous month.
		if (RecordIOService.instance!=null){
			Item item = RecordIOService.instance.getOldestItem();
			long oldLong = item==null? 0:item.getDatetime();
			Calendar date = new GregorianCalendar();
			date.setTimeInMillis(oldLong);
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			Calendar temp = new GregorianCalendar();
			temp.setTimeInMillis(selTime.getTimeInMillis());

			//get first entry of rest heart rate, check date is lower than selected date
			temp.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) - 1);
			recalculateHRrest(temp);

			selTime.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) - 1);

			plot(null);
		} else {
			selTime.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) - 1);

			plot(null);
		}
	}
	public void nextDate(View view){
		// Mirrors previousDate: the copy at selTime + 1 becomes a cutoff of selTime + 2, one day
		// after the new selected day, and leniency rolls the last day of a month into the next
		// month.
		if (RecordIOService.instance!=null){
			Item item = RecordIOService.instance.getNewestItem();
			long newLong = item==null? 0:item.getDatetime();
			Calendar date = new GregorianCalendar();
			date.setTimeInMillis(newLong);
			date.set(Calendar.HOUR_OF_DAY, 23);
			date.set(Calendar.MINUTE, 59);
			date.set(Calendar.SECOND, 59);
			date.set(Calendar.MILLISECOND, 999);

			Calendar temp = new GregorianCalendar();
			temp.setTimeInMillis(selTime.getTimeInMillis());

			//get first entry of rest heart rate, check date is lower than selected date
			temp.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) + 1);
			recalculateHRrest(temp);

			selTime.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) + 1);

			plot(null);
		} else {
			selTime.set(Calendar.DAY_OF_MONTH, selTime.get(Calendar.DAY_OF_MONTH) + 1);

			plot(null);
		}
	}

	/**
	 * Show the datePicker
	 */
	private void ShowDialog(){
		// Opens a picker preset to selTime; both Calendar.MONTH and DatePickerDialog count months
		// from 0, so the values pass through unchanged. On a pick, the date fields of selTime
		// change, HRrest is recomputed from a clone so selTime is not shifted, and the chart is
		// replotted.
		int year = selTime.get(Calendar.YEAR);
		int monthOfYear = selTime.get(Calendar.MONTH);
		int dayOfMonth = selTime.get(Calendar.DAY_OF_MONTH);
		Log.d(TAG, "ShowDialog year:"+ year + " monthOfYear:"+ monthOfYear + " dayOfMonth:"+ dayOfMonth);
		dialog = new DatePickerDialog(this, 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Log.d(TAG, "onDateSet year:"+ year + " monthOfYear:"+ monthOfYear + " dayOfMonth:"+ dayOfMonth);
						selTime.set(Calendar.YEAR, year);
						selTime.set(Calendar.MONTH, monthOfYear);
						selTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						recalculateHRrest((Calendar) selTime.clone());
						plot(null);
					}
				}, year, monthOfYear, dayOfMonth);
		dialog.show();

	}
	private void closeDialog(){
		if (dialog != null){
			dialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the picker, drops the broadcast receiver and cancels both timers so they
		// schedule no further runs.
		closeDialog();
		unregisterMyReceiver();
		timer.cancel();
		timer2.cancel();
	}
	private float getTargetKcal() {

		float result = 0;


		ConnectionController.LoadScheduledEventIfNull();
		for (int i=0;i<ConnectionController.allScheduledEvent.size();i++){
			if ((ConnectionController.allScheduledEvent.get(i).onDate.getYear()+1900) == selTime.get(Calendar.YEAR) &&
					ConnectionController.allScheduledEvent.get(i).onDate.getMonth() == selTime.get(Calendar.MONTH) &&
					ConnectionController.allScheduledEvent.get(i).onDate.getDate() == selTime.get(Calendar.DATE) && 
					!ConnectionController.allScheduledEvent.get(i).adhoc //remove unplanned event
					)
			{
				result += ConnectionController.allScheduledEvent.get(i).kcal;
			}
		}
		Log.e(TAG,"getTargetKcal:" + result);
		return result;
	}


	/**
	 * Refreshes the target, the date labels and the chart for selTime. Without a service it only
	 * zeroes the calorie labels; with one, it averages the day's items into TIME_PER_HOUR * 24 =
	 * 480 bars and rebuilds the three limit lines.
	 */
	public void plot(View view){

		//get targetKcal
		targetKcal = getTargetKcal();

		mChart.clear();
		dateLabel.setText(getDateFromMillis(selTime.getTimeInMillis()));
		dateLabel2.setText(getDateFromMillis(selTime.getTimeInMillis()));

		if (RecordIOService.instance==null){
			float kcalTotal = 0;
			float kcalSport = 0;
			setKCalLabel(kcalTotal);
			setKCalSportLabel(kcalSport);
			// A target of 0 gives 0/0 = NaN here, which setKCalProgressBar casts to 0.
			setKCalProgressBar(kcalTotal / targetKcal);
			Log.d(TAG, "No data");
		} else {
			// start is selTime itself, not a copy, so these sets also move selTime to midnight;
			// end is a clone one day later.
			Calendar start = selTime;
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			Calendar end = (Calendar) start.clone();
			end.add(Calendar.DATE, 1);
			List<Item> itemList = RecordIOService.instance.getItemListByStartAndEnd(start.getTimeInMillis(), end.getTimeInMillis());
			Log.d(TAG, "number of item: " + RecordIOService.instance.getCount());
			int numberOfBar = TIME_PER_HOUR * 24;
			// Bars with no items stay at 0.0.
			double [] barVals = new double[numberOfBar];
			Log.d(TAG, "numberOfBar = " + Integer.toString(numberOfBar));
			if (itemList.size() == 0){
				Log.d(TAG, "No Data");
				double total = 0;
				for (double d: barVals)
					total += d;
				Log.d(TAG, "total:" + total);
			} else {
				// Items are grouped into runs that share a bar index, and each run's mean is
				// stored: readings of 80 and 90 within the same three-minute slot give that bar
				// 85. The result is a per-bar mean only when items arrive ordered by time, because
				// a repeated index is overwritten by its later run.
				int currIndex = convertIndex(start.getTimeInMillis(), end.getTimeInMillis(), itemList.get(0).getDatetime(), numberOfBar);
				int count = 0;
				int tmpTotal = 0;

				for (Item item: itemList){
					int tmpIndex = convertIndex(start.getTimeInMillis(), end.getTimeInMillis(), item.getDatetime(), numberOfBar);
					if (tmpIndex != currIndex){
						barVals[currIndex] = ((float)tmpTotal) / ((float)count);
						currIndex = tmpIndex;
						count = 0;
						tmpTotal = 0;
					}
					count++;
					tmpTotal += item.getHeartbeat();

				}
				// Stores the final run, which the loop itself never writes.
				barVals[currIndex] = ((float)tmpTotal) / ((float)count);
			}
			setData(barVals);
			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.removeAllLimitLines();

			// Limit lines are rebuilt on every plot after removeAllLimitLines; displayData finds
			// them again by these label strings, so the labels and those lookups must stay in
			// step.
			LimitLine staticHRLimitLine = new LimitLine(HRrest, getString(R.string.rest_heart_rate));
			staticHRLimitLine.setLineColor(Color.BLUE);
			staticHRLimitLine.setTextSize(LabelFontSize);
			leftAxis.addLimitLine(staticHRLimitLine);
			leftAxis.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					return Integer.toString(Math.round(value));
				}
			});

			float targetExeHR = Formula.getTargetExerciseHR(age, HRrest);

			LimitLine targetExeHRLimitLine = new LimitLine(targetExeHR, getString(R.string.target_heart_rate));
			targetExeHRLimitLine.setLineColor(Color.GREEN);
			targetExeHRLimitLine.setTextSize(LabelFontSize);
			leftAxis.addLimitLine(targetExeHRLimitLine);

			float upperLimitExeHR = Formula.getUpperLimitExerciseHR(age, HRrest);

			LimitLine upperLimitExeHRLimitLine = new LimitLine(upperLimitExeHR, getString(R.string.upper_suggest_hr));
			upperLimitExeHRLimitLine.setLineColor(Color.RED);
			upperLimitExeHRLimitLine.setTextSize(LabelFontSize);
			leftAxis.addLimitLine(upperLimitExeHRLimitLine);
		}
	}

	/**
	 * The main bar chart plot function
	 * @param inputs - the datapoints, each one is a bar
	 */
	private void setData(double[] inputs) {

		// Builds one more x label than there are bars: every 40th index gets 0, 2, ..., 22, and
		// the extra 24 closes the axis, giving 481 labels over 480 bars.
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < inputs.length; i++){
			if (i % (TIME_PER_HOUR * HOUR_GAP) == 0)
				xVals.add(Integer.toString(i / TIME_PER_HOUR));
			else
				xVals.add("");
		}
		xVals.add("24");

		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		int colors[] = new int[inputs.length];
		int maxHR = Formula.getMaxHR(age);
		float hrr = Formula.getHRR(maxHR, HRrest);
		// Colours each bar by its heart-rate reserve from Formula: above 0.85 red, above 0.40
		// green, and otherwise blue.
		for (int i=0; i<inputs.length; i++){
			@SuppressWarnings("unused")
			BarEntry en = new BarEntry((float)inputs[i], i);
			yVals1.add(new BarEntry((float)inputs[i], i)); // bar chart to plot
			double currHrr = inputs[i];

			float HRreserve = Formula.getHRRpercent((float)currHrr, HRrest, hrr);

			if (HRreserve > 0.85f) // Red Alert
				colors[i] = Color.RED;
			else if (HRreserve > 0.40f) // Green Alert
				colors[i] = Color.GREEN;
			else
				colors[i] = Color.BLUE;

		}

		BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
		set1.setBarSpacePercent(35f);
		set1.setColors(colors);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);

		mChart.setData(data);
		mChart.invalidate();

		// These totals come from ReportActivity for selTime, not from the bars; only the sport
		// calories drive the progress bar, the figure and the ratio label.
		kcalTotal = ReportActivity.getTotalCalories(selTime.getTimeInMillis(), false);
		kcalSport = ReportActivity.getSportCalories(selTime.getTimeInMillis(), false);

		setKCalLabel(kcalTotal);
		setKCalSportLabel(kcalSport);
		// A target of 0 forces pc to 0 instead of dividing; otherwise 150 sport kcal against a 300
		// target gives 0.5.
		if (targetKcal == 0)
			pc = 0f;
		else
			pc = kcalSport / targetKcal;
		setKCalProgressBar(pc);
		setKCalManPosition(pc);
		setKcalManLabel(kcalSport);

	}
	/**
	 * Averages only the positive bars, since zeros add nothing to the sum and are left out of the
	 * count: [0, 80, 100] gives 90.0. All-zero input gives 0/0, printed as NaN, and an empty array
	 * prints 0.0.
	 */
	private void setAveHeartBeatRate(double[] inputs){
		if (mViewPager!=null){
			double value = 0;
			int count = 0;
			if (inputs.length != 0){
				for (double d: inputs){
					value += d;
					if (d>0)
						count++;
				}
				value /= count;
			}
			String str = String.format("%.1f", value);
			View view = mViewPager.findViewWithTag("AverageHeartBeat");					
			if (view!=null){
				TextView left = (TextView) view.findViewById(R.id.left_label);

				TextView right = (TextView) view.findViewById(R.id.right_label);
				if (right!=null)
					right.setText(str);
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Views are measured by the time focus arrives, so the figure is placed again using the
		// last pc.
		setKCalManPosition(pc);
		setKcalManLabel(kcalSport);
		// Shows no connection when the Bluetooth service has no instance. Otherwise it shows a
		// dash through displayData(0), which also sets speed to 0 when the limits are not
		// negative.
		if (BluetoothBGService.instance==null)
			heartBeatNoDisplay();
		else 
			displayData(0);

		invalidateDisplayData();
	}
	/**
	 * Sums per-bar calories: each bar's reserve fraction becomes METS and is passed to
	 * getKCalByMin with 3 and weight. maxHR and hrr are recomputed per bar but depend only on age
	 * and HRrest. The 3 does not follow TIME_PER_HOUR.
	 */
	private float getKcalTotal(double[] inputs) {
		float kcalTotal = 0;
		for (int i=0; i<inputs.length; i++){
			double currHrr = inputs[i];
			int maxHR = Formula.getMaxHR(age);
			float hrr = Formula.getHRR(maxHR, HRrest);
			float HRreserve = Formula.getHRRpercent((float)currHrr, HRrest, hrr);
			float mets = Formula.getMETS(HRreserve); 
			kcalTotal += Formula.getKCalByMin(mets, 3, weight);
		}
		return kcalTotal;
	}
	/**
	 * Same as getKcalTotal, except that reserves below 0.40 are set to 0 before the METS step.
	 */
	private float getKcalSport(double[] inputs) {
		float kcalSport = 0;
		for (int i=0; i<inputs.length; i++){
			double currHrr = inputs[i];
			int maxHR = Formula.getMaxHR(age);
			float hrr = Formula.getHRR(maxHR, HRrest);
			float HRreserve = Formula.getHRRpercent((float)currHrr, HRrest, hrr);
			if (HRreserve < 0.40f)
				HRreserve = 0;
			float mets = Formula.getMETS(HRreserve);
			kcalSport += Formula.getKCalByMin(mets, 3, weight);
		}
		return kcalSport;
	}
	private void setKCalLabel(float kcalTotal){
		// Writes the total calories to the page tagged Calories, position 1, and does nothing if
		// that view is not found.
		View view = mViewPager.findViewWithTag("Calories");
		if (view != null){
			String str = String.format("%.1f", kcalTotal);

			TextView left = (TextView) view.findViewById(R.id.left_label);
			if (left!=null)
				left.setText(R.string.consumed);

			TextView right = (TextView) view.findViewById(R.id.right_label);
			if (right!=null)
				right.setText(str + getString(R.string.calories));
		}
	}
	private void setKCalSportLabel(float kcalSport){
		// The page tagged AverageHeartBeat is position 2, the sport-calories page, so sport
		// calories are written there.
		View view = mViewPager.findViewWithTag("AverageHeartBeat");
		if (view != null){
			String str = String.format("%.1f", kcalSport);

			TextView left = (TextView) view.findViewById(R.id.left_label);
			if (left!=null)
				left.setText(R.string.consumed);

			TextView right = (TextView) view.findViewById(R.id.right_label);
			if (right!=null)
				right.setText(str + getString(R.string.calories));
		}

	}
	/**
	 * Return the date corresponding to millis
	 */
	public static String getDateFromMillis(long millis){
		// Uses the default locale and time zone, so the day shown follows the device settings.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日", Locale.getDefault());
		return formatter.format(new Date(millis));
	}

	/**
	 * A fragment containing a section view.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Argument keys read in onCreateView; the section number is the page position plus one,
		 * and it selects the tag and, for section 1, the GIF setup.
		 */
		public static final String ARG_LEFT_TEXT = "left_text";
		public static final String ARG_RIGHT_TEXT = "right_text";

		private TextView leftLabel;
		private TextView rightLabel;

		public DummySectionFragment() {
		}

		/**
		 * Inflates the same layout for every page; section 1 also gets three GIFs. getArguments
		 * returns null unless arguments were set, as SectionsPagerAdapter does.
		 */
		@SuppressWarnings("unused")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_calories, container, false);
			//Tag each page so the activity can find its labels
			int count = getArguments().getInt(ARG_SECTION_NUMBER, 0);
			switch(count)
			{
			case 1:
				final GifImageView imageView1 = (GifImageView)rootView.findViewById(R.id.imageView17);
				imageView1.setImageResource(R.drawable.cardiograph_01);
				final GifImageView imageView2 = (GifImageView)rootView.findViewById(R.id.imageView18);
				imageView2.setImageResource(R.drawable.cardiograph_02);
				final GifImageView imageView3 = (GifImageView)rootView.findViewById(R.id.imageView19);
				imageView3.setImageResource(R.drawable.cardiograph_03);

				final GifDrawable drawable1 = (GifDrawable)imageView1.getDrawable();
				final GifDrawable drawable2 = (GifDrawable)imageView2.getDrawable();
				final GifDrawable drawable3 = (GifDrawable)imageView3.getDrawable();
				// Each listener fires when its GIF finishes a loop and switches visibility by the
				// current speed, so a new speed takes effect at the next loop end; speed values
				// outside 0..2 leave visibility unchanged.
				drawable1.addAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationCompleted() {
						switch (speed){
						case 0:
							imageView1.setVisibility(View.VISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 1:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.VISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 2:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.VISIBLE);
							break;
						}
					}
				});	

				drawable2.addAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationCompleted() {
						switch (speed){
						case 0:
							imageView1.setVisibility(View.VISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 1:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.VISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 2:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.VISIBLE);
							break;
						}
					}
				});	
				drawable3.addAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationCompleted() {
						switch (speed){
						case 0:
							imageView1.setVisibility(View.VISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 1:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.VISIBLE);
							imageView3.setVisibility(View.INVISIBLE);
							break;
						case 2:
							imageView1.setVisibility(View.INVISIBLE);
							imageView2.setVisibility(View.INVISIBLE);
							imageView3.setVisibility(View.VISIBLE);
							break;
						}
					}
				});	
				// This local shadows the field and only sets the colour; the field is bound below
				// for every page.
				TextView rightLabel = (TextView)rootView.findViewById(R.id.right_label);
				rightLabel.setTextColor(Color.WHITE);
				rootView.setTag("Heart Beat");
				break;
			case 2:
				rootView.setTag("Calories");
				break;
			case 3:
				rootView.setTag("AverageHeartBeat");
				break;
			}
			// Filled from the arguments after the switch, so every page starts with the adapter's
			// texts.
			leftLabel = (TextView) rootView.findViewById(R.id.left_label);
			leftLabel.setText(getArguments().getString(ARG_LEFT_TEXT, ""));
			rightLabel = (TextView) rootView.findViewById(R.id.right_label);
			rightLabel.setText(getArguments().getString(ARG_RIGHT_TEXT, ""));
			return rootView;
		}
		/**
		 * Has no effect before onCreateView binds both labels.
		 */
		public void Set(String leftText, String rightText){
			if (leftLabel!=null && rightLabel!=null)
			{
				leftLabel.setText(leftText);
				rightLabel.setText(rightText);
			}
		}
	}
	/**
	 * A [ 'FragmentPagerAdapter' ] that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * getItem builds a fresh fragment per position, with position + 1 as its section number
		 * and initial label texts; FragmentPagerAdapter calls getItem only when it holds no
		 * fragment for that position.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment (defined as a static inner class)
			// with the page number as its argument.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
			switch(position)
			{
			case 0:
				args.putString(DummySectionFragment.ARG_LEFT_TEXT, "已消耗");
				args.putString(DummySectionFragment.ARG_RIGHT_TEXT, "0卡路里");
				break;
			case 1:
				args.putString(DummySectionFragment.ARG_LEFT_TEXT, "心跳率");
				args.putString(DummySectionFragment.ARG_RIGHT_TEXT, "100");
				break;
			case 2:
				args.putString(DummySectionFragment.ARG_LEFT_TEXT, "平均心跳");
				args.putString(DummySectionFragment.ARG_RIGHT_TEXT, "100");
				break;
			}
			fragment.setArguments(args);
			return fragment;
		}
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
	}

	private void heartBeatNoDisplay()
	{


		if (mViewPager!=null)
		{

			// Finds the first page through the Heart Beat tag set in onCreateView.
			View view = mViewPager.findViewWithTag("Heart Beat");	

			TextView left = (TextView) view.findViewById(R.id.left_label);
			if (left!=null)
				left.setText(R.string.heart_rate);
			TextView right = (TextView) view.findViewById(R.id.right_label);
			if (right!=null)
				right.setText(R.string.no_connection);
		}
	}
	/**
	 * Writes the live rate to the Heart Beat page, showing a dash for 0, then sets speed from the
	 * limit lines found by label. Before any plot there are no lines, so every limit stays 0 and
	 * any positive rate gives speed 2.
	 */
	private void displayData(int hbr){

		if (mViewPager!=null)
		{
			View view = mViewPager.findViewWithTag("Heart Beat");	

			TextView left = (TextView) view.findViewById(R.id.left_label);
			if (left!=null)
				left.setText(R.string.heart_rate);
			TextView right = (TextView) view.findViewById(R.id.right_label);
			if (right!=null){
				if (hbr!=0)
					right.setText(hbr + "");
				else
					right.setText("-");
			}


			YAxis leftAxis = mChart.getAxisLeft();
			List<LimitLine> list = leftAxis.getLimitLines();
			float upper_suggest_hr = 0;
			float target_heart_rate = 0;
			float rest_heart_rate = 0;
			for (int i=0; i<list.size(); i++) {
				if (list.get(i).getLabel().equalsIgnoreCase(getString(R.string.upper_suggest_hr))) {
					upper_suggest_hr = list.get(i).getLimit();
				}
				if (list.get(i).getLabel().equalsIgnoreCase(getString(R.string.target_heart_rate))) {
					target_heart_rate = list.get(i).getLimit();
				}
				if (list.get(i).getLabel().equalsIgnoreCase(getString(R.string.rest_heart_rate))) {
					rest_heart_rate = list.get(i).getLimit();
				}
			}

			// A rate of 150 against an upper line of 160 and a target line of 120 gives speed 1.
			if (hbr > upper_suggest_hr){
				speed = 2;
			} else if (hbr > target_heart_rate){
				speed = 1;
			} else 
				speed = 0;
		}
	}
}
