/*
 * Uploads one resting heart rate value with its date-time string in the background and reports the
 * outcome to MeasureAveHR. doInBackground stores ConnectionController's reply in resultObject,
 * which stays null if the call throws. onPostExecute calls UploadSuccess for status 1 and
 * UploadFail otherwise, passing back the same rate and date-time.
 */
package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class UploadRestHeartRate extends AsyncTask<String, Void, JSONObject> {
    JSONObject resultObject;
    private int HRrest;
    private String dateTime;

    public UploadRestHeartRate(int _HRrest, String _dateTime){
        HRrest = _HRrest;
        dateTime=_dateTime;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("Schedule", "StartBG");
        try {
            Log.d("Train", "processing");
            resultObject = ConnectionController.UploadRestHeartRate(HRrest,dateTime);
        }
        catch(Exception ex) {
            String[] ex2 = ex.toString().split(",");
            for(String e:ex2)
                Log.d("Train", "Fail "+e);
        }
        return resultObject;
    }

    @Override
    protected void onPostExecute(JSONObject result){
        Log.d("Rest Heart Rate", "onPostExecute");
        int status=0;

        try {
            Log.d("Rest Heart Rate", "Rest Heart Rate trying");
            // A null result throws here and is handled by the catch below, so a failed request
            // also ends in UploadFail.
            status = result.getInt("status");
            Log.d("Rest Heart Rate",""+status);

            if(status==1) {
                if (MeasureAveHR.instance != null) {
                    MeasureAveHR.instance.UploadSuccess(HRrest,dateTime);
                }
                return;
            }
            MeasureAveHR.instance.UploadFail(HRrest,dateTime);

        }
        catch (Exception e) {
            if(MeasureAveHR.instance!=null) {
                MeasureAveHR.instance.UploadFail(HRrest,dateTime);
            }
            Log.d("Train", "Train fail");
            e.printStackTrace();
        }
        // Reached only on the failure paths, since success returns early.
        Log.d("Train","Train status "+status);
    }
}
