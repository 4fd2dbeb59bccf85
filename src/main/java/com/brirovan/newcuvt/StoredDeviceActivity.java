/*
 * Keeps two lists index-aligned with their adapters, so a click position reads the matching entry:
 * storedDevices mirrors the DeviceList string set, and scannedDevices mirrors the rows of
 * scannedAdapter. All writes to the preference set go through storeDevice or removeDevice, and
 * both rebuild the stored list through loadStoredDevices. A scan runs only between startScan and
 * stopScan. onPause stops the scan and unregisters the receiver that onResume registered, so
 * neither outlives the visible screen. Connecting hands the address to the services and shows a
 * connecting state until a connection-state broadcast replaces it.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The heart-rate monitor screen. Lists the stored devices (pref_stored_device "DeviceList", each
 * entry the 17-character address followed by the name) and the LE devices a scan finds. Choosing
 * a device stores it and starts BluetoothBGService and RecordIOService for it; a long click
 * removes a stored device. The connection state arrives from BluetoothBGService as a reply to the
 * CHECK_CONNECTION broadcast.
 */
public class StoredDeviceActivity extends Activity {
	private static final String TAG = "StoredDevice";

	private TextView stateText;
	/**
	 * Raw preference entries, each the 17-character address followed by the name, filled in the
	 * same pass as storedAdapter's rows.
	 */
	private ArrayList<String> storedDevices = new ArrayList<String>();
	private ArrayAdapter<String> storedAdapter;
	/**
	 * Devices in the order the current scan found them, one per address.
	 */
	private ArrayList<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> scannedAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from startScan until stopScan, so stopScan calls the scanner only when a scan was
	 * started.
	 */
	private boolean mScanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stored_device);

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		stateText = (TextView) findViewById(R.id.stored_device_state);
		stateText.setText(R.string.stored_device_state_disconnected);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a BluetoothManager the adapter stays null, and startScan treats that the same as
		// Bluetooth being off.
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();

		ListView storedList = (ListView) findViewById(R.id.stored_device_list);
		storedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
		storedList.setAdapter(storedAdapter);
		storedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An address is six two-character hex pairs joined by five colons, so the first 17
				// characters of an entry are the address.
				connectDevice(storedDevices.get(position).substring(0, 17));
			}
		});
		storedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole entry is passed because removeDevice removes it from the set by exact
				// match.
				removeDevice(storedDevices.get(position));
				return true;
			}
		});
		loadStoredDevices();

		ListView scannedList = (ListView) findViewById(R.id.scanned_device_list);
		scannedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
		scannedList.setAdapter(scannedAdapter);
		scannedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = scannedDevices.get(position);
				// The scan is ended before the device is stored and connected, so no more results
				// arrive while the connection starts.
				stopScan();
				storeDevice(device.getAddress(), deviceName(device));
				connectDevice(device.getAddress());
			}
		});

		Button btn_scan = (Button) findViewById(R.id.stored_device_scan_btn);
		btn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The state is only requested while the service runs; otherwise the text keeps its last
		// value, which is disconnected on first show.
		if (BluetoothBGService.isServiceOn) {
			Intent service_intent = new Intent();
			service_intent.setAction("com.myandroidchat.user.CHECK_CONNECTION");
			sendBroadcast(service_intent);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.myandroidchat.user._RECIEVE_CHECK_CONNECTION");
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopScan();
		// Unregistering here pairs with the registration in onResume, so each visible period has
		// exactly one registration.
		unregisterReceiver(broadcastReceiver);
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.myandroidchat.user._RECIEVE_CHECK_CONNECTION".equals(intent.getAction())) {
				// State 1 shows connected and 2 shows receiving. Any other value shows
				// disconnected, including the default 0 when the extra is missing.
				int deviceConnectionState = intent.getIntExtra("ConnectionState", 0);
				String address = intent.getStringExtra("DeviceAddress");
				Log.d(TAG, "ConnectionState " + deviceConnectionState + " " + address);
				if (deviceConnectionState == 1) {
					stateText.setText(getString(R.string.stored_device_state_connected, address));
				} else if (deviceConnectionState == 2) {
					stateText.setText(getString(R.string.stored_device_state_receiving, address));
				} else {
					stateText.setText(R.string.stored_device_state_disconnected);
				}
			}
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// A device repeats its advertisements during a scan, so each result is compared by
			// address against every device already listed before it is added.
			for (BluetoothDevice scanned : scannedDevices) {
				if (scanned.getAddress().equals(device.getAddress()))
					return;
			}
			scannedDevices.add(device);
			scannedAdapter.add(deviceName(device) + "\n" + device.getAddress());
		}
	};

	private void startScan() {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Toast.makeText(getApplicationContext(), R.string.stored_device_bluetooth_off, Toast.LENGTH_SHORT).show();
			return;
		}
		// Stopping any running scan before clearing both lists means a second press starts a fresh
		// list rather than feeding two scans into the same adapter.
		stopScan();
		scannedDevices.clear();
		scannedAdapter.clear();
		mScanning = true;
		mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
	}

	private void stopScan() {
		if (mScanning) {
			mScanning = false;
			// With Bluetooth switched off mid-scan, the scanner is not called, but the flag is
			// still cleared.
			if (mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
	}

	private String deviceName(BluetoothDevice device) {
		String name = device.getName();
		// A device whose name is not known gets the resource string, so both the list row and the
		// stored entry always carry a name.
		if (name == null)
			name = getString(R.string.stored_device_unknown_name);
		return name;
	}

	private void loadStoredDevices() {
		SharedPreferences setting = getSharedPreferences(getString(R.string.pref_stored_device), Context.MODE_PRIVATE);
		storedDevices.clear();
		// A HashSet has no order, so the stored rows may appear in a different order after each
		// load. Positions still match because storedDevices and storedAdapter are filled together
		// below.
		storedDevices.addAll(setting.getStringSet("DeviceList", new HashSet<String>()));
		storedAdapter.clear();
		for (String entry : storedDevices) {
			// Each row shows the name above the address, split at character 17.
			storedAdapter.add(entry.substring(17) + "\n" + entry.substring(0, 17));
		}
	}

	/**
	 * Adds "address + name" to DeviceList, replacing an older entry of the same address.
	 */
	private void storeDevice(String address, String name) {
		SharedPreferences setting = getSharedPreferences(getString(R.string.pref_stored_device), Context.MODE_PRIVATE);
		// A new set is written rather than changing the one getStringSet returned, which
		// SharedPreferences requires.
		Set<String> deviceList = new HashSet<String>();
		for (String entry : setting.getStringSet("DeviceList", new HashSet<String>())) {
			// Dropping every entry that starts with the address means storing a device again, for
			// example under a new name, leaves one entry per address.
			if (!entry.startsWith(address))
				deviceList.add(entry);
		}
		deviceList.add(address + name);
		setting.edit().putStringSet("DeviceList", deviceList).apply();
		loadStoredDevices();
	}

	private void removeDevice(String storedEntry) {
		SharedPreferences setting = getSharedPreferences(getString(R.string.pref_stored_device), Context.MODE_PRIVATE);
		// The copy lets the set be changed without touching the instance the preferences returned.
		Set<String> deviceList = new HashSet<String>(setting.getStringSet("DeviceList", new HashSet<String>()));
		deviceList.remove(storedEntry);
		setting.edit().putStringSet("DeviceList", deviceList).apply();
		loadStoredDevices();
	}

	/**
	 * Starts BluetoothBGService for the address (a running one is stopped first) and
	 * RecordIOService if it is not running, as LoginActivity does.
	 */
	private void connectDevice(String address) {
		// A running service is stopped first, so the new address replaces the old connection
		// instead of the request going to a service that is already running.
		if (BluetoothBGService.isServiceOn)
			stopService(new Intent(this, BluetoothBGService.class));

		Intent service = new Intent(this, BluetoothBGService.class);
		service.putExtra("ServiceType", BluetoothBGService.CONNECT_TO_ID);
		service.putExtra("DEVICE_ADDRESS", address);
		startService(service);
		Log.d(TAG, "Connect " + address);

		// RecordIOService is started only when no instance exists, so reconnecting does not
		// restart recording.
		if (RecordIOService.instance == null) {
			Intent recordIOService = new Intent(this, RecordIOService.class);
			startService(recordIOService);
		}
		// The connecting text remains until a connection-state broadcast received by this screen
		// replaces it.
		stateText.setText(R.string.stored_device_connecting);
	}
}
