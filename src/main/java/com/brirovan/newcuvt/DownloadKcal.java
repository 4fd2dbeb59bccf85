package com.brirovan.newcuvt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Downloads the user's kcal and progress rate into AccountData (and the stored account);
 * HomeActivity shows them on resume.
 */
public class DownloadKcal extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = DownloadKcal.class.getSimpleName();
    private final Context ctx;

    public DownloadKcal(Context _ctx){
        ctx = _ctx;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d(TAG, "doInBackground start");
        JSONObject result = null;
        try {
            result = ConnectionController.DownloadKcal();
        } catch (Exception e) {
            Log.d(TAG, "Fail " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result or a status other than 1 keeps the kcal and progress already shown.
        try {
            if (result.getInt("status") == 1) {
                ConnectionController.SetKcal(ctx, result);
                Log.d(TAG, "kcal " + ConnectionController.AccountData.getInt("kcal"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
