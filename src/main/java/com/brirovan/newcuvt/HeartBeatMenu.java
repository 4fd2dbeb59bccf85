/*
 * Heart-rate menu screen with five fixed entries. While resumed, it asks the Bluetooth background
 * service for its connection state by broadcast and stores the reply in deviceConnectionState and
 * mDeviceAddress. The measuring entry reads that state to choose between the Bluetooth and
 * no-Bluetooth paths. Every tap also starts RecordIOService if it has no instance, and the
 * receiver is registered in onResume and removed in onPause as a pair.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartBeatMenu extends Activity {
	ListView listView;
	/**
	 * Holds the last state from the service's reply. It stays 0 until a reply arrives, and a reply
	 * without the extra also sets 0.
	 */
	public int deviceConnectionState = 0;
	public String mDeviceAddress;
	public boolean isServiceOn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_beat_menu);
	
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (ListView) findViewById(R.id.hb_menu_list);

	    // The order fixes positions 0 to 4 used by the switch in onItemClick.
	    String[] values = new String[] { "連接心跳計", "靜態心跳率量度", 
	    		"每日心跳", "上傳數據", "使用教學"};
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
	      android.R.layout.simple_list_item_2, android.R.id.text1, values);
	    
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view,
	          int position, long id) {
	    	Intent intent = new Intent();
	    	switch(position){
	    	case 0: //連接心跳計
	    		intent.setClass(getApplicationContext(), StoredDeviceActivity.class);
	    		break;
	    	case 1://靜態心跳率量度
	    		// 1 and 2 are the connected states reported by the service
	    		if(isServiceOn && (deviceConnectionState == 1 || deviceConnectionState == 2)){
	    			intent.setClass(getApplicationContext(), MeasureAveHR.class);
	    		}else{
	    			Toast.makeText(getApplicationContext(), R.string.measure_ave_no_bluetooth, Toast.LENGTH_LONG).show();
	    			intent.setClass(getApplicationContext(), MeasureAveHR.class);
	    			intent.putExtra("no_bluetooth", true);
	    		}
	    		break;
	    	case 2://每日心跳
		        
	    		// Opens the daily graph only when the rest heart-rate data has a non-empty "data"
	    		// array whose first entry holds an int "heartspeed". Otherwise, including a null
	    		// object or missing fields, it shows a toast and sets intent to null so nothing
	    		// starts.
	    		ConnectionController.LoadRestHeartRateIfNull();
	    		JSONObject obj = ConnectionController.RestHeartRateData;
				try {
					JSONArray restJArr = obj.getJSONArray("data");
					if(restJArr.length() == 0){
						Toast.makeText(getApplicationContext(), "請先計算靜態心跳", Toast.LENGTH_LONG).show();
						intent = null;
					}else{
						((JSONObject) restJArr.get(0)).getInt("heartspeed");
						intent.setClass(getApplicationContext(), DailyGraph.class);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "請先計算靜態心跳", Toast.LENGTH_LONG).show();
					intent = null;
				}
	    		break;
	    	case 3: //上傳數據
	    		intent.setClass(getApplicationContext(), SyncHBDataActivity.class);
	    		break;
	    	case 4: // 使用教學
	    		intent.setClass(getApplicationContext(), HeartRateHelpActivity.class);
	    		break;
	    	default:
	    		intent = null;
	    		break;
	    	}
	    	
	        // Checked on every tap, whatever entry was chosen and even when no screen opens.
	        if(RecordIOService.instance == null){
	        	Intent intentService = new Intent(HeartBeatMenu.this, RecordIOService.class);
				startService(intentService);
	        }
	        if(intent != null)
	        	startActivity(intent);

			
	      }
	    });
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume, so replies are only received while the screen
		// is in front.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request broadcast is sent only when the service reports itself on. Otherwise
		// isServiceOn stays false and keeps entry 1 on the no-Bluetooth path, whatever
		// deviceConnectionState holds.
		isServiceOn = BluetoothBGService.isServiceOn;
		if(isServiceOn){
			Intent service_intent = new Intent();
			service_intent.setAction("com.myandroidchat.user.CHECK_CONNECTION");
			
			sendBroadcast(service_intent);
		}
		Log.d("HBMenu servicess","OnResume");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.myandroidchat.user._RECIEVE_CHECK_CONNECTION");
		
		registerReceiver(broadcastReceiver, filter);
		
	}
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.myandroidchat.user._RECIEVE_CHECK_CONNECTION")){
				Log.d("servicess","front  Reciever");
				Log.d("HBMenu", "" + intent.getIntExtra("ConnectionState", 0));
				
				deviceConnectionState = intent.getIntExtra("ConnectionState", 0);
				mDeviceAddress = intent.getStringExtra("DeviceAddress");
				
			}
		
		}
	};
}
