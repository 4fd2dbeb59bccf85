package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Downloads every prize into allPrizeDictionary and its file; marks the download as attempted.
 */
public class DownloadPrize extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("Prize", "StartBG");
        JSONObject result = null;
        try {
            result = ConnectionController.DownloadPrize();
        } catch (Exception e) {
            Log.d("Prize", "Fail " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if (result.getInt("status") == 1) {
                ConnectionController.SetPrizeItem(result);
                Log.d("Prize", "Count " + ConnectionController.allPrizeDictionary.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even when the download or parsing failed, as DownloadSchedule does.
        ConnectionController.isDownloadedPrize = true;
    }
}
