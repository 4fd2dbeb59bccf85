/*
 * Drives the app's heart-rate monitor flows under Robolectric, with shadowed Bluetooth objects
 * playing the monitor and a local HTTP server as the backend. Before each test the app's statics
 * are cleared and the server started, and the server is stopped afterwards. Most tests go through
 * connectMonitor, which runs BluetoothBGService against a real BluetoothLeService and then
 * completes the GATT connection by hand. The tests then push characteristic changes or broadcasts
 * into the callbacks and check preferences, started services, broadcasts, notifications, toasts,
 * screens and database rows. startedServices drains the started-service queue, so each call only
 * sees services started since the previous call.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The heart-rate monitor: storing and connecting a device, its readings reaching the screens and
 * the minute rows, reconnecting, the boot start. Robolectric's Bluetooth shadows are the monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The one device address used throughout; stored entries join it directly with the device
     * name.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts; it also empties the AsyncTask queue that an earlier test
        // may have left busy.
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, freeing its port before the next test starts
        // another.
        server.stop(0);
    }

    @Test
    public void scannedDeviceChosenIsStoredAndConnected() throws Exception {
        // Scanning needs an enabled adapter; the scan result carries the named device with a
        // signal strength of -60.
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Polar H7");
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        HeartBeatMenu menu = Robolectric.buildActivity(HeartBeatMenu.class).setup().get();
        ((ListView) menu.findViewById(R.id.hb_menu_list)).performItemClick(null, 0, 0);
        StoredDeviceActivity screen = (StoredDeviceActivity) AppTestSupport.followNext(menu, 5000);
        // Drains the services started while the screens opened, so the later count of two covers
        // only what choosing the device starts.
        startedServices();

        screen.findViewById(R.id.stored_device_scan_btn).performClick();
        ListView scanned = (ListView) screen.findViewById(R.id.scanned_device_list);
        // Each scanned row shows the name, a newline, then the address.
        assertEquals("Polar H7\n" + ADDRESS, scanned.getAdapter().getItem(0));
        scanned.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored set entry is the address followed directly by the name, with no separator;
        // storeDevice writes the same form.
        assertEquals(Collections.singleton(ADDRESS + "Polar H7"), app.getSharedPreferences(
                app.getString(R.string.pref_stored_device), 0).getStringSet("DeviceList", null));
        assertEquals("Polar H7\n" + ADDRESS,
                ((ListView) screen.findViewById(R.id.stored_device_list)).getAdapter().getItem(0));
        List<Intent> started = startedServices();
        // Choosing the device starts the monitor service with the connect intent, then the
        // recording service, in that order.
        assertEquals(2, started.size());
        assertConnectIntent(started.get(0));
        assertEquals(RecordIOService.class.getName(), started.get(1).getComponent().getClassName());
    }

    @Test
    public void heartRateReachesHomeMeasureScreenAndMinuteRows() throws Exception {
        // Declares BLE support on the shadow package manager before logging in.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        storeDevice();
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        Intent bgStart = null, recordStart = null;
        // Keeps the first start of each service from the queue; the recording service is then
        // built by hand with that same intent.
        for (Intent started : startedServices()) {
            String name = started.getComponent().getClassName();
            if (bgStart == null && name.equals(BluetoothBGService.class.getName())) bgStart = started;
            if (recordStart == null && name.equals(RecordIOService.class.getName())) recordStart = started;
        }
        RecordIOService record = Robolectric.buildService(RecordIOService.class, recordStart).create().startCommand(0, 1).get();
        BluetoothGatt gatt = connectMonitor(bgStart);

        home.findViewById(R.id.image_bttn_bluetooth).performClick();
        final HeartBeatMenu menu = (HeartBeatMenu) AppTestSupport.followNext(home, 5000);
        // Waits for the menu to reach connection state 2 before choosing item 1, which opens the
        // measuring screen.
        assertTrue(AppTestSupport.idleUntil(() -> menu.deviceConnectionState == 2, 5000));
        ((ListView) menu.findViewById(R.id.hb_menu_list)).performItemClick(null, 1, 1);
        MeasureAveHR measure = (MeasureAveHR) AppTestSupport.followNext(menu, 5000);
        measure.findViewById(R.id.recordButton).performClick();

        BluetoothGattCharacteristic hr = gatt.getServices().get(0).getCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT);
        // A flags byte of 0 selects an 8-bit value, so the second byte gives 72; the same reading
        // is then pushed twice through the GATT callback.
        hr.setValue(new byte[]{0x00, 72});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr);
        shadowOf(Looper.getMainLooper()).idle();

        // Home's label is the bluetooth text, a newline and the latest rate.
        assertEquals(app.getString(R.string.bluetooth_text) + "\n72",
                ((TextView) home.findViewById(R.id.textview_bluetooth)).getText().toString());
        LineChart chart = (LineChart) measure.findViewById(R.id.hr_rest_chart);
        // The reading appears as the first point of the chart's first data set.
        assertEquals(72f, chart.getData().getDataSetByIndex(0).getYVals().get(0).getVal(), 0f);

        // The minute ends: RecordIOService writes its average as one row
        java.lang.reflect.Field minute = RecordIOService.class.getDeclaredField("recordMinute");
        minute.setAccessible(true);
        ((Calendar) minute.get(record)).add(Calendar.MINUTE, -1);
        final DataDAO dao = new DataDAO(app);
        assertTrue(AppTestSupport.idleUntil(() -> dao.getNewest(1) != null, 5000));
        // Both readings were 72, so the minute's single averaged row is 72.
        assertEquals(72, dao.getNewest(1).getHeartbeat());

        // Pressing record a second time raises a dialog, and the test closes it with its negative
        // button.
        measure.findViewById(R.id.recordButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void gattDisconnectPostsNotificationAndBindsAgain() throws Exception {
        Intent start = new Intent(app, BluetoothBGService.class);
        start.putExtra("ServiceType", 2);
        start.putExtra("DEVICE_ADDRESS", ADDRESS);
        BluetoothGatt gatt = connectMonitor(start);

        // The shadow reports the disconnect through the same GATT callback the service registered.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BluetoothBGService.ServiceNotificationID);
        assertEquals("Disconnected", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bluetooth disconnected.\nPlease check device", ShadowToast.getTextOfLatestToast());
        // One bound connection plus a newer GATT that is still open show that the service
        // connected again rather than just closing.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertTrue(gatts.size() > 1 && !shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void connectionCheckNamesTheDeviceAndOnlyTurningBluetoothOffStopsTheService() throws Exception {
        shadowOf(adapter().getRemoteDevice(ADDRESS)).setName("Polar H7");
        Intent start = new Intent(app, BluetoothBGService.class);
        start.putExtra("ServiceType", 2);
        start.putExtra("DEVICE_ADDRESS", ADDRESS);
        connectMonitor(start);
        // The reply to the check is taken as the last broadcast sent, and it must carry the device
        // name set on the shadow.
        app.sendBroadcast(new Intent(BluetoothBGService.ACTION_CHECK_CONNECTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(BluetoothBGService.ACTION_CHECK_CONNECTION_RESULT, result.getAction());
        assertEquals("Polar H7", result.getStringExtra("DeviceName"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same intent is reused with its state extra overwritten. STATE_ON must post no
        // closed-service notification; STATE_OFF must post one with the shown text.
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(BluetoothBGService.ServiceClosedNotificationID));
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth is turned off", shadowOf(nm).getNotification(BluetoothBGService.ServiceClosedNotificationID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootStartsMonitorForStoredDeviceOrSaysThereIsNone() throws Exception {
        // Boot only starts ReminderService with the "OnBoot" action; the monitor services start
        // later, when that intent is handled.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent onBoot = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), onBoot.getComponent().getClassName());
        assertEquals("OnBoot", onBoot.getAction());

        Robolectric.buildIntentService(ReminderService.class, onBoot).create().handleIntent();
        // With no stored device, handling the intent shows a toast and starts no service.
        assertEquals("No bluetooth device avilable", ShadowToast.getTextOfLatestToast());
        assertTrue(startedServices().isEmpty());

        storeDevice();
        Robolectric.buildIntentService(ReminderService.class, onBoot).create().handleIntent();
        List<Intent> started = startedServices();
        assertEquals(2, started.size());
        assertConnectIntent(started.get(0));
        assertEquals(RecordIOService.class.getName(), started.get(1).getComponent().getClassName());
    }

    @Test
    public void heartRateDecodesEightAndSixteenBitValuesOnly() throws Exception {
        BluetoothGatt gatt = leServiceGatt(Robolectric.buildService(BluetoothLeService.class).create().get());
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic hr = heartRateService().getCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT);
        // Flags 0x00 mean an 8-bit value, so the byte 200 is read unsigned as 200 and the trailing
        // 0x01 is ignored.
        hr.setValue(new byte[]{0x00, (byte) 200, 0x01});
        callback.onCharacteristicChanged(gatt, hr);
        // Flags 0x01 mean a 16-bit little-endian value: 0x2C + 0x01 × 256 = 44 + 256 = 300.
        hr.setValue(new byte[]{0x01, 0x2C, 0x01});
        callback.onCharacteristicChanged(gatt, hr);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(
                UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        other.setValue(new byte[]{0x00, 0x01});
        // A characteristic with a different UUID must produce no data broadcast, so only two rates
        // are expected.
        callback.onCharacteristicChanged(gatt, other);

        List<String> rates = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(sent.getAction()))
                rates.add(sent.getStringExtra(BluetoothLeService.EXTRA_DATA));
        }
        assertEquals(java.util.Arrays.asList("200", "300"), rates);
    }

    @Test
    public void turningNotificationOffWritesDisableToClientConfigDescriptor() throws Exception {
        // turning it on is checked by connectMonitor, through BluetoothBGService
        BluetoothLeService le = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothGatt gatt = leServiceGatt(le);
        BluetoothGattCharacteristic hr = heartRateService().getCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT);
        // The shadow records the bytes last written to the client-config descriptor, and these
        // must be the disable value.
        le.setCharacteristicNotification(hr, false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Uses the same address-plus-name entry that choosing a scanned device stores; commit writes
     * it synchronously before the next read.
     */
    private void storeDevice() {
        app.getSharedPreferences(app.getString(R.string.pref_stored_device), 0).edit()
                .putStringSet("DeviceList", new HashSet<String>(Collections.singleton(ADDRESS + "Polar H7"))).commit();
    }

    /**
     * Each call consumes the queued starts, so a repeated call returns only newer ones, or an
     * empty list when none are queued.
     */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) started.add(next);
        return started;
    }

    private static void assertConnectIntent(Intent intent) {
        assertEquals(BluetoothBGService.class.getName(), intent.getComponent().getClassName());
        // The connect request is service type 2 plus the device address; 0 is the fallback when
        // the extra is absent, which would fail this check.
        assertEquals(2, intent.getIntExtra("ServiceType", 0));
        assertEquals(ADDRESS, intent.getStringExtra("DEVICE_ADDRESS"));
    }

    /**
     * Builds a primary service holding the heart-rate characteristic and its client-config
     * descriptor; enabling or disabling notifications writes to that descriptor.
     */
    private static BluetoothGattService heartRateService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        hr.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(hr);
        return service;
    }

    /** The GATT that BluetoothLeService opens when it connects to the monitor. */
    private BluetoothGatt leServiceGatt(BluetoothLeService le) {
        assertTrue(le.initialize());
        assertTrue(le.connect(ADDRESS));
        // Takes the last GATT on the device, since an earlier connect in the same test may have
        // left others.
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Runs BluetoothBGService with its start intent; its bind gets the real BluetoothLeService,
     * which connects. The monitor then accepts the connection and offers the heart-rate service.
     */
    private BluetoothGatt connectMonitor(Intent start) throws Exception {
        BluetoothLeService le = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Binding to BluetoothLeService returns this instance's binder, so BluetoothBGService
        // drives the same object the test later inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), le.onBind(null));
        Robolectric.buildService(BluetoothBGService.class, start).create().startCommand(0, 1);
        final BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
        // The connect happens after the bind; this waits up to 5 seconds for the first GATT to
        // appear on the device.
        assertTrue(AppTestSupport.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 5000));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(heartRateService());
        // The service is added before the connection is reported, so it is present for any
        // discovery that follows.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The enable value on the descriptor shows that notifications were switched on after the
        // connection.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        return gatt;
    }
}
