/*
 * Sends one ad hoc exercise record in the background and reports the server's answer to
 * AdhocSubmitNavDrawerActivity.instance. The start time, duration, exercise and mets are uploaded,
 * while hb is only passed on to the success callback. A status of 1 yields the new id, 3 calls
 * UploadFail2, and any other outcome calls UploadFail.
 */
package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAdhoc extends AsyncTask<String, Void, JSONObject> {
    private String start_time;
    private int duration;
    private float mets;
    private int hb;
    private String exercise;
    JSONObject resultObject;

    public UploadAdhoc(String start_time, int duration, String exercise, float mets, int hb){
        this.start_time = start_time;
        this.duration = duration;
        this.exercise = exercise;
        this.mets = mets;
        this.hb = hb;
    }

    @Override
    protected JSONObject doInBackground(String... _arg) {

        Log.d("Schedule", "StartBG");
        try {
            Log.d("Train", "processing");
            resultObject = ConnectionController.UploadAdhoc(start_time, duration, exercise, mets);
        }
        catch (Exception e) {
            // The exception text is split at commas and logged in pieces. Any failure leaves a
            // null result for onPostExecute.
            String[] lines = e.toString().split(",");
            for(String line: lines)
                Log.d("Train", "Fail " + line);
            resultObject = null;
        }

        return resultObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        Log.d("Train", "Train asdf");
        int status = 0;
        try {
            Log.d("Train", "Train trying");
            // A null result throws here and is caught below, so it ends in UploadFail like an
            // unknown status.
            status = jsonObject.getInt("status");
            if(status==1) {
                int id = jsonObject.getInt("data");
                // The server's id is passed on together with the duration and heart rate kept from
                // the constructor.
                AdhocSubmitNavDrawerActivity.instance.createSuccess(id, this.duration, this.hb);
                return;
            }
            else if(status==3){
                AdhocSubmitNavDrawerActivity.instance.UploadFail2();
                return;
            }
        }
        catch (JSONException e) {
            Log.d("Train", "Train fail");
            e.printStackTrace();
        }
        catch (Exception e) {
            Log.d("Train", "Train fail");
            e.printStackTrace();
        }
        Log.d("Train", "Train status " + status);
        AdhocSubmitNavDrawerActivity.instance.UploadFail();
    }
}
