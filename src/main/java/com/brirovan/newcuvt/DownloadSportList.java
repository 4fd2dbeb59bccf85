/*
 * Downloads the exercise list in the background. On the UI thread it passes the whole reply to
 * ConnectionController.SetSportList only if status is 1 and "data" holds "aero", "daily" and
 * "musc" arrays whose entries all pass the field checks below. Any failure is printed and nothing
 * is stored.
 */
package com.brirovan.newcuvt;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSportList extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject result = null;
		try {
			
			result = ConnectionController.DownloadSportList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
	
		try{
			// A null result throws NullPointerException here, which the outer catch takes, so
			// nothing is stored.
			int status = 0;
			try{
				status = result.getInt("status");
			}catch(JSONException e){
				e.printStackTrace();
			}
			if(status == 1){ 
				try{
					JSONObject obj = result.getJSONObject("data");
					JSONArray aeroSportList = obj.getJSONArray("aero");
					JSONArray dailySportList = obj.getJSONArray("daily");
					JSONArray muscSportList = obj.getJSONArray("musc");
					int i;
					// Each entry is read to make sure the fields are present before the list is stored
					for(i=0;i<aeroSportList.length();i++){
						// Each entry needs string "ex_no" and "ex_item"; "ex_class" is read only
						// when present, so it is optional. One failing entry throws JSONException
						// and skips SetSportList for all three lists.
						aeroSportList.getJSONObject(i).getString("ex_no");
						if(aeroSportList.getJSONObject(i).has("ex_class"))
							aeroSportList.getJSONObject(i).getString("ex_class");
						aeroSportList.getJSONObject(i).getString("ex_item");
					}
					for(i=0;i<dailySportList.length();i++){
						dailySportList.getJSONObject(i).getString("ex_no");
						if(dailySportList.getJSONObject(i).has("ex_class"))
							dailySportList.getJSONObject(i).getString("ex_class");
						dailySportList.getJSONObject(i).getString("ex_item");
					}
					for(i=0;i<muscSportList.length();i++){
						muscSportList.getJSONObject(i).getString("ex_no");
						if(muscSportList.getJSONObject(i).has("ex_class"))
							muscSportList.getJSONObject(i).getString("ex_class");
						muscSportList.getJSONObject(i).getString("ex_item");
					}	
					
					// Receives the full reply, not just the "data" object.
					ConnectionController.SetSportList(result);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
