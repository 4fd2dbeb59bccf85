/*
 * Shows a toast naming every received action, then logs which of four Bluetooth LE GATT actions it
 * was; other actions get only the toast.
 */
package com.brirovan.newcuvt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class GattReceiver extends BroadcastReceiver {

	/**
	 * Only logs; the receiver keeps no state.
	 */
	public GattReceiver(){
		Log.d("Servicess","Starting Receiver");
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Toast.makeText(context, "Recieved " + action, Toast.LENGTH_SHORT).show();
		// Comparing from the constant side means a null action matches nothing instead of
		// throwing.
		if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
			Log.d("Servicess","ACTION_GATT_CONNECTED");
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
        	Log.d("Servicess","ACTION_GATT_DISCONNECTED");
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        	Log.d("Servicess","ACTION_GATT_SERVICES_DISCOVERED");
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
        	Log.d("Servicess","ACTION_DATA_AVAILABLE");
        }
	}

}
