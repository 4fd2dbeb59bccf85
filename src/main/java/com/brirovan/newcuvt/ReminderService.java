/*
 * Handles the "OnBoot" intent on the IntentService worker thread by starting services for a stored
 * Bluetooth device. If BluetoothBGService has no instance yet, it reads the stored device list,
 * starts BluetoothBGService with CONNECT_TO_ID and the first entry, and starts RecordIOService
 * when that also has no instance. With no stored devices it only shows a toast. Other actions are
 * ignored.
 */
package com.brirovan.newcuvt;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class ReminderService extends IntentService {

    private static final int REMINDER_NOTIFICATION_ID = 23149;

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch(action){
                case "OnBoot":
                    try{
                        Log.d("Caaaa","ASD");
                        if(BluetoothBGService.instance==null){
                            Log.d("Caaaa","ASffD");

                            // DeviceList is stored as a string set, so which entry lands first in
                            // the list is not defined by the order of storage.
                            SharedPreferences settings = getBaseContext().getSharedPreferences(getBaseContext().getString(R.string.pref_stored_device), MODE_PRIVATE);
                            ArrayList<String> rawDeviceList = new ArrayList<>();
                            if (settings.contains("DeviceList")) {
                                rawDeviceList.addAll(settings.getStringSet("DeviceList", new ArraySet<String>()));
                            }
                            if (rawDeviceList.size() > 0) {
                                Intent item = new Intent(getBaseContext(), BluetoothBGService.class);
                                item.putExtra("ServiceType", BluetoothBGService.CONNECT_TO_ID);
                                // Only the first 17 characters of the entry are sent; an entry
                                // shorter than that throws before startService, and the catch
                                // below leaves nothing started.
                                item.putExtra("DEVICE_ADDRESS", rawDeviceList.get(0).substring(0, 17));
                                getBaseContext().startService(item);
                                Log.d("Caaaa","ASddwerwD"+rawDeviceList.get(0).substring(0, 17));

                                // RecordIOService is started only together with a device
                                // connection, and not again if it already has an instance.
                                if(RecordIOService.instance==null){
                                    Intent itemRecord= new Intent(getBaseContext(),RecordIOService.class);
                                    getBaseContext().startService(itemRecord);
                                }
                            }else{
                                Toast.makeText(getBaseContext(), "No bluetooth device avilable", Toast.LENGTH_SHORT).show();
                                Log.d("Caaaa","AgrewSD");

                            }

                        }else{
                            Log.d("caaa","ASDffail????");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
            }

        }
    }

    /**
     * Builds a Bluetooth reminder that opens StoredDeviceActivity on tap and clears itself; the
     * fixed ID makes repeated calls replace one notification.
     */
    private void showNotification(Context context) {
        Bitmap LargeIconBitmap = Formula.scaleDown(BitmapFactory.decodeResource(getResources(), R.drawable.weblogo), 192, false);
        Intent intentA = new Intent(context, StoredDeviceActivity.class);


        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentA, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(LargeIconBitmap);

        mBuilder.setContentTitle("Please Turn On Bluetooth Connection");

        mBuilder.setContentText("Please Turn On Bluetooth Connection");


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(REMINDER_NOTIFICATION_ID, mBuilder.build());
    }

}
