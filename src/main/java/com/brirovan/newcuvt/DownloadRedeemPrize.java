package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Downloads the user's redeemed prizes into allRedeemPrize (newest first) and its file; marks the
 * download as attempted.
 */
public class DownloadRedeemPrize extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("RedeemPrize", "StartBG");
        JSONObject result = null;
        try {
            result = ConnectionController.DownloadRedeemPrize();
        } catch (Exception e) {
            Log.d("RedeemPrize", "Fail " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if (result.getInt("status") == 1) {
                ConnectionController.SetRedeemPrize(result);
                Log.d("RedeemPrize", "Count " + ConnectionController.allRedeemPrize.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even when the download or parsing failed, as DownloadSchedule does.
        ConnectionController.isRedeemedPrize = true;
    }
}
