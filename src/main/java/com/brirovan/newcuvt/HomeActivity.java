/*
 * Builds the home screen: one tile per feature either starts another in-app screen or opens a web
 * page in the browser, and header views show the account's name, avatar, kcal score and progress
 * rate, all read from the shared ConnectionController.AccountData JSON. onCreate wires every tile
 * once and starts the reminder and record services, while onStart and onResume refresh the header
 * each time the screen becomes visible. onStart also registers a receiver for heart-rate
 * broadcasts, which drive the Bluetooth tile's label and GIF speed, and onStop unregisters it.
 * When ConnectionController.isOfflineMode is set, a banner lets the user retry the stored login
 * through tryRelogin, and FinishLoading closes that flow's dialogs.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Home screen. Stores itself in the static instance on create and clears it on destroy, and
 * exposes the static loginingProgress dialog.
 */
public class HomeActivity extends Activity {
	Menu menu;
	ProgressDialog progressDialog;
	/**
	 * Shown by startLoading during a relogin and dismissed by FinishLoading or by tryRelogin's
	 * failure paths; being static, it can be dismissed without a reference to this activity.
	 */
	public static ProgressDialog loginingProgress;
	public static HomeActivity instance;
	
	/**
	 * Tile identifiers: schedule, bluetooth, resources, vt_guide and progress_report are handled
	 * by ActivityOnclickListener, and plan_schedule, vt_profiler, news, body_test, discuss and
	 * member by URIOnclickListener.
	 */
	enum HomeEvent {
		schedule, plan_schedule, bluetooth, resources, vt_guide, vt_profiler, news, body_test, progress_report, discuss, member;
	}
	
	/**
	 * One instance per tile; eventID must be set before the listener is attached, because onClick
	 * picks the target screen from it.
	 */
	public class ActivityOnclickListener implements View.OnClickListener {
		HomeEvent eventID;
		
		@Override
        public void onClick(View v) {
			Intent intent = new Intent();
			switch (eventID) {
			case schedule:
				intent.setClass(getApplicationContext(), TrainingScheduleNavDrawerActivity.class);
			  	Calendar now = Calendar.getInstance();
			  	Log.d("asdf", "Current Year is : " + now.get(Calendar.YEAR));
				Log.d("asdf", "Current Month is : "	+ (now.get(Calendar.MONTH) + 1));
				Log.d("asdf", "Current Date is : " + now.get(Calendar.DATE));
				// Unlike the log lines above, the month here is Calendar.MONTH as is, which counts
				// from 0, so the "date" extra carries a zero-based month.
				intent.putExtra("date", now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" +  now.get(Calendar.DATE)); 
				break;
			case bluetooth:
				intent.setClass(getApplicationContext(), HeartBeatMenu.class);
			    break;
			case resources:
				intent.setClass(getApplicationContext(), ResourcesNavDrawerActivity.class);
				break;
			case vt_guide:
				intent.setClass(getApplicationContext(), VTWhatActivity.class);
				break;
			case progress_report:
				intent.setClass(getApplicationContext(), ProgressReportAcitivity.class);
				break;
			default:
			}
			startActivity(intent);
        }
	}
	
	/**
	 * Opens the portal page chosen by eventID in whatever app handles ACTION_VIEW for that URI.
	 */
	public class URIOnclickListener implements View.OnClickListener {
		public HomeEvent eventID;
		
		@Override
        public void onClick(View v) {
			String uriLink = "";
			switch (eventID) {
			case plan_schedule:
				uriLink = "http://www.fitness-portal.example/training";
				break;
			case vt_profiler:
				uriLink = "http://www.fitness-portal.example/information/trainer";
				break;
			case news:
				uriLink = "http://www.fitness-portal.example/news";
				break;
			case body_test:
				uriLink = "http://www.fitness-portal.example/member/test";
				break;
			case discuss:
				uriLink = "http://www.fitness-portal.example/forum";
				break;
			case member:
				uriLink = "http://www.fitness-portal.example/member";
				break;
			default:
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink));
			startActivity(browserIntent);
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		instance = this;
		
		// The banner is shown only while ConnectionController.isOfflineMode is set; FinishLoading
		// re-applies this rule after a relogin.
		if(ConnectionController.isOfflineMode)
			findViewById(R.id.offline_mode).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.offline_mode).setVisibility(View.GONE);
		
		findViewById(R.id.offline_mode).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirmation dialog: the positive button retries the stored credentials through
				// tryRelogin, and the negative button only closes the dialog.
				new AlertDialog.Builder(HomeActivity.this)
					.setTitle("重新登入")
					.setPositiveButton("連接",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									tryRelogin();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
					}).show();
			}
				
		});

		Intent intent = new Intent(getApplicationContext(), VTReminderService.class);
		startService(intent);
		
		ImageView giftBttn = (ImageView) findViewById(R.id.home_gift_btn);
		giftBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PrizeActivity.class);
				startActivity(intent);
			}
		});
		
		ImageView logoutBttn = (ImageView) findViewById(R.id.home_logout_bttn);
		logoutBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes this screen and turns off auto-login before opening the login screen,
				// so the next app start does not sign the user straight back in; apply() writes
				// the preference asynchronously.
				finish();
				
				SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_login), MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(getString(R.string.login_autoLogin_field), false);
				editor.apply();
				
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent); 
			}
		});
		
		ImageView scheduleBttn = (ImageView) findViewById(R.id.image_bttn_schedule);
		ActivityOnclickListener activityOnclickListener = new ActivityOnclickListener();
		activityOnclickListener.eventID = HomeEvent.schedule;
		scheduleBttn.setOnClickListener(activityOnclickListener);
		
		ImageView planScheduleBttn = (ImageView) findViewById(R.id.image_bttn_planSchedule);
		URIOnclickListener uriOnclickListener = new URIOnclickListener();
		uriOnclickListener.eventID = HomeEvent.plan_schedule;
		planScheduleBttn.setOnClickListener(uriOnclickListener);
		
		// Kept in a field because displayData later casts it to GifImageView to change its
		// animation speed.
		bluetoothBttn = (ImageView) findViewById(R.id.image_bttn_bluetooth);
		ActivityOnclickListener activityOnclickListener1 = new ActivityOnclickListener();
		activityOnclickListener1.eventID = HomeEvent.bluetooth;
		bluetoothBttn.setOnClickListener(activityOnclickListener1);
		
		ImageView whatBttn = (ImageView) findViewById(R.id.image_bttn_vtGuide);
		ActivityOnclickListener activityOnclickListener2 = new ActivityOnclickListener();
		activityOnclickListener2.eventID = HomeEvent.vt_guide;
		whatBttn.setOnClickListener(activityOnclickListener2);
		
		ImageView resourcesBttn = (ImageView) findViewById(R.id.image_bttn_resources);
		ActivityOnclickListener activityOnclickListener3 = new ActivityOnclickListener();
		activityOnclickListener3.eventID = HomeEvent.resources;
		resourcesBttn.setOnClickListener(activityOnclickListener3);
		
		ImageView vtProfilerBttn = (ImageView) findViewById(R.id.image_bttn_vtProfiler);
		URIOnclickListener uriOnclickListener1 = new URIOnclickListener();
		uriOnclickListener1.eventID = HomeEvent.vt_profiler;
		vtProfilerBttn.setOnClickListener(uriOnclickListener1);
		
		ImageView newsBttn = (ImageView) findViewById(R.id.image_bttn_news);
		URIOnclickListener uriOnclickListener2 = new URIOnclickListener();
		uriOnclickListener2.eventID = HomeEvent.news;
		newsBttn.setOnClickListener(uriOnclickListener2);
		
		ImageView bodyTestBttn = (ImageView) findViewById(R.id.image_bttn_bodyTest);
		URIOnclickListener uriOnclickListener3 = new URIOnclickListener();
		uriOnclickListener3.eventID = HomeEvent.body_test;
		bodyTestBttn.setOnClickListener(uriOnclickListener3);
		
		ImageView progressBttn = (ImageView) findViewById(R.id.image_bttn_progressReport);
		ActivityOnclickListener activityOnclickListener4 = new ActivityOnclickListener();
		activityOnclickListener4.eventID = HomeEvent.progress_report;
		progressBttn.setOnClickListener(activityOnclickListener4);
		
		ImageView discussBttn = (ImageView) findViewById(R.id.image_bttn_discuss);
		URIOnclickListener uriOnclickListener4 = new URIOnclickListener();
		uriOnclickListener4.eventID = HomeEvent.discuss;
		discussBttn.setOnClickListener(uriOnclickListener4);
		
		ImageView memberBttn = (ImageView) findViewById(R.id.image_bttn_members);
		URIOnclickListener uriOnclickListener5 = new URIOnclickListener();
		uriOnclickListener5.eventID = HomeEvent.member;
		memberBttn.setOnClickListener(uriOnclickListener5);
		
		View image_bttn_bluetooth = findViewById(R.id.image_bttn_bluetooth);
		textview_bluetooth = (TextView) findViewById(R.id.textview_bluetooth);
		// INVISIBLE rather than GONE keeps the tile's space in the layout on devices without
		// Bluetooth.
		if (ConnectionController.hasBluetooth(this)) {
			image_bttn_bluetooth.setVisibility(View.VISIBLE);
			textview_bluetooth.setVisibility(View.VISIBLE);
		} else {
			image_bttn_bluetooth.setVisibility(View.INVISIBLE);
			textview_bluetooth.setVisibility(View.INVISIBLE);
		}
				
		ImageView image_bttn_user_guide = (ImageView) findViewById(R.id.image_bttn_user_guide);
		image_bttn_user_guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HomeHelpActivity.class);
				startActivity(intent);
			}
		});		
		
		TextView textview_schedule = (TextView) findViewById(R.id.textview_schedule);
		String lastTrainingDate = "";
		try {
			// Any failure, including a missing key or null AccountData, is caught below and leaves
			// lastTrainingDate empty.
			lastTrainingDate = ConnectionController.AccountData.getString("pres_end_date");
			// Keeps only the text before the first space, so any time part after the date is
			// dropped.
			lastTrainingDate = lastTrainingDate.split(" ")[0];
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With no end date the label uses the larger 16 dip size; with a date it shrinks to 11 dip
		// to fit the three-line text.
		if (lastTrainingDate.isEmpty()) {
			textview_schedule.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textview_schedule.setText(R.string.schedule_text);
		}
		else {
			textview_schedule.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			textview_schedule.setText(getString(R.string.schedule_text) + "\n" 
									+ "完成處方日期 : " + "\n"
									+ lastTrainingDate);
		}

		// Starts RecordIOService only when its static instance is null, so reopening the home
		// screen does not start it again while it is running.
		if (RecordIOService.instance == null) {
			Intent recordService = new Intent(this, RecordIOService.class);
			startService(recordService);
		}
	}
	
	/**
	 * Retries login with the account and password stored in the login preferences, using empty
	 * strings when none are stored. On status 1 it leaves offline mode, resets the download flags,
	 * launches the download tasks and shows progressDialog for FinishLoading to close; any other
	 * status shows a toast and closes the loading dialog.
	 */
	private void tryRelogin() {
		startLoading();
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_login), MODE_PRIVATE);
		String account = sharedPreferences.getString("Login_Account", "");
		String password = sharedPreferences.getString("Login_Password", "");
		try {
			JSONObject obj = ConnectionController.Login(account, password);
			// The account data is saved before the status is checked; only a successful relogin
			// clears the offline flag.
			ConnectionController.SaveAccountData(this, obj);
			ConnectionController.setHasBluetooth(this);
						
			int status = obj.getInt("status");
			if (status == 1) {
				ConnectionController.isOfflineMode = false;
				ConnectionController.isRedeemedPrize = false;
				ConnectionController.isDownloadedPrize = false;
				ConnectionController.isDownloadedSchedule = false;
				// These tasks are started one after another without waiting for each other; the
				// integer passed to CheckDownloadTask is used as given.
				new DownloadKcal(getApplicationContext()).execute("");
	    		new DownloadSportList().execute("");
	    		new DownloadRestHeart(getApplicationContext()).execute("");
	    		new DownloadSchedule().execute("");
	    		new DownloadPrize().execute("");
	    		new DownloadRedeemPrize().execute("");
	    		new CheckDownloadTask().execute(3);
	    		progressDialog = ProgressDialog.show(this, "登入中", "請稍後...");
				
				// The avatar download starts only when the account's pic value is non-empty.
				String avatarLink = ConnectionController.AccountData.getString("pic");
				if (avatarLink != null && avatarLink.length() > 0) {
					Log.d("ERRRORr?", "avatarLink "+avatarLink);
					new DownloadImageTask(DownloadImageTask.ImageType.Avatar).execute(avatarLink);
				}
			} else {
				Toast.makeText(getApplicationContext(), "Wrong Information", Toast.LENGTH_SHORT).show();
				loginingProgress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (loginingProgress != null) loginingProgress.dismiss();
			if (progressDialog != null) progressDialog.dismiss();
			Toast.makeText(this, R.string.offline_retry_fail, Toast.LENGTH_SHORT).show();
		}	
	}
	
	public void startLoading() {
		loginingProgress = ProgressDialog.show(this, "登入中", "請稍後...", true);
	}
	
	/**
	 * The offline banner is refreshed only when progressDialog exists, which is the case once a
	 * relogin has reached the success branch.
	 */
	public void FinishLoading() {
		if (progressDialog != null) { 
			progressDialog.dismiss(); 
			
			if (ConnectionController.isOfflineMode) {
				findViewById(R.id.offline_mode).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.offline_mode).setVisibility(View.GONE);
			}
		}
		
		if (loginingProgress != null) { 
			loginingProgress.dismiss(); 
		}
	}
	
	/**
	 * Returns the latest onDate among all scheduled events, formatted as day-month-year; with no
	 * events the maximum stays 0 and an empty string is returned.
	 */
	private String getLastTrainingDate() {
		String result;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		long lastest = 0;
		
		ConnectionController.LoadScheduledEventIfNull();
		for (int i=0; i<ConnectionController.allScheduledEvent.size(); i++) {
			ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
			lastest = Math.max(lastest, scheduledEvent.onDate.getTime());
		}
		
		if (lastest == 0) {
			result = "";
		} else {
			Calendar calendarResult = new GregorianCalendar();
			calendarResult.setTimeInMillis(lastest);
			result = dateFormat.format( calendarResult.getTime() );
		}

		return result;
	}
	
	private TextView textview_bluetooth;
	private ImageView bluetoothBttn;
	/**
	 * Shows the heart rate under the Bluetooth label and scales the GIF speed by hbr / 240, so 120
	 * gives speed 0.5 and 240 gives 1.0; a rate of 0 leaves the current speed unchanged.
	 */
	private void displayData(int hbr) {
		textview_bluetooth.setText(getString(R.string.bluetooth_text) + "\n" + hbr);
		GifImageView gifImageView = (GifImageView) bluetoothBttn;
		GifDrawable drawable = (GifDrawable) gifImageView.getDrawable();
		// Animation speed follows the heart rate
		if (hbr != 0) {
			drawable.setSpeed(hbr / 240f);
		}
	}
	
	/**
	 * Handles the two actions that onStart registers: a data broadcast carries the heart rate as a
	 * string extra, and a disconnect resets the label to its plain text.
	 */
	private final BroadcastReceiver bluetoothGattReciever = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            	String dataString = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            	try {
    				// A missing or non-numeric extra throws here and is ignored, so the display
    				// keeps its previous value.
    				int hbrInt = Integer.parseInt(dataString);
    				displayData(hbrInt);
    			} catch (Exception e) {
    				
    			}
            }
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            	textview_bluetooth.setText( getString(R.string.bluetooth_text) );
            }
        }
    };
    
    @Override
   	public void onStop(){
   		super.onStop();
   		try{
   			// unregisterReceiver throws if the receiver was never registered, which happens when
   			// onStart skipped registration; the try absorbs that.
   			if (bluetoothGattReciever != null) unregisterReceiver(bluetoothGattReciever);
   		} catch (Exception e){
   			e.printStackTrace();
   		}
   	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points to this activity, so a newer
		// HomeActivity that has already set instance is not cleared.
		if (instance == this) instance = null;
	}
    
    private Timer timer;
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the score and progress every time the screen resumes; if AccountData is null
		// or a key is missing, the caught exception leaves the value at 0.
		TextView scoreText = (TextView) findViewById (R.id.home_score_text);
		int score = 0;
		
		Log.d(TAG, "onResume");
		
		try {
			score = ConnectionController.AccountData.getInt("kcal");
			Log.d(TAG, "onResume score:"+score);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (scoreText != null) scoreText.setText( Integer.toString(score) );
		
		TextView progressText = (TextView) findViewById (R.id.home_progress_text);
		int progress = 0;

		try {
			progress = ConnectionController.AccountData.getInt("ProgressRate");
			Log.d(TAG, "onResume progress:"+progress);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressText.setText( Integer.toString(progress) + "%" );
	}

	/**
	 * Runs on every start: sets the avatar, the account name, the score and progress, and
	 * registers the Bluetooth receiver when that applies.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		ImageView homeAvatar = (ImageView) findViewById(R.id.home_head_icon);
		// Shares this screen's avatar view through a static field of DownloadImageTask.
		DownloadImageTask.currentAvatar = homeAvatar;
		// With no downloaded avatar bitmap, a placeholder is chosen from gender: the female icon
		// only when gender is exactly "F", otherwise the male icon, including on missing data or a
		// JSON error.
		if (DownloadImageTask.avatarIcon == null) {
			try {
				if ( ConnectionController.AccountData != null && ConnectionController.AccountData.has("gender") && ConnectionController.AccountData.getString("gender").equals("F") ) {
					homeAvatar.setImageResource(R.drawable.menu_icon_user_f);
				} else {
					homeAvatar.setImageResource(R.drawable.menu_icon_user_m);
				}
			  } catch (JSONException e) {
				  e.printStackTrace();
			  	  homeAvatar.setImageResource(R.drawable.menu_icon_user_m);
			  }
		} else {
			homeAvatar.setImageBitmap(DownloadImageTask.avatarIcon);
		}
		
		TextView accountText = (TextView) findViewById(R.id.home_account_name);
		StringBuilder stringBuilder = new StringBuilder();
		
		if (ConnectionController.AccountData != null)
		{
			String firstName = "";
			// isNull is true both for a missing key and for a JSON null, so either case gives an
			// empty string instead of throwing.
			try{firstName = ConnectionController.AccountData.isNull("eng_name")? "" : ConnectionController.AccountData.getString("eng_name");
			} catch (JSONException e) {}
			
			String lastName = "";
			try{lastName = ConnectionController.AccountData.isNull("last_name")? "" : ConnectionController.AccountData.getString("last_name");
			} catch (JSONException e) {}			
			
			// First and last names are joined with no separator between them.
			stringBuilder.append( firstName );
			stringBuilder.append( lastName );
			accountText.setText( stringBuilder.toString() );
		
			TextView progressText = (TextView) findViewById(R.id.home_progress_text);
			TextView scoreText = (TextView) findViewById(R.id.home_score_text);
			
			int score = 0;
			try {
				score = ConnectionController.AccountData.getInt("kcal");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			scoreText.setText( Integer.toString(score) );

			int progress = 0;
			try {
				progress = ConnectionController.AccountData.getInt("ProgressRate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressText.setText( Integer.toString(progress) + "%" );
			
			// The receiver is registered only when account data exists and the device supports
			// Bluetooth. onStop relies on its try for the other cases.
			if (ConnectionController.hasBluetooth(this)) {
				final IntentFilter intentFilter = new IntentFilter();
	            intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
	            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
	            registerReceiver(bluetoothGattReciever, intentFilter);
			}
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
