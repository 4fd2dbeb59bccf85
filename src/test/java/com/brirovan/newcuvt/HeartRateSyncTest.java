/*
 * Checks SyncHBDataActivity's upload and download of stored heart-rate minutes against a local
 * HTTP server. insertMinutes writes rows straight into the database, and the test clicks the
 * upload and download buttons. The results are read back from the server's paged listing,
 * SharedPreferences, the log, toasts and the activity's dialog. A successful upload records
 * lastUploadTime, while a failed one leaves it absent; downloads sit behind a confirmation dialog.
 * The failure cases either stop the server or swap in one that returns a fixed reply, and
 * ConnectionController.serverUrl is pointed at its port.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SyncHBDataActivity: recorded minutes go up in batches of 5000 and come back down page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateSyncTest {
    /**
     * One minute in milliseconds; inserted rows are spaced by it so each falls in its own minute.
     */
    private static final long MINUTE = 60000L;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void recordedMinutesUploadInBatchesAndDownloadBack() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        SyncHBDataActivity sync = openSync();
        // Four days back, so all 5003 minutes (about 3.5 days) lie in the past.
        long first = System.currentTimeMillis() - 4 * 24 * 60 * MINUTE;
        insertMinutes(sync, 1, first, 5003);
        // One row for user 2 at the same time shows that only the logged-in user's rows are sent.
        insertMinutes(sync, 2, first, 1);
        DataDAO dao = new DataDAO(sync);
        // Snapshot of user 1's rows as "datetime:heartbeat" strings, compared again after the
        // download.
        List<String> recorded = rows(dao.getByStartAndEnd(0, Long.MAX_VALUE, 1));

        // Clearing the log leaves only this upload's "UploadData" lines to count.
        ShadowLog.clear();
        sync.findViewById(R.id.btn_upload).performClick();
        // lastUploadTime within the last minute shows it was set by this upload.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SyncHBDataActivity.instance.getSharedPreferences(
                        SyncHBDataActivity.instance.getString(R.string.pref_file), Context.MODE_PRIVATE)
                        .getLong("lastUploadTime", 0) > System.currentTimeMillis() - MINUTE;
            }
        });
        // Two batches (5000 + 3), only the logged-in user's minutes, and the label moved on.
        int batches = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyncHBData")) {
            batches += item.msg.equals("UploadData") ? 1 : 0;
        }
        assertEquals(2, batches);
        int onServer = 0;
        // Pages through the server until a short page; if the count were an exact multiple of
        // PAGE_SIZE, the loop ends on an empty page.
        for (int page = 1; ; page++) {
            JSONArray result = ConnectionController.DownloadNormalHeartRate(page).getJSONObject("data").getJSONArray("result");
            onServer += result.length();
            if (result.length() < BackendServer.PAGE_SIZE) break;
        }
        assertEquals(5003, onServer);
        // The label's heading must now be followed by a formatted time, checked only by its first
        // character.
        assertTrue(((TextView) sync.findViewById(R.id.last_upload_label)).getText().toString().startsWith("最後上傳時間:\n2"));

        // The phone loses its newest 1000 minutes; the download brings them back without doubling the rest.
        MyDBHelper.getDatabase(sync).delete("data", "user_id = 1 AND datetime >= ?",
                new String[]{String.valueOf(first + 4003 * MINUTE)});
        download(sync);
        waitFor(toast("下載成功"));
        // Matching the snapshot means the 1000 missing rows returned and the other 4003 were not
        // duplicated.
        assertEquals(recorded, rows(dao.getByStartAndEnd(0, Long.MAX_VALUE, 1)));
        // User 2's single row is left alone by the download.
        assertEquals(1, dao.getByStartAndEnd(0, Long.MAX_VALUE, 2).size());
    }

    @Test
    public void serverDownFailsUploadAndDownload() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        SyncHBDataActivity sync = openSync();
        insertMinutes(sync, 1, System.currentTimeMillis() - 60 * MINUTE, 3);
        // With the server stopped, both requests fail at the connection.
        server.stop(0);

        sync.findViewById(R.id.btn_upload).performClick();
        waitFor(toast("No Network Connection"));
        // The key must be absent, not merely old, so the label keeps its "none" text.
        assertTrue(!sync.getSharedPreferences(sync.getString(R.string.pref_file), Context.MODE_PRIVATE)
                .contains("lastUploadTime"));
        assertEquals("最後上傳時間:\n沒有", ((TextView) sync.findViewById(R.id.last_upload_label)).getText().toString());
        assertTrue(!sync.dialog.isShowing());

        download(sync);
        waitFor(toast("下載失敗"));
        assertTrue(!sync.dialog.isShowing());
    }

    @Test
    public void storedMinutesUploadWithoutTheRecordingService() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // Built directly instead of through openSync, so RecordIOService is never created and the
        // upload must work from the database alone.
        final SyncHBDataActivity sync = Robolectric.buildActivity(SyncHBDataActivity.class).setup().get();
        insertMinutes(sync, 1, System.currentTimeMillis() - 60 * MINUTE, 3);
        sync.findViewById(R.id.btn_upload).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sync.getSharedPreferences(sync.getString(R.string.pref_file), Context.MODE_PRIVATE)
                        .contains("lastUploadTime");
            }
        });
        // The first page holds exactly the three uploaded rows.
        assertEquals(3, ConnectionController.DownloadNormalHeartRate(1).getJSONObject("data").getJSONArray("result").length());
    }

    @Test
    public void refusedUploadIsShownAsFailure() throws Exception {
        // A reply with status 0 must count as refused.
        uploadFailsOn("{\"status\":0,\"message\":\"refused\"}");
    }

    @Test
    public void uploadReplyWithoutStatusIsShownAsFailure() throws Exception {
        // A reply with no status field must also count as a failure.
        uploadFailsOn("{\"data\":3}");
    }

    /** Uploads to a server that answers the upload with answer: the dialog closes, a failure shows, the marker stays. */
    private void uploadFailsOn(final String answer) throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        SyncHBDataActivity sync = openSync();
        insertMinutes(sync, 1, System.currentTimeMillis() - 60 * MINUTE, 3);
        server.stop(0);
        // Port 0 lets the system pick a free port; the URL below is built from the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the upload path is served, and every request to it gets the same fixed body with
        // HTTP 200.
        server.createContext("/upload_heart_rate", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // serverUrl is static, so this redirect holds for every later request in the test.
        ConnectionController.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        sync.findViewById(R.id.btn_upload).performClick();
        waitFor(toast("上傳失敗,請檢查網絡"));
        assertTrue(!sync.dialog.isShowing());
        assertTrue(!sync.getSharedPreferences(sync.getString(R.string.pref_file), Context.MODE_PRIVATE)
                .contains("lastUploadTime"));
    }

    /** Home's heart-rate menu, "上傳數據": starts the recording service and opens the sync screen. */
    private static SyncHBDataActivity openSync() throws Exception {
        HeartBeatMenu menu = Robolectric.buildActivity(HeartBeatMenu.class).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.hb_menu_list);
        // Position 3 of the menu list is the sync entry; clicking it starts RecordIOService and
        // then the sync screen.
        list.performItemClick(null, 3, 3);
        Intent service;
        // getNextStartedService returns null once the queue is empty, so if RecordIOService was
        // never started this loop fails with a NullPointerException.
        do {
            service = shadowOf(menu).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(RecordIOService.class.getName()));
        // Created only: its per-minute Timers are not needed here and would outlive the test.
        Robolectric.buildService(RecordIOService.class, service).create();
        // Waits up to 5 seconds for the activity the menu launched.
        return (SyncHBDataActivity) AppTestSupport.followNext(menu, 5000);
    }

    private static void insertMinutes(Context ctx, int userId, long from, int count) {
        SQLiteDatabase db = MyDBHelper.getDatabase(ctx);
        DataDAO dao = new DataDAO(ctx);
        // All inserts share one transaction and commit together at endTransaction, which keeps
        // thousands of writes quick.
        db.beginTransaction();
        for (int i = 0; i < count; i++) {
            // Rates cycle 60 to 109 and times step by one minute, e.g. i = 51 gives 61 at from +
            // 51 minutes.
            dao.insert(new Item(0, 60 + i % 50, from + i * MINUTE, userId));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static void download(SyncHBDataActivity sync) {
        sync.findViewById(R.id.btn_download).performClick();
        // The download first shows this warning; only its positive button starts the request.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sync.getString(R.string.downloadWarning), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> rows(List<Item> items) {
        List<String> rows = new ArrayList<String>();
        for (Item item : items) {
            rows.add(item.getDatetime() + ":" + item.getHeartbeat());
        }
        return rows;
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is not met within 30 seconds.
        assertTrue(AppTestSupport.idleUntil(condition, 30000));
    }
}
