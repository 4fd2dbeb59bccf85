/*
 * Fetches a coach tip in the background. On the UI thread it fills "[coach]" into the tip's
 * "content", passes the text to the running VTReminderService and resets that service. Any failure
 * reading the tip schedules a fresh DownloadVTHints with the same Context, so the download repeats
 * until one attempt succeeds.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DownloadVTHints extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = DownloadVTHints.class.getSimpleName();
	private final Context ctx;
	
	public DownloadVTHints(Context _ctx){
		ctx = _ctx;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		Log.d(TAG,"doInBackground start");
		JSONObject result = null;
		try {
			result = ConnectionController.DownloadVTHints();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
	
		try{
			JSONObject obj = result.getJSONObject("data");
			
			// Read only as a check: a missing or non-int "tip_id" throws and takes the retry path.
			obj.getInt("tip_id");
			String message = obj.getString("content");
			try{
				// Account data is loaded when it is absent or lacks "id"; a failed load is printed
				// and the tip is still delivered.
				if(ConnectionController.AccountData == null||!ConnectionController.AccountData.has("id")){
					ConnectionController.LoadAccountData(ctx);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// With no running service the tip is dropped and no retry is scheduled.
			if(VTReminderService.instance != null){
				String tmp_message = message;
				try {
					// Every "[coach]" becomes the trainer name. If "trainer_name" or the account data
					// is missing, the message is used unchanged.
					tmp_message = tmp_message.replace("[coach]", ConnectionController.AccountData.getString("trainer_name"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				VTReminderService.instance.setCoachNotification(tmp_message);
				VTReminderService.instance.reset();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Retry after five minutes
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run(){
					// Cancelling ends this Timer after its single run, before the next attempt
					// starts.
					timer.cancel();
					new DownloadVTHints(ctx).execute("");
				}
			}, 300000L);
		}
	}
}
