/*
 * Uploads locally recorded heart-rate readings and downloads stored readings. An upload collects
 * every record between the saved lastUploadTime and the moment the button was pressed, either from
 * the running RecordIOService or directly from the database. It sends them in chunks of at most
 * 5000 through UploadNormalHeartRate. UploadFinishCheck either sends the next chunk or, after the
 * last one, saves the window end as the new lastUploadTime. A download first asks for
 * confirmation, then shows a progress dialog and runs DownloadNormalHeartRate; the public
 * DownloadSuccess and DownloadFail methods close that dialog.
 */
package com.brirovan.newcuvt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SyncHBDataActivity extends Activity {

    public static SyncHBDataActivity instance;


    private TextView lastUploadTimeLabel;
    private Button uploadButton;
    private Button downloadButton;

    /**
     * Start of the next upload window in epoch milliseconds; 0 means nothing has been uploaded
     * yet, so the window starts at the epoch.
     */
    private long lastUploadTime;
    ProgressDialog dialog;
    /**
     * Records still to be sent; UploadFinishCheck cuts each finished chunk off the front.
     */
    List<Item> itemList = new ArrayList<Item>();
    private AlertDialog downloadWarningDialog;


    /**
     * Maximum number of records sent in one upload request.
     */
    private final int uploadDataLength = 5000;

    /**
     * End of the current upload window, fixed when the upload starts; it becomes lastUploadTime
     * only after the final chunk, so records stamped after the press wait for the next upload.
     */
    long targetTime;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_hbdata);

        this.setTitle("上傳數據");

        instance = this;

        lastUploadTimeLabel = (TextView)findViewById(R.id.last_upload_label);
        uploadButton = (Button)findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                UploadDataStart();

            }

        });

        downloadButton = (Button)findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                DownloadWarningShow();
            }

        });

        updateLastUploadTime();


    }

    private void DownloadWarningShow(){
        downloadWarningDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.downloadWarning)
                .setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadInProgress();
                        // The progress dialog is opened before the task starts, so the success and
                        // fail callbacks have a dialog to dismiss.
                        new DownloadNormalHeartRate(SyncHBDataActivity.this, 1).execute("");
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    public void DownloadInProgress(){
        dialog = ProgressDialog.show(this, "下載中", "請稍後...", true);
    }

    public void DownloadSuccess(){
        Toast.makeText(this, "下載成功", Toast.LENGTH_SHORT).show();
        DismissProgressDialog();

        Log.d("SyncHBDatatActivity","RecordIOService.instance==null:"+Boolean.toString(RecordIOService.instance==null));
        // On success the recording service is started if no instance of it is running.
        if(RecordIOService.instance==null){
            Intent bandServiceIntent = new Intent(this, RecordIOService.class);
            startService(bandServiceIntent);
        }
    }

    public void DownloadFail(){
        Toast.makeText(this, "下載失敗", Toast.LENGTH_SHORT).show();
        DismissProgressDialog();
    }

    private void updateLastUploadTime(){
        SharedPreferences settings = this.getSharedPreferences(this.getString(R.string.pref_file), Context.MODE_PRIVATE);

        lastUploadTime = settings.getLong("lastUploadTime", 0);

        Log.e("SyncHBD", "" + lastUploadTime);
        if(lastUploadTime == 0){
            lastUploadTimeLabel.setText("最後上傳時間:\n沒有");
        }
        else {
            lastUploadTimeLabel.setText("最後上傳時間:\n" + convertTime(lastUploadTime));
        }
    }

    private void UploadDataStart(){
        Calendar date = new GregorianCalendar();
        targetTime = date.getTimeInMillis();

        // Without a running service, the records are read from the database directly.
        if(RecordIOService.instance!=null) {
            itemList = RecordIOService.instance.getItemListByStartAndEnd(lastUploadTime, targetTime);
        }
        else {
            // The account id falls back to -1 when AccountData has no id field.
            itemList = new DataDAO(this).getByStartAndEnd(lastUploadTime, targetTime, ConnectionController.AccountData.optInt("id", -1));
        }

        // With nothing to send, the window end is saved at once, so the next upload does not scan
        // this range again.
        if(itemList.size() == 0) {

            SharedPreferences settings = this.getSharedPreferences(this.getString(R.string.pref_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastUploadTime", targetTime);
            editor.apply();

            updateLastUploadTime();

            Toast.makeText(this, "沒有最近心跳記錄需要上傳", Toast.LENGTH_SHORT).show();
        }
        else{
            UploadData();
            dialog = ProgressDialog.show(this, "上載中", "請稍後...", true);
        }

    }

    public void UploadFinishCheck(){
        // When at most 5000 records were pending, the chunk just sent was the last. With 12000
        // records: 12000 leaves 7000, 7000 leaves 2000, and the check on 2000 finishes after three
        // requests.
        if(itemList.size() <= uploadDataLength){
            itemList.clear();

            SharedPreferences settings = this.getSharedPreferences(this.getString(R.string.pref_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastUploadTime", targetTime);
            editor.apply();

            updateLastUploadTime();

            DismissProgressDialog();

            //clear notification
            ((NotificationManager) getBaseContext().getSystemService(getBaseContext().NOTIFICATION_SERVICE)).cancel(RecordIOService.syncNotificationID);

            // Finishing an upload also starts a DownloadKcal task with the application context.
            new DownloadKcal(this.getApplicationContext()).execute("");
        }
        else{
            // Drops the chunk just sent; subList returns a view backed by the previous list, not a
            // copy.
            itemList = itemList.subList(uploadDataLength, itemList.size());
            UploadData();
        }
    }

    private void UploadData(){
        Log.d("SyncHBData", "UploadData");
        List<Item> inputList;

        // Takes the first 5000 records, or all of them when fewer remain; the time and heartbeat
        // arrays are filled index by index, so their entries correspond.
        if(itemList.size() >= uploadDataLength){
            inputList = itemList.subList(0, uploadDataLength);
        }
        else{
            inputList = itemList.subList(0, itemList.size());
        }

        long[] timeArr = new long[inputList.size()];
        for(int i = 0; i < inputList.size(); ++i){
            timeArr[i] = inputList.get(i).getDatetime();
        }

        int[] hbrArr = new int[inputList.size()];
        for(int i = 0; i < inputList.size(); ++i){
            hbrArr[i] = inputList.get(i).getHeartbeat();
        }

        // Index of the chunk's final record, whose datetime is passed along with the arrays; with
        // 2000 records left it is 1999.
        int lastIndex;
        if(itemList.size() >= uploadDataLength)
            lastIndex = uploadDataLength-1;
        else
            lastIndex = itemList.size()-1;

        new UploadNormalHeartRate(this, timeArr, hbrArr, inputList.get(lastIndex).getDatetime()).execute("");
    }


    public void DismissProgressDialog(){
        // dialog stays null until a progress dialog has been shown, so dismissal is skipped before
        // then.
        if(dialog != null)
            dialog.dismiss();
    }

    public String convertTime(long time){
        Date date = new Date(time);
        // Formats the time in the device's default time zone.
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated; this only turns on the action bar's up arrow, which
        // onOptionsItemSelected handles by finishing the activity.
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
