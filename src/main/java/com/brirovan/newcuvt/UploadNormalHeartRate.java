/*
 * Uploads a batch of heart rate readings and their record times on a background thread, then
 * reports the outcome to SyncHBDataActivity on the UI thread. The constructor turns both numeric
 * arrays into string arrays. doInBackground hands them to ConnectionController and returns its
 * JSON reply, or null if the call throws. onPostExecute reads the reply's status. On success it
 * saves the upload time into shared preferences and calls UploadFinishCheck; on any failure it
 * dismisses the activity's progress dialog and shows a toast.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadNormalHeartRate extends AsyncTask<String, Void, JSONObject> {
    private String[] hbrArr,recordTimeArr;
    private Context ctx;
    /**
     * Saved to shared preferences only after the server answers with status 1.
     */
    private long lastUploadTime;

    public UploadNormalHeartRate(Context _ctx, long[] _recordTimeArr, int[] _hbrArr,long _lastUploadTime){
        ctx=_ctx;
        lastUploadTime=_lastUploadTime;
        recordTimeArr=new String[_recordTimeArr.length];
        for(int i=0;i<_recordTimeArr.length;i++){
            recordTimeArr[i] = String.valueOf(_recordTimeArr[i]);
        }

        hbrArr=new String[_hbrArr.length];
        for(int i=0;i<_hbrArr.length;i++){
            hbrArr[i]=String.valueOf(_hbrArr[i]);
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("Schedule", "StartBG");
        JSONObject result = null;
        try {
            Log.d("NormalHeartRate", "processing");
            result = ConnectionController.UploadNormalHeatRate(recordTimeArr,hbrArr);
        }
        catch(Exception ex) {
            // Failures are only logged, split at commas so each piece gets its own log line. The
            // result stays null, which onPostExecute reports as no network connection.
            String[] ex2 = ex.toString().split(",");
            for(String e:ex2)
                Log.d("NormalHeartRate", "Fail "+e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result){
        int status=0;
        Log.d("NormalHeartRate", "NormalHeartRate asdf");

        try {
            Log.d("NormalHeartRate", "NormalHeartRate trying");

            if(result==null){
                Toast.makeText(ctx,"No Network Connection",Toast.LENGTH_SHORT).show();
                SyncHBDataActivity.instance.DismissProgressDialog();
                return;
            }

            status = result.getInt("status");

            // Only status 1 advances lastUploadTime. Any other status writes nothing and, like a
            // malformed reply, ends in the failure notice below.
            if(status==1) {
                    SharedPreferences settings= ctx.getSharedPreferences(ctx.getString(R.string.pref_file), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("lastUploadTime",lastUploadTime);
                    editor.apply();

                    SyncHBDataActivity.instance.UploadFinishCheck();
                    return;
            }

        } catch (JSONException e) {
            // A reply without an integer status lands here. It then falls through to the generic
            // failure toast below, with status still 0.
            Log.d("Train", "Train fail");
            e.printStackTrace();
        }
        catch (Exception e) {
            SyncHBDataActivity.instance.DismissProgressDialog();
            Toast.makeText(ctx,"Unexcepted Error",Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("Train","Train status "+status);
        SyncHBDataActivity.instance.DismissProgressDialog();
        Toast.makeText(ctx,"上傳失敗,請檢查網絡",Toast.LENGTH_SHORT).show();
    }
}
