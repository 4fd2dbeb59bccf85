/*
 * Runs a sticky background service that, on each start command, replaces three timers: a one-shot
 * timer that starts a hints download, a per-minute check that matches scheduled training events
 * against "before" and "after" offsets from the user's settings, and a daily 10:00 check on days
 * since the last training date. Events and account data come from static fields of
 * ConnectionController, which are reloaded when empty. Every reminder goes through
 * setNotification, which picks the activity to open, posts the notification, and calls
 * saveVTReminder to record the message in a capped history in shared preferences. reset and
 * MyTimerTask reach the running service through the static instance. onTaskRemoved asks
 * AlarmManager to restart the service one second later.
 */
package com.brirovan.newcuvt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VTReminderService extends Service {

	/**
	 * Handle of the latest hints download; MyTimerTask cancels it before starting another, so at
	 * most one is live from this service.
	 */
	AsyncTask<String, Void, JSONObject> vtHints;
	private static final String TAG = VTReminderService.class.getSimpleName();
	Long delayTicks ;
	Timer timer;
	private Timer timer2;
	private Timer timer3;
	/**
	 * Set both in the constructor and on every start command; reset and MyTimerTask read the timer
	 * and context through it, so the service must have been created first.
	 */
	public static VTReminderService instance;
	/**
	 * These three codes pick the target activity in setNotification and tell saveVTReminder
	 * whether the reminder is a coach one.
	 */
	private static final int VT_COACH_REMINDER = 4106;
	private static final int VT_BEFORE_REMINDER = 4107;
	private static final int VT_AFTER_REMINDER = 4108;

	public VTReminderService() {
		  instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		Long minuteTicks = 1000 * 60L;
		Long hourTick = minuteTicks * 60;
		SettingValues values = new SettingValues(getApplicationContext());
		Log.d("TimeasdfIsOK","Ok" + values.getSetting1() );
		Log.d("TimeasdfHour","DD" + values.getSetting4() );
		hourTick = hourTick * 8L * values.getSetting4();
		delayTicks = hourTick;
		// The one-day value (86,400,000 ms) replaces the settings-based one, so delayTicks is
		// positive and the branch below is taken.
		delayTicks = 1000L*60L*60L*24L;
		if (delayTicks > 0) {
			// Cancelling the earlier timer keeps repeated start commands from stacking one-shot
			// download tasks.
			if (timer != null) {
				timer.cancel();
			}

			timer = new Timer();

			long delay = coachReminderDelay();
			Random generator = new Random();
			Log.d(TAG, "delay: " + delay + " " + (10 + generator.nextInt(12)) + ":" + generator.nextInt(60));
			timer.schedule(new MyTimerTask(), delay);
		}
		if (timer2 != null) {
			timer2.cancel();
		}

		timer2 = new Timer();
		Log.d(TAG, "timer2 start");
		// Events match to the minute, so this runs every 60 s after a 60 s first delay, at a fixed
		// rate so that late ticks don't drift across a minute; a reminder fires on the tick whose
		// wall-clock minute equals the target.
		timer2.scheduleAtFixedRate(
				
				new TimerTask() {
					@Override
					public void run() {
							// Settings are read again on each tick, so a changed offset applies
							// from the next minute without a restart.
							SettingValues myValues = new SettingValues(getApplicationContext());

							boolean remindSport = myValues.getSetting1();
							int hour = myValues.getSetting2Hour();
							int min = myValues.getSetting2Min();
							// beforeTime is now plus the configured offset; for example, at 14:00
							// with 1 h 30 min, events starting at 15:30 match.
							Calendar beforeTime = new GregorianCalendar();
							beforeTime.add(Calendar.MINUTE, min);
							beforeTime.add(Calendar.HOUR_OF_DAY, hour);
							
							Calendar afterTime = getAfterTime(myValues);
							
							Log.d(TAG, "ConnectionController.allScheduledEvent.size(): " + ConnectionController.allScheduledEvent.size());
							try{
							// Data is loaded lazily when empty; a failed load is only printed, and
							// the loop uses whatever is already present.
							if (ConnectionController.allScheduledEvent == null || ConnectionController.allScheduledEvent.size()==0) {
								ConnectionController.LoadScheduledEvent();
							}} catch (Exception e) {
								e.printStackTrace();
							}//Load Schedule Event
							
							try{
							if (ConnectionController.AccountData == null || ConnectionController.AccountData.has("id")==false) {
								ConnectionController.LoadAccountData(getApplicationContext());
							}} catch (Exception e) {
								e.printStackTrace();
							}//Load Account Data
							
							Log.d(TAG, "ConnectionController.allScheduledEvent.size(): " + ConnectionController.allScheduledEvent.size());
							Log.d(TAG, "ConnectionController.AccountData: " + ConnectionController.AccountData);
							for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++) {
								ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
								Calendar temp = new GregorianCalendar();
								temp.setTime(scheduledEvent.timeFrom);
								// Fields are compared down to the minute only, so, with one tick
								// per minute, normally only one tick hits a given event.
								if (remindSport 
										&& temp.get(Calendar.YEAR) == beforeTime.get(Calendar.YEAR)
										&& temp.get(Calendar.MONTH) == beforeTime.get(Calendar.MONTH)
										&& temp.get(Calendar.DAY_OF_MONTH) == beforeTime.get(Calendar.DAY_OF_MONTH)
										&& temp.get(Calendar.HOUR_OF_DAY) == beforeTime.get(Calendar.HOUR_OF_DAY)
										&& temp.get(Calendar.MINUTE) == beforeTime.get(Calendar.MINUTE)
										) {
									SimpleDateFormat format = new SimpleDateFormat("HH:mm");
									String tmp = getString(R.string.train_before_reminder);
									try {
										// If trainer_name is missing, the placeholder stays in the
										// text, but the notification is still sent.
										tmp = tmp.replace("[coach]", ConnectionController.AccountData.getString("trainer_name"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The text is the template, then the start time as HH:mm, a
									// dash, and the sport type.
									setBeforeNotification(tmp+ format.format(temp.getTime()) + "-" + scheduledEvent.sportType);
								}
								
								Calendar temp2 =  new GregorianCalendar();
								temp2.setTime(scheduledEvent.timeEnd);
								// afterTime is now minus the offset, so an event with color R
								// ending at 10:00 matches at 10:30 when setting3 is 1. Here a
								// missing trainer_name skips the notification.
								if (afterTime.get(Calendar.YEAR) != 1997 
										&&  scheduledEvent.color.equalsIgnoreCase("R")
										&& temp2.get(Calendar.YEAR) == afterTime.get(Calendar.YEAR)
										&& temp2.get(Calendar.MONTH) == afterTime.get(Calendar.MONTH)
										&& temp2.get(Calendar.DAY_OF_MONTH) == afterTime.get(Calendar.DAY_OF_MONTH)
										&& temp2.get(Calendar.HOUR_OF_DAY) == afterTime.get(Calendar.HOUR_OF_DAY)
										&& temp2.get(Calendar.MINUTE) == afterTime.get(Calendar.MINUTE)
										) {
									String tmp = getString(R.string.train_after_reminder);
									try {
										tmp = tmp.replace("[coach]", ConnectionController.AccountData.getString("trainer_name"));
										setAfterNotification(tmp);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

							}
							
						}
					
				}
				,1000*60,1000*60
				);
		
		// Delay to the next 10:00: at 15:00 the difference is -5 h, and adding one day gives 19 h.
		Calendar now = new GregorianCalendar();
		Calendar time = new GregorianCalendar();
		time.set(Calendar.HOUR_OF_DAY, 10);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		long delay = (time.getTimeInMillis() - now.getTimeInMillis());
		while(delay<0){
			delay+=1000*60*60*24;
		}
		if (timer3 != null) {
			timer3.cancel();
		}

		timer3 = new Timer();
		timer3.schedule(
				new TimerTask() {
					@Override
					public void run() {

						// Days since the latest onDate, truncated by TimeUnit; with no events the
						// date is the epoch, giving a very large count.
						Calendar lastTrainDate = getLastTrainingDate();
						Calendar now = new GregorianCalendar();
						long dateDiff = TimeUnit.DAYS.convert(now.getTimeInMillis() - lastTrainDate.getTimeInMillis(),
								 TimeUnit.MILLISECONDS);
						String msg = "";
						// One day after the last training, a completion message with the week
						// number is sent; after that, a reminder to set a new prescription goes
						// out every 30 days, e.g. at 30 and 60.
						if (dateDiff == 1) {

						  msg = 	"VT教練XX恭喜你!"
								+ 	"您已完成 " + getSubsriptionWeekNum() + " 星期的運動處方\uff0c請盡快完成處方回覆。"
								+  "如已完成\uff0c我們強烈鼓你到VT網站「測試區」進行體適能評估\uff0c其結果可讓您看到運動處方的成效。"
								+  "另外\uff0c亦請到VT網站設定新的運動處方。";

							try {
								msg = msg.replace("XX", ConnectionController.AccountData.getString("trainer_name"));
								setCoachNotification(msg);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}else if(dateDiff>0 && dateDiff%30==0){
							msg = "VT教練XX提提您\uff0c您還未設定新的運動處方。我們強烈鼓你到VT網站設定新的運動處方。";

							try {
								msg = msg.replace("XX", ConnectionController.AccountData.getString("trainer_name"));
								setCoachNotification(msg);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					}

				}
				,delay,1000*60*60*24);

		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again and rebuilds all timers.
		return START_STICKY;

	}
	
	/**
	 * Picks an hour from 10 to 21 and a minute from 0 to 59, and stores them with a synchronous
	 * commit.
	 */
	public void forceRandomNewTime(){
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_time), Context.MODE_PRIVATE);

		Random generator = new Random();
		int randHour = 10 + generator.nextInt(12);
		int randMin = generator.nextInt(60);
		settings.edit().putInt("hour", randHour).putInt("minute", randMin).commit();
		Log.d(TAG, "forceRandomNewTime: " + randHour + ":" + randMin);
	}
	private long coachReminderDelay() {
		Calendar now = new GregorianCalendar();
		Calendar time = new GregorianCalendar();
		
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_time), Context.MODE_PRIVATE);
		int hour = settings.getInt("hour", -1);
		int minutes = settings.getInt("minute", -1);
		
		// -1 marks a missing value; both fields are then seeded with a random time.
		if (hour == -1 || minutes == -1) {
			Random generator = new Random();
			int randHour = 10 + generator.nextInt(12);
			int randMin = generator.nextInt(60);
			settings.edit().putInt("hour", randHour).putInt("minute", randMin).commit();
		}

		// The stored or seeded values are replaced here, so the delay always targets the next
		// 12:36.
		hour = 12; minutes = 36;
		
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minutes);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		Log.d(TAG, "random time: " + time + " hour:" + hour + " minutes:" + minutes);
		long delay = (time.getTimeInMillis() - now.getTimeInMillis());
		// Rolls a past target forward by whole days; since the target is set on today's date, one
		// step is enough.
		while(delay<0){
			delay+=1000*60*60*24;
		}
		return delay;
	}
	
	/**
	 * Returns the epoch when there are no events, because maxDate starts at 0.
	 */
	private Calendar getLastTrainingDate(){
		long maxDate = 0L;
		for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++) {
			ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
			maxDate = Math.max(maxDate,scheduledEvent.onDate.getTime());			
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(maxDate);
		return calendar;
	}
	/**
	 * With no events, the result holds Long.MAX_VALUE milliseconds.
	 */
	private Calendar getFirstTrainingDate(){
		long minDate = Long.MAX_VALUE;
		for (int i = 0; i < ConnectionController.allScheduledEvent.size(); i++) {
			ScheduledEvent scheduledEvent = ConnectionController.allScheduledEvent.get(i);
			minDate = Math.min(minDate,scheduledEvent.onDate.getTime());
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(minDate);
		return calendar;
	}
	
	/**
	 * Returns the pres_week value of the account data, or 0 when the data or the key is
	 * unavailable, or reading fails.
	 */
	private long getSubsriptionWeekNum(){
		try{
		if (ConnectionController.AccountData == null || ConnectionController.AccountData.has("id")==false) {
			ConnectionController.LoadAccountData(getApplicationContext());
		}}catch (Exception e) {
			e.printStackTrace();
		}
		if(ConnectionController.AccountData == null) return 0L;
		
		try {
			if(ConnectionController.AccountData.has("pres_week"))
			return ConnectionController.AccountData.getInt("pres_week");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	private Calendar getAfterTime(SettingValues myValues){
		// An unknown selection marks the result as invalid by setting the year to 1997
		int selectIdx = myValues.getSetting3();
		Calendar afterTime = new GregorianCalendar();
		// Indexes 0 to 8 step back 15 min, 30 min, 1 h, 2 h, 3 h, 4 h, 1 day, 3 days and 7 days
		// from now.
		switch(selectIdx){
		case 0: 
			afterTime.add(Calendar.MINUTE, -15);
			break;
		case 1: 
			afterTime.add(Calendar.MINUTE, -30);
			break;
		case 2: 
			afterTime.add(Calendar.HOUR_OF_DAY, -1);
			break;
		case 3: 
			afterTime.add(Calendar.HOUR_OF_DAY, -2);
			break;
		case 4: 
			afterTime.add(Calendar.HOUR_OF_DAY, -3);
			break;
		case 5: 
			afterTime.add(Calendar.HOUR_OF_DAY, -4);
			break;
		case 6: 
			afterTime.add(Calendar.DAY_OF_MONTH, -1);
			break;
		case 7: 
			afterTime.add(Calendar.DAY_OF_MONTH, -3);
			break;
		case 8: 
			afterTime.add(Calendar.DAY_OF_MONTH, -7);
			break;
		default :
			afterTime.set(Calendar.YEAR,1997);
		}
		return afterTime;
	}
	
	/**
	 * Clears the stored time, stores a new random one, then replaces the one-shot timer on the
	 * running instance with a fresh download task.
	 */
	public void reset(){
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_time), Context.MODE_PRIVATE);
		settings.edit().putInt("hour",-1).putInt("minute", -1).commit();
		forceRandomNewTime();
		if(instance.timer != null)
		{
			instance.timer.cancel();
		}
		instance.timer = new Timer();
		long delay = coachReminderDelay();
		Log.d(TAG, "reset delay: " + delay );
		instance.timer.schedule(new MyTimerTask(), delay);
	}

	/**
	 * inner-Class TimerTask run once after the coach reminder delay
	 * */
	private class MyTimerTask extends java.util.TimerTask {

		/**
		 * A setting4 of 4 becomes 7 days; any positive value starts a new hints download. The
		 * last-update date is parsed first, and the download runs whether or not that parse
		 * succeeds.
		 */
		@Override
		public void run() {
			Log.d(TAG, "timer1 run");
			SettingValues values = new SettingValues(VTReminderService.instance.getBaseContext());
			int dayDelay;
			if (values.getSetting4() != 4)
				dayDelay = values.getSetting4();
			else
				dayDelay = 7;

			if(dayDelay>0) {
				SharedPreferences sharedPreferences
						= getSharedPreferences(getString(R.string.pref_vthints), Context.MODE_PRIVATE);
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Calendar now = new GregorianCalendar();
				String last = sharedPreferences.getString("lastUpdate2", "1997-01-01");
				Log.d(TAG, "lastUpdate: " + last);
				Calendar lastDate = new GregorianCalendar();
				boolean isPastData = true;
				try {
					Date tmp = dateFormat.parse(last);
					lastDate.setTime(tmp);
				} catch (ParseException e) {
					lastDate = new GregorianCalendar();
					isPastData = false;
					Log.d("timeasdf", "Exception catched");
				}
				long difference = (now.getTimeInMillis() - lastDate.getTimeInMillis()) / 24 * 60 * 60 * 1000;
					Log.d("timeasdf", "Try Download");
					if(vtHints !=null){
						vtHints.cancel(true);
					}
					vtHints = new DownloadVTHints(getApplicationContext()).execute("");


			}


		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Explicit intent for this service class, limited to this package, so the alarm restarts
		// this same service.
		Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
		restartServiceIntent.setPackage(getPackageName());

		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device, so the restart may wait
		// until it is awake.
		alarmService.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// All three timers are created in onStartCommand; cancelling them drops every pending
		// reminder task.
		timer.cancel();
		timer2.cancel();
		timer3.cancel();
		super.onDestroy();
	}

	public void setCoachNotification(String title) {
		setNotification(title, VT_COACH_REMINDER);
	}
	public void setBeforeNotification(String title) {
		setNotification(title, VT_BEFORE_REMINDER);
	}
	public void setAfterNotification(String title) {
		setNotification(title, VT_AFTER_REMINDER);
	}

	/**
	 * ID chooses the activity to open; an unknown ID opens LoginActivity. The message is passed to
	 * that activity as the alert_msg extra.
	 */
	public void setNotification(String title, int ID) {
		Bitmap largeIcon = Formula.scaleDown(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.weblogo), 192, false);
		Class<?> Activity;
		switch (ID) {
			case VT_COACH_REMINDER:
				Activity = VtTipsNavDrawerActivity.class;
				break;
			case VT_BEFORE_REMINDER:
				Activity = TrainingScheduleNavDrawerActivity.class;
				break;
			case VT_AFTER_REMINDER:
				Activity = SubmitReplyNavDrawerActivity.class;
				break;
			default:
				Activity = LoginActivity.class;
				break;
		}

		Intent intent = new Intent(getBaseContext(), Activity);
		intent.putExtra("alert_msg", title);
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),0,intent,0);

		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(getBaseContext());
		builder.setSmallIcon(R.drawable.weblogo);

		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setLargeIcon(largeIcon);
		builder.setContentTitle("VT提示");
		builder.setContentText(title);


		// The latest message is also kept under alert_msg, overwriting the previous one.
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_vthints), Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("alert_msg", title).commit();

		SettingValues myValues = new SettingValues(getApplicationContext());
		// Settings 5 and 6 turn the default sound and vibration on independently; with both off,
		// no defaults are set.
		int defaults = 0;
		if ( myValues.getSetting5() )
			defaults |= Notification.DEFAULT_SOUND;
		if ( myValues.getSetting6())
			defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);

		NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(getBaseContext().NOTIFICATION_SERVICE);
		// All three kinds share this id, so a new reminder replaces any one still shown.
		int id = VT_COACH_REMINDER; //將個 notification 設個識別編號
		manager.cancel(id);
		manager.notify(id, builder.build());

		saveVTReminder(title,ID == VT_COACH_REMINDER);
	}

	/**
	 * Prepends an entry to the backtick-separated newVTHints string, made of the date, title and
	 * "F", and keeps the newest 14. Coach reminders also set lastUpdate2 to today, which
	 * MyTimerTask reads.
	 */
	public void saveVTReminder(String title,boolean coach)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_vthints), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SettingValues myValues = new SettingValues(instance.getBaseContext());

		Date nowDate = new Date();//today date

		String todayDateStr = dateFormat.format(nowDate);
		Date todayDate;
		try {
			todayDate = dateFormat.parse(todayDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			todayDate = new Date();
		}

		String last = sharedPreferences.getString("lastUpdate2", dateFormat.format(todayDate));
		Calendar nowTemp = new GregorianCalendar();

		Date now = nowTemp.getTime();
		if(coach) {
			editor.putString("lastUpdate2", dateFormat.format(now));
			editor.commit();
		}
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar n = new GregorianCalendar();
		String nowDateText = dateFormat.format(n.getTime());
		String oldVTItems = sharedPreferences.getString("newVTHints", "");
		StringBuilder newVTHintsSB = new StringBuilder();
		// Each entry starts with a 10-character date field; spaces are used if the formatted date
		// has another length.
		if(nowDateText.length()==10)
			newVTHintsSB.append(nowDateText);
		else
			newVTHintsSB.append("          ");

		newVTHintsSB.append(title);
		newVTHintsSB.append("F");
		newVTHintsSB.append("`");
		newVTHintsSB.append(oldVTItems);

		StringBuilder newVTHintsSB2 = new StringBuilder();
		String[]  vtItems = newVTHintsSB.toString().split("`");
		// split drops trailing empty strings, so the stored string's final backtick adds no empty
		// entry; items from index 14 onward, the oldest, are dropped.
		for (int k = 0; k < vtItems.length; k++) {//Max items < 15
			if(k<14){
				newVTHintsSB2.append(vtItems[k]);
				newVTHintsSB2.append("`");
			}
		}
		editor.putString("newVTHints", newVTHintsSB2.toString());
		editor.commit();
	}
}
