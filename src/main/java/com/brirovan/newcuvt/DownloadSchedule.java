/*
 * Fetches the schedule on a background thread through ConnectionController. Back on the UI thread,
 * it stores the reply in ConnectionController when the reply's status is 1, then raises the shared
 * isDownloadedSchedule flag.
 */
package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSchedule  extends AsyncTask<String, Void, JSONObject> {
	public SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	protected JSONObject doInBackground(String... params) {
		Log.d("Schedule", "StartBG");
		JSONObject result = null;
		try {
			Log.d("Schedule", "processing");
			result = ConnectionController.DownloadSchedule();
		} catch (Exception e) {
			String e_toString = e.toString();
			// The exception text is split at commas so that each piece gets its own log line. A
			// null result is then returned and handled in onPostExecute.
			String[] e_error = e_toString.split(",");
			for(String line:e_error){
				Log.d("Schedule", "Fail " + line);
			}
		}
		return result;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		// Stays 0 when result is null or has no int "status", which skips the store below.
		int status = 0;
		
		try {
			status = result.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		if(status == 1){ //Success Loading
			try{
				ConnectionController.SetSchedule(result);
			}catch(Exception e){
				Log.d("schedule","Fail " + e.toString());
				e.printStackTrace();
			}
			
			for(int i=0;i< ConnectionController.allScheduledEvent.size();i++){
				Log.d("Schedule",ConnectionController.allScheduledEvent.get(i).onDate + ": " + ConnectionController.allScheduledEvent.get(i).sportType);
			}
			Log.d("Schedule","Success?" + result.toString());
		}
		
		// Set after every attempt, successful or not, so it marks that the download finished, not
		// that it worked.
		ConnectionController.isDownloadedSchedule = true;
	}
	
	private void SetNotification(){
	}
}
