/*
 * Uploads one training record in the background and tells whichever training submit screen is open
 * whether it succeeded. doInBackground passes the four integers to ConnectionController and
 * returns its JSON reply, or null if the call throws. onPostExecute first starts a DownloadKcal
 * task. It then notifies TrainingSubmitNavDrawerActivity and AdhocSubmitNavDrawerActivity through
 * their static instances, skipping any that is null or finishing.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTrain extends AsyncTask<String, Void, JSONObject> {
    JSONObject resultObject;
    private int pres_time_id, userduration, bitrate, strength;
    private final Context ctx;

    public UploadTrain(int _pres_time_id, int _userduration, int _bitrate, int _strength, Context _ctx){
        pres_time_id = _pres_time_id;
        userduration = _userduration;
        bitrate = _bitrate;
        strength = _strength;
        ctx = _ctx;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("Schedule", "StartBG");
        try {
            Log.d("Train", "processing");
            resultObject = ConnectionController.UploadTrain(pres_time_id,userduration,bitrate,strength);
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
        try {
            Log.d("Train", "Train asdf");
            // The kcal download starts before the status is read, so it runs whether or not the
            // upload succeeded.
            new DownloadKcal(ctx).execute("");

            int status = 0;
            try {
                Log.d("Train", "Train trying");
                // A null result throws NullPointerException here, which the second catch handles.
                // Like a missing status or any value other than 1, it leads to the failure calls
                // below.
                status = result.getInt("status");
                if (status == 1) {
                    if(TrainingSubmitNavDrawerActivity.instance!=null && !TrainingSubmitNavDrawerActivity.instance.isFinishing()) {
                        TrainingSubmitNavDrawerActivity.instance.UploadSuccess();
                    }
                    if(AdhocSubmitNavDrawerActivity.instance!=null && !AdhocSubmitNavDrawerActivity.instance.isFinishing()) {
                        AdhocSubmitNavDrawerActivity.instance.UploadSuccess();
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.d("Train", "Train fail");
                e.printStackTrace();
            }
            catch (Exception e) {
                Log.d("Train", "Train fail");
                e.printStackTrace();
            }
            Log.d("Train","Train status "+status);
            if(TrainingSubmitNavDrawerActivity.instance!=null && !TrainingSubmitNavDrawerActivity.instance.isFinishing()) {
                TrainingSubmitNavDrawerActivity.instance.UploadFail();
            }
            if(AdhocSubmitNavDrawerActivity.instance!=null && !AdhocSubmitNavDrawerActivity.instance.isFinishing()) {
                // On failure the adhoc screen gets UploadFail2 rather than UploadFail.
                AdhocSubmitNavDrawerActivity.instance.UploadFail2();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new DownloadKcal(ctx).execute("");
        }
    }
}
