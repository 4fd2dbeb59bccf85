package com.brirovan.newcuvt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * After boot, starts ReminderService with "OnBoot", which reconnects the stored heart-rate
 * monitor.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d("BootReceiver", "OnBoot");
			Intent service = new Intent(context, ReminderService.class);
			service.setAction("OnBoot");
			context.startService(service);
		}
	}

}
