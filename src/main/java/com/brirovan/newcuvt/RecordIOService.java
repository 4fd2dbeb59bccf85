/*
 * Runs in the background to turn heart-rate broadcasts into one stored Item per clock minute and
 * to remind the user to upload. The receiver registered in onStartCommand appends positive rates
 * to tempHbrArr; databaseTimer calls inputHandle every second on its own thread, which, when the
 * minute changes, averages and clears the list under its lock and inserts the average through
 * DataDAO with the account user id. A second timer runs checkSync every six hours and posts a
 * notification when stored data looks unsent for over a day. onDestroy cancels both timers and
 * unregisters the receiver.
 */
package com.brirovan.newcuvt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class RecordIOService extends Service {
    /**
     * Assigned in the constructor; ReminderService reads it and treats null as the service not
     * having been started.
     */
    public static RecordIOService instance;
    /**
     * Created lazily by each query method as well as in onStartCommand, so queries made through
     * instance before a start still get a DAO.
     */
    DataDAO dataDAO;
    public static final int syncNotificationID = 1999;
    /**
     * 21,600,000 ms; the 24-hour threshold on the next line is 86,400,000 ms and is what checkSync
     * compares ages against.
     */
    private final long checkRate = 1000 * 60 * 60 * 6L; //Check every 6 hour
    private final long threshold = 1000 * 60 * 60 * 24L; //24 hour

    private static final String TAG = RecordIOService.class.getSimpleName();

    private Timer timer;

    /**
     * Start of the minute whose samples are being collected, with seconds and milliseconds zeroed;
     * its millis become the stored timestamp.
     */
    private Calendar recordMinute;

    private Timer databaseTimer;

    /**
     * Samples for the current minute, filled by the receiver and drained by inputHandle on the
     * timer thread; the list itself is the lock both sides synchronize on.
     */
    private final ArrayList<Integer> tempHbrArr = new ArrayList<>();
    public int getCount() {
        if (dataDAO == null) {
            dataDAO = new DataDAO(getApplicationContext());
        }
        int userId = getAccountUserId();

        return dataDAO.getCount();

    }
    /**
     * month is Calendar's zero-based value (January is 0) and is passed to getByDate unchanged.
     */
    public List<Item> getItemListToday(){
        Calendar date = new GregorianCalendar();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        if (dataDAO == null) {
            dataDAO = new DataDAO(getApplicationContext());
        }
        int userId = getAccountUserId();

        return dataDAO.getByDate(year,month,day,userId);

    }
    public Item getNewestItem(){
        if (dataDAO == null) {
            dataDAO = new DataDAO(getApplicationContext());
        }
        int userId = getAccountUserId();
        return dataDAO.getNewest(userId);


    }

    public Item getOldestItem() {
        if (dataDAO == null) {
            dataDAO = new DataDAO(getApplicationContext());
        }
        int userId = getAccountUserId();
        return dataDAO.getOldest(userId);
    }
    /**
     * start and end are epoch milliseconds; when no account id is available the query runs with
     * -1.
     */
    public List<Item> getItemListByStartAndEnd(long start,long end){
        if (dataDAO == null) {
            dataDAO = new DataDAO(getApplicationContext());
        }
        int userId = getAccountUserId();
        return dataDAO.getByStartAndEnd(start,end,userId);

    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getFilenameByDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(date);
        return "HeartBeat-" + dateStr;
    }

    private Date getToday() {
        Calendar calendar = new GregorianCalendar();
        return calendar.getTime();
    }

    private Date getDay(int year, int month, int day) {
        Calendar calendar = new GregorianCalendar(year, month, day);
        return calendar.getTime();
    }

    /**
     * Picks the external storage root when it is mounted, otherwise the data directory, and names
     * the file after today's date as getFilenameByDate does; the File is only built, nothing is
     * created on disk.
     */
    public File getTodayFile() {
        String rootDir;
        if (!isExternalStorageWritable()) {
            rootDir = Environment.getDataDirectory().toString();
        } else {
            rootDir = Environment.getExternalStorageDirectory().toString();
        }
        Log.d(TAG, "rootDir:" + rootDir);
        String filename = getFilenameByDate(getToday());
        File file = new File(rootDir, filename);

        return file;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public RecordIOService() {
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so callers reach this service only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The receiver is registered only when an intent is delivered; StopService tolerates the
        // case where it never was.
        if (intent != null) {
            dataDAO = new DataDAO(this.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            intentFilter.addAction("com.myandroidchat.user.CONNECT_TO_TARGET_DEVICE");
            Log.d("Services", "Reciever Register IO");
            registerReceiver(bluetoothGattReciever, intentFilter);
        }
        // A repeated start replaces the running timers instead of adding more.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // checkSync runs on the Timer's own thread, first after 500 ms and then every checkRate.
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        checkSync();
                    }
                }
                , 500, checkRate
        );

        recordMinute = new GregorianCalendar();
        recordMinute.set(Calendar.SECOND,0);
        recordMinute.set(Calendar.MILLISECOND,0);

        if (databaseTimer != null) databaseTimer.cancel();
        databaseTimer = new Timer();
        // Polling each second is what notices a minute change; samples are grouped by the minute
        // during which they were received.
        databaseTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run(){inputHandle();}
                }
                ,500,1000
        );


        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the receiver registration and timers are set up again.
        return Service.START_REDELIVER_INTENT;

    }
    /**
     * Compares only the MINUTE field of recordMinute and the current time. Example: samples 70, 72
     * and 75 give a sum of 217 and an average of 72.33, stored as 72 under the previous minute's
     * timestamp. With no samples the average stays 0 and nothing is stored.
     */
    private void inputHandle(){
        Calendar timeNow = new GregorianCalendar();
        if(recordMinute!=null) {
            if (recordMinute.get(Calendar.MINUTE) != timeNow.get(Calendar.MINUTE)) {
                //Input old data
                float aveHbr = 0.0f;
                synchronized (tempHbrArr) {
                    for(int j=0;j<tempHbrArr.size();j++){
                        aveHbr +=tempHbrArr.get(j);
                    }
                    if(tempHbrArr.size()>0) {
                        aveHbr = aveHbr / tempHbrArr.size();
                    }
                    tempHbrArr.clear();
                }

                // Zero means no samples were collected, since the receiver only adds rates above
                // zero.
                if(aveHbr>0.0f){

                    if (dataDAO == null) {
                        dataDAO = new DataDAO(getApplicationContext());
                    }
                    int userId = getAccountUserId();
                    // -1 means no account id could be read, so the minute's average is discarded
                    // rather than stored without a user.
                    if(userId!=-1) {
                        dataDAO.insert(new Item(0, (int)aveHbr, recordMinute.getTimeInMillis(),userId));

                    }

                }

                Log.d(TAG,"inputHandle time:"+recordMinute+" aveHbr:"+(int)aveHbr);

                //assign new time
                recordMinute = timeNow;
                recordMinute.set(Calendar.SECOND,0);
                recordMinute.set(Calendar.MILLISECOND,0);


            }
        }



    }

    //get UserID from the account data, loading it if needed
    private int getAccountUserId(){
        // Uses cached AccountData when present, otherwise asks ConnectionController to load it; a
        // missing id or a failed load gives -1.
        if(ConnectionController.AccountData!=null) {
            try {
                return ConnectionController.AccountData.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            try {
                if(ConnectionController.LoadAccountData(getApplicationContext())){
                    return ConnectionController.AccountData.getInt("id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  -1;
    }

    /**
     * Two cases, keyed on the lastUploadTime preference. With a stored time, a reminder is posted
     * when more than 24 hours have passed and items exist since then, e.g. an upload 25 hours ago
     * followed by 3 items. With no stored time (0), the age of the oldest stored item decides
     * instead.
     */
    private void checkSync() {
        long lastUploadTime = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE).getLong("lastUploadTime", 0);
        if (lastUploadTime != 0) {
            Calendar now = new GregorianCalendar();
            if (((now.getTimeInMillis() - lastUploadTime) > threshold) &&
                    getItemListByStartAndEnd(lastUploadTime, now.getTimeInMillis()).size() > 0) {
                //Remind user to upload HBR
                setNotification(getString(R.string.upload_heart_beat_reminder));
            }
            return;
        }
        Item oldestItem = getOldestItem();
        if (oldestItem != null) {
            Log.d(TAG, "oldestItem: " + oldestItem);
            Calendar now = new GregorianCalendar();
            if ((now.getTimeInMillis() - oldestItem.getDatetime()) > threshold) {
                //Remind user to upload HBR
                setNotification(getString(R.string.upload_heart_beat_reminder));
            }
        }
    }

    private void setNotification(String message) {
        // The large icon is the weblogo drawable passed through Formula.scaleDown with 192.
        Bitmap LargeIconBitmap = Formula.scaleDown(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.weblogo), 192, false);
        Intent intentA = new Intent(getBaseContext(), LoginActivity.class);
        // Tapping the notification opens LoginActivity, and setAutoCancel below removes the
        // notification on tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intentA, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext());

        mBuilder.setSmallIcon(R.drawable.weblogo);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(LargeIconBitmap);

        mBuilder.setContentTitle(message);


        NotificationManager mNotificationManager =
                (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //notificationID allows you to update the notification later on.
        mNotificationManager.notify(syncNotificationID, mBuilder.build());


    }


    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        if (databaseTimer != null) databaseTimer.cancel();
        StopService();
        super.onDestroy();
    }

    public void StopService() {
        try {
            if (bluetoothGattReciever != null) {
                unregisterReceiver(bluetoothGattReciever);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }
    /**
     * Only ACTION_DATA_AVAILABLE is acted on; the other registered actions arrive and are ignored.
     * The extra is parsed as an int, values of zero or less are dropped, and a null or non-numeric
     * extra throws NumberFormatException, which is caught and logged.
     */
    private final BroadcastReceiver bluetoothGattReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "Received intent");
                String hbrStr = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                try {
                    int hbr = Integer.parseInt(hbrStr);
                    if(hbr>0) {
                        synchronized (tempHbrArr) {
                            tempHbrArr.add(hbr);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Pairs a heart rate with a time value and can render both as text or as bytes.
     */
    public class DataEntry {
        public int heartBeatRate;
        public long time;

        public DataEntry(int HBR, long TICK) {
            heartBeatRate = HBR;
            time = TICK;
        }

        @Override
        public String toString() {
            return heartBeatRate + ":" + time;
        }

        /**
         * Concatenates the minimal two's-complement big-endian bytes of both fields, so their
         * lengths vary with the values: 72 takes one byte, 200 takes two because of the sign bit.
         * The log line records where the split falls.
         */
        public byte[] toByte() {
            byte[] arr1 = BigInteger.valueOf(heartBeatRate).toByteArray();
            byte[] arr2 = BigInteger.valueOf(time).toByteArray();
            byte[] finalArr = new byte[arr1.length + arr2.length];
            System.arraycopy(arr1, 0, finalArr, 0, arr1.length);
            System.arraycopy(arr2, 0, finalArr, arr1.length, arr2.length);
            Log.d(TAG, "byte arr len = " + finalArr.length + ":" + arr1.length + ":" + arr2.length);
            return finalArr;
        }
    }
}
