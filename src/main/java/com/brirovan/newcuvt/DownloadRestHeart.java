package com.brirovan.newcuvt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the user's resting heart rates (newest first) into RestHeartRateData and its file,
 * then shows the newest one on MeasureAveHR if it is open.
 */
public class DownloadRestHeart extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = DownloadRestHeart.class.getSimpleName();
    private final Context ctx;

    public DownloadRestHeart(Context _ctx){
        ctx = _ctx;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d(TAG, "doInBackground start");
        JSONObject result = null;
        try {
            result = ConnectionController.DownloadRestHeartRate();
        } catch (Exception e) {
            Log.d(TAG, "Fail " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        int heartspeed = 0;
        String recordtime = null;
        try {
            if (result.getInt("status") == 1) {
                JSONArray data = result.getJSONArray("data");
                ConnectionController.SetRestHeartRate(ctx, result);
                if (data.length() > 0) {
                    heartspeed = data.getJSONObject(0).getInt("heartspeed");
                    recordtime = data.getJSONObject(0).getString("recordtime");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (MeasureAveHR.instance != null) {
            // A failed download, or one holding no resting rate, is reported as an error.
            if (recordtime != null) {
                MeasureAveHR.instance.setLatestHeartRestRate(heartspeed, recordtime);
            } else {
                MeasureAveHR.instance.downloadError();
            }
        }
    }
}
