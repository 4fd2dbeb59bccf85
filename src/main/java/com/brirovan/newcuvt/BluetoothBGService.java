/*
 * Runs a started, foreground Android service that keeps a Bluetooth LE link to one device address
 * by binding to BluetoothLeService and reacting to its broadcasts. A start with ServiceType
 * CONNECT_TO_ID registers bluetoothGattReciever, stores the address and binds; onServiceConnected
 * then initializes the bound service and connects. The receiver turns GATT connect, disconnect and
 * discovery broadcasts into deviceConnectionState changes and notifications, rebinds after a
 * disconnect, and subscribes to one characteristic once services are discovered. It answers
 * ACTION_CHECK_CONNECTION by broadcasting the state, name and address. When the adapter turns off
 * the service stops itself, and onDestroy unbinds and unregisters through StopService.
 */
package com.brirovan.newcuvt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class BluetoothBGService extends Service 
{
	/**
	 * Set on every onStartCommand; the receiver uses it to rebind after a disconnect.
	 */
	public static BluetoothBGService instance = null;
	/**
	 * True from the first start until onDestroy runs.
	 */
	public static Boolean isServiceOn = false;
	/**
	 * Counts every broadcast the receiver handles, whatever its action.
	 */
	public static int count = 0;
	
	/**
	 * Compared against the "ServiceType" extra of the start intent; only this value registers the
	 * receiver and binds.
	 */
	public static final int CONNECT_TO_ID = 2;
	public static final int DISCONNECT_ID = 3;
	public static final int START_SERVICE_ID = 4;
	public static final int STOP_SERVICE = 5;
	/**
	 * Used for the foreground notification and reused by the connect and disconnect notifications,
	 * so each of them replaces the current text under one entry.
	 */
	public static final int ServiceNotificationID = 10220;
	public static final int ServiceDisconnectedNotificationID = 10221;
	/**
	 * Kept apart from ServiceNotificationID so the "Bluetooth is turned off" notice is not
	 * replaced by the one StopService posts during onDestroy.
	 */
	public static final int ServiceClosedNotificationID = 10222;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String ACTION_CHECK_CONNECTION = "com.myandroidchat.user.CHECK_CONNECTION";
    public static final String ACTION_CONNECT_TO_TARGET_DEVICE = "com.myandroidchat.user.CONNECT_TO_TARGET_DEVICE";
    
    /**
     * Broadcast by the receiver with the extras ConnectionState, DeviceName and DeviceAddress.
     */
    public static final String ACTION_CHECK_CONNECTION_RESULT = "com.myandroidchat.user._RECIEVE_CHECK_CONNECTION";
    private static final int MY_NOTIFICATION_ID = 1;
	private final String myBlog = "http://blog.example/";
	
	private Notification myNotification;
	private static Intent globalIntent;
    /**
     * -1 means not connected, 1 connected, 2 services discovered; the constructor and every
     * disconnect reset it to -1.
     */
    public int deviceConnectionState = -1;
    private List<BluetoothGattService> gattServices;
    private ServiceConnection mServiceConnection;
    private BluetoothLeService mBluetoothLeService;
    private Bitmap LargeIconBitmap;
    private NotificationManager notificationManager;
    private String mDeviceAddress;
    private String mDeviceName;
	
	// Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
	
	private final BroadcastReceiver bluetoothGattReciever = new BroadcastReceiver() 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			count++;
			Log.d("Servicess","RecievedSomething");
			
			 // The GATT actions are matched as literal strings, so they must equal the actions
			 // BluetoothLeService broadcasts and those added to the filter in onStartCommand.
			 if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
	         {
				 Log.d("CaseBG","CaseA");
	  			String notificationText  = "Bluetooth connected";
	  			Intent notificationIntent = new Intent(getApplicationContext(), StoredDeviceActivity.class);
	  			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  			PendingIntent pendingIntent = PendingIntent.getActivity(BluetoothBGService.this, 0, notificationIntent, 0);

	  			 NotificationCompat.Builder builder = new NotificationCompat.Builder(BluetoothBGService.this);

	  			 builder.setSmallIcon(R.drawable.weblogo);
	  			 builder.setContentIntent(pendingIntent);
	  			 builder.setAutoCancel(true);
	  			 builder.setLargeIcon(LargeIconBitmap);
	  			 builder.setContentTitle("Connected");
	  			 builder.setContentText(notificationText);
	  			 
	  			 NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  			 notificationManager.notify(ServiceNotificationID, builder.build());
	  			 Log.d("Servicess","Here ACTION_GATT_CONNECTED");
	  			 Toast.makeText(getApplicationContext(), "Bluetooth Connected", Toast.LENGTH_SHORT).show();
	  			 
	  			 deviceConnectionState =1;
	         }
	         else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) 
	         {
	        	 Log.d("CaseBG","CaseB");
	        	 Log.d("Servicess","Here ACTION_GATT_DISCONNECTED");
	        	 
				  Intent notificationIntent = new Intent(getBaseContext(), StoredDeviceActivity.class);
				  PendingIntent contentIntent = PendingIntent.getActivity(BluetoothBGService.this, 0, notificationIntent, 0);

				  NotificationCompat.Builder builder = new NotificationCompat.Builder(BluetoothBGService.this);
				  builder.setSmallIcon(R.drawable.weblogo);
				  builder.setContentIntent(contentIntent);
				  builder.setAutoCancel(true);
				  builder.setLargeIcon(LargeIconBitmap);
				  builder.setContentTitle("Disconnected");
				  builder.setContentText("Bluetooth disconnected");
				  
				  NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                  notificationManager.notify(ServiceNotificationID, builder.build());
                  
                  // The toast appears only if the previous state was 1 or 2, so a repeated
                  // disconnect while already at -1 posts the notification but shows no toast.
                  if(deviceConnectionState != -1)
                	Toast.makeText(getApplicationContext(), "Bluetooth disconnected.\nPlease check device", Toast.LENGTH_SHORT).show();

  				 deviceConnectionState = -1;

                  // Rebind to the GATT service to attempt a reconnection
                  unbindService(mServiceConnection);
                  // bindGattService binds again; if mBluetoothLeService is still set it calls
                  // connect at once, otherwise the connect happens in onServiceConnected once
                  // binding completes.
                  instance.bindGattService();
	         }
	         else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
	         {
	        	 Log.d("CaseBG","CaseC");
	        	 Log.d("Servicess","Here ACTION_GATT_SERVICES_DISCOVERED");
				deviceConnectionState = 2;
	            // Read again on every discovery broadcast, so the list always reflects the latest
	            // discovery.
	            gattServices = mBluetoothLeService.getSupportedGattServices();
	        	BluetoothGattCharacteristic resultCharacteristic = null;
	        	
	        	for (BluetoothGattService gattService : gattServices) 
	        	{
					 
					//-----Service---//
					String uuid = gattService.getUuid().toString();
					
					if(gattService.getUuid().toString().equals("0000180d-0000-1000-8000-00805f9b34fb"))
					{
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
					    {
					    	// The first characteristic in that service whose UUID matches is
					    	// taken; the inner break skips the rest.
					    	if(gattCharacteristic.getUuid().toString().equals("00002a37-0000-1000-8000-00805f9b34fb"))
					        {
					    		resultCharacteristic = gattCharacteristic;	                     
					    		break;
					        }
					    }	
					    // Only the first matching service is inspected
					    break;
					}	                 
	        	} 
	        	
	        	// With no matching service or characteristic nothing is subscribed and only a log
	        	// line is written; the state still becomes 2.
	        	if(resultCharacteristic != null)
	        	{
	        		Log.d("Servicess","resultCharacteristic found");
	        		mBluetoothLeService.setCharacteristicNotification(resultCharacteristic, true);
	        	}
	        	else
	        	{
	        		Log.d("Servicess","resultCharacteristic not found");
	        	}
	        	
	         }
	         else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
	         {
	              Log.d("Servicess", "Here ACTION_DATA_AVAILABLE");
	         }
	         else if(ACTION_CONNECT_TO_TARGET_DEVICE.equals(action))
	 		{		        
	 			// Nothing to do for this action
	 		}
	    	 else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
	    			 && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) 
		         {
	    		   Log.d("aasdasd","My job is done here");
		        	 
					  Intent notificationIntent = new Intent(getBaseContext(), StoredDeviceActivity.class);
					  PendingIntent contentIntent = PendingIntent.getActivity(BluetoothBGService.this, 0, notificationIntent, 0);

					  NotificationCompat.Builder builder = new NotificationCompat.Builder(BluetoothBGService.this);
					  builder.setSmallIcon(R.drawable.weblogo);
					  builder.setContentIntent(contentIntent);
					  builder.setAutoCancel(true);
					  builder.setLargeIcon(LargeIconBitmap);
					  builder.setContentTitle("Disconnected");
					  builder.setContentText("Bluetooth is turned off");
					  
					  NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	                  notificationManager.notify(ServiceClosedNotificationID, builder.build());
	                  
	        	      // Ends the service, which leads to onDestroy and StopService.
	        	      stopSelf();	        	      
		         }
					
	    		// Runs after the chain above, so the broadcast carries the state just set; for
	    		// example, after a disconnect receivers get ConnectionState -1 with the stored
	    		// name and address.
	    		if(ACTION_CHECK_CONNECTION.equals(action) 
	    				|| "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
	    				|| "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)
	    				|| "com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
	    		 {			 
	    			  Log.d("servicess", "BG Reciever");
	    			  Intent ConnectionCheckIntent = new Intent();

	    			  ConnectionCheckIntent.setAction(ACTION_CHECK_CONNECTION_RESULT);
	    			  ConnectionCheckIntent.putExtra("ConnectionState", deviceConnectionState);
	    			  ConnectionCheckIntent.putExtra("DeviceName", mDeviceName);
	    			  ConnectionCheckIntent.putExtra("DeviceAddress", mDeviceAddress);

	    			  sendBroadcast(ConnectionCheckIntent);
	    		 }
		}
		
  };
	
  @Override  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	  // Each start replaces instance and globalIntent with the newest values.
	  instance = this;

	  isServiceOn = true;
	  globalIntent = intent;
	  	  
	  // A repeated start keeps the connection that is already bound, so onDestroy can unbind it.
	  if (mServiceConnection == null) mServiceConnection = new ServiceConnection() 
      {
	        // Initializes the bound service, then connects to mDeviceAddress and reads the remote
	        // device name for the state broadcasts; mDeviceAddress must therefore be set before
	        // bindGattService is called.
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) 
	        {
	        	 Log.d("Servicess","BlueToothConnected");
	             mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
	             if(!mBluetoothLeService.initialize()) 
	             {
	                  Log.e("Servicess", "Unable to initialize Bluetooth");
	             }
	             else
	             {
		             mBluetoothLeService.connect(mDeviceAddress);
		             mDeviceName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress).getName();
		             Log.d("Servicess","DeviceConnected  fdsadfasdf");
	             }
	        }
	
	        @Override
	        public void onServiceDisconnected(ComponentName name) 
	        {
	        	 Log.d("Servicess","Disconnecting Bluetooth BG service");
	             // Clears the reference so bindGattService defers its connect to the next
	             // onServiceConnected.
	             mBluetoothLeService = null;
	       }
      };
	  

      LargeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weblogo);
      // The same bitmap serves as the large icon of every notification this service posts.
      LargeIconBitmap = Formula.scaleDown(LargeIconBitmap, 192, false); 
      int Type2 = intent.getIntExtra("ServiceType", -987576575);
      Log.d("AASDASD","TYoe value "+Type2);
	  // The check defaults to 0, so a start intent without a ServiceType extra skips registration
	  // and binding but still goes to the foreground below.
	  if(intent != null && intent.getIntExtra("ServiceType", 0)  == CONNECT_TO_ID)
	  {
		  Log.d("Service","ServiceStart");

	     final IntentFilter intentFilter = new IntentFilter();
	     intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
	     intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
	     intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
	     intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
	     intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
	     intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	     intentFilter.addAction(ACTION_CHECK_CONNECTION);
	     intentFilter.addAction(ACTION_CONNECT_TO_TARGET_DEVICE);
	     
	     Log.d("Services", "Reciever Register");
		    registerReceiver(bluetoothGattReciever, intentFilter);
		// Stored before binding because onServiceConnected reads it to connect and to look up the
		// device name.
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		this.bindGattService();
	  }

	  Log.d("CaseBG","CaseE");
	
      Intent notificationIntent = new Intent(getBaseContext(), StoredDeviceActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
              notificationIntent, 0);

       NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

       builder.setSmallIcon(R.drawable.weblogo);
       builder.setContentIntent(contentIntent);
       builder.setAutoCancel(true);
       builder.setLargeIcon(LargeIconBitmap);
       builder.setContentTitle("Waiting bluetooth connection");
       builder.setContentText("Please turn on the bluetooth device");
       NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       // Makes the service foreground under ServiceNotificationID; later notify calls with that ID
       // change its text.
       startForeground(ServiceNotificationID, builder.build());

	  // If the process is killed, the system restarts the service and redelivers the last start
	  // intent, so the CONNECT_TO_ID path runs again with the same address.
	  return(START_REDELIVER_INTENT);
}
		
		
		/**
		 * Binding is asynchronous: on the first bind mBluetoothLeService is still null and the
		 * connect happens in onServiceConnected; the direct connect here only runs when an earlier
		 * binding is still live, as on a rebind after disconnect.
		 */
		private void bindGattService()
		{
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			Log.d("AASDASD","Device address "+mDeviceAddress);

			if(mBluetoothLeService != null)
			{
				
				boolean result = mBluetoothLeService.connect(mDeviceAddress);
				Log.d("AASDASD", "Connect request result=" + result);
				
			}
			else
			{
				Log.d("AASDASD","No Services On");
			}
				
		}
		
		@Override
		public IBinder onBind(Intent intent) 
		{
			// Clients do not bind to this service; they talk to it through ACTION_CHECK_CONNECTION
			// and the result broadcast.
			return null;
		}
		
		 @Override
		  public void onDestroy() 
		  {
			  Log.d("Servicess", "ServicessEnd");
			  StopService();
			  isServiceOn = false;
			  Log.d("Servicess", "Destroy SERVICES");

			super.onDestroy();
		  }
		 
		 /**
		  * Posts the stopped notice, then unbinds and unregisters; if the service was started
		  * without CONNECT_TO_ID neither was done, and the resulting IllegalArgumentException is
		  * caught and logged.
		  */
		 public void StopService()
		 {
			

			Log.d("CaseBG","CaseD");

			 Log.d("Servicess", "STOPPING SERVICES");

           Intent notificationIntent = new Intent(getBaseContext(), StoredDeviceActivity.class);
           PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                   notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder.setSmallIcon(R.drawable.weblogo);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            builder.setLargeIcon(LargeIconBitmap);
            builder.setContentTitle("Bluetooth service disconnect");
            builder.setContentText("Please reconnect to a bluetooth service");
            
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(ServiceNotificationID, builder.build());
            
			
			try
			{
				if(bluetoothGattReciever != null)
				{
					// Unbinding comes first, so if it throws, the unregister call in the same
					// block is not reached.
					unbindService(mServiceConnection);
					unregisterReceiver(bluetoothGattReciever);
					
					Log.d("Servicess", "Reciever unregister and unbind");
				}
			}
			catch(IllegalArgumentException e)
			{
				
				Log.d("Servicess", "epicReciver is already unregistered");
			}
		 }

	/**
	 * Starts the state at -1 so the first disconnect broadcast shows no toast.
	 */
	public BluetoothBGService() {
		deviceConnectionState = -1;	
	}
		 
	
}
