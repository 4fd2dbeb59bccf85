/*
 * Wraps every server request and keeps the account, progress, schedule, sport list, resting heart
 * rates and prizes in static fields, with a file copy of each. Requests build URL-encoded
 * parameters, always adding the user id from AccountData except for Login. Each request opens one
 * connection through get or post, and readAnswer turns the body into a JSONObject. The Set and
 * Save methods parse an answer into a field and write it to the files directory named by
 * appContext. The matching Load methods read those files back for offline use. remember must have
 * run once with some Context, or the file store reads null and skips writes.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the server (one HTTP request per call, JSON answers {"status": 1 on success, "data": ...})
 * and keeps what the screens read: the logged-in account, progress, schedule, sport list, resting
 * heart rates and prizes. Each downloaded answer is also kept in a file of the app's files
 * directory, so an offline login can load it back.
 */
public class ConnectionController {
    private static final String TAG = ConnectionController.class.getSimpleName();

    /** Base URL of the server, ending in "/". Tests point it at the stand-in's port. */
    public static String serverUrl = System.getProperty("newcuvt.server", "http://127.0.0.1:8080/");

    /**
     * The "data" object of the last good login. userParam reads its "id", so every request other
     * than Login needs it loaded first, or it ends in a NullPointerException.
     */
    public static JSONObject AccountData;
    public static JSONObject ProgressData;
    public static JSONObject RestHeartRateData;
    public static JSONObject SportList;
    /**
     * Replaced whole by SetSchedule and LoadScheduledEvent rather than changed in place. An empty
     * list is what LoadScheduledEventIfNull treats as not yet loaded.
     */
    public static ArrayList<ScheduledEvent> allScheduledEvent = new ArrayList<ScheduledEvent>();
    public static ArrayList<RedeemedPrize> allRedeemPrize = new ArrayList<RedeemedPrize>();
    /**
     * Keyed by prize id; when two entries share an id, the later one in the answer wins.
     */
    public static HashMap<Integer, PrizeItem> allPrizeDictionary = new HashMap<Integer, PrizeItem>();

    /**
     * CheckDownloadTask stops waiting at once when this is true. The three flags below are what it
     * polls otherwise: type 2 waits on isDownloadedSchedule alone, type 3 on all three.
     */
    public static boolean isOfflineMode = false;
    public static boolean isDownloadedSchedule = false;
    public static boolean isDownloadedPrize = false;
    public static boolean isRedeemedPrize = false;

    /**
     * One prize the user has redeemed, as PrizeActivity lists it.
     */
    public static class RedeemedPrize {
        public String name;
        public String imagePath;
        public String redeemDate;
    }

    /**
     * These names are relative to appContext's files directory, and each save overwrites its file
     * whole. The account file name comes from the pref_account string resource instead.
     */
    private static final String FILE_PROGRESS = "progress.json";
    private static final String FILE_SCHEDULE = "schedule.json";
    private static final String FILE_SPORT_LIST = "sport_list.json";
    private static final String FILE_REST_HEART_RATE = "rest_heart_rate.json";
    private static final String FILE_PRIZE = "prize.json";
    private static final String FILE_REDEEM_PRIZE = "redeem_prize.json";

    /**
     * Application Context of the last call that carried one; its files directory holds the offline
     * store.
     */
    private static Context appContext;
    /**
     * Makes the StrictMode change below happen once per process.
     */
    private static boolean threadPolicySet = false;

    // ---------------------------------------------------------------- network

    public static JSONObject Login(String account, String password) throws Exception {
        // LoginActivity and HomeActivity log in on the UI thread.
        if (!threadPolicySet) {
            // permitAll lets the HTTP calls run on the calling thread without the main-thread
            // network check; thread policies apply to the thread that sets them.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            threadPolicySet = true;
        }
        // Sends the form body account=...&password=..., with each value URL-encoded.
        return post("login", param("account", account) + "&" + param("password", password));
    }

    public static JSONObject GetProgressReport() throws Exception {
        return get("progress", userParam());
    }

    public static JSONObject DownloadKcal() throws Exception {
        return get("kcal", userParam());
    }

    public static JSONObject DownloadSchedule() throws Exception {
        return get("schedule", userParam());
    }

    public static JSONObject DownloadSportList() throws Exception {
        return get("sport_list", userParam());
    }

    public static JSONObject DownloadVTHints() throws Exception {
        return get("vt_hint", userParam());
    }

    public static JSONObject DownloadRestHeartRate() throws Exception {
        return get("rest_heart_rate", userParam());
    }

    public static JSONObject DownloadPrize() throws Exception {
        return get("prize", userParam());
    }

    public static JSONObject DownloadRedeemPrize() throws Exception {
        return get("redeemed_prize", userParam());
    }

    public static JSONObject DownloadNormalHeartRate(int page) throws Exception {
        // page is passed through as given, so paging is defined by the server's answer.
        return get("heart_rate", userParam() + "&" + param("page", page));
    }

    public static JSONObject UploadTrain(int pres_time_id, int userduration, int bitrate, int strength) throws Exception {
        // The ints go through String.valueOf, so 30 becomes "30".
        return post("upload_train", userParam() + "&" + param("pres_time_id", pres_time_id) + "&" + param("userduration", userduration)
                + "&" + param("bitrate", bitrate) + "&" + param("strength", strength));
    }

    public static JSONObject UploadAdhoc(String start_time, int duration, String exercise, float mets) throws Exception {
        // A float is sent in Java's text form, so 3.5f becomes "3.5".
        return post("upload_adhoc", userParam() + "&" + param("start_time", start_time) + "&" + param("duration", duration)
                + "&" + param("exercise", exercise) + "&" + param("mets", mets));
    }

    /**
     * dateTime is local time "yyyy-MM-dd HH:mm:ss"; the server keeps resting rates in UTC.
     */
    public static JSONObject UploadRestHeartRate(int HRrest, String dateTime) throws Exception {
        // The local format uses the device's default zone. A dateTime in any other pattern throws
        // ParseException before any request is made.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // In a UTC+2 zone, "... 08:00:00" goes out as "... 06:00:00", and a local time before
        // 02:00 moves back to the previous day.
        String recordtime = utcFormat.format(localFormat.parse(dateTime));
        return post("upload_rest_heart_rate", userParam() + "&" + param("heartspeed", HRrest) + "&" + param("recordtime", recordtime));
    }

    /**
     * Sends the paired record times (ms) and heart rates as comma-separated lists.
     */
    public static JSONObject UploadNormalHeatRate(String[] recordTimeArr, String[] hbrArr) throws Exception {
        // The arrays are paired by index and their lengths are not checked. {"1000","2000"} with
        // {"72","75"} sends recordtime=1000%2C2000 and heartspeed=72%2C75, since the comma is
        // encoded.
        return post("upload_heart_rate", userParam() + "&" + param("recordtime", TextUtils.join(",", recordTimeArr))
                + "&" + param("heartspeed", TextUtils.join(",", hbrArr)));
    }

    private static String userParam() throws JSONException, IOException {
        // getInt throws JSONException when the account has no "id".
        return param("user_id", AccountData.getInt("id"));
    }

    private static String param(String name, Object value) throws IOException {
        // URLEncoder turns a space into "+" and "&" into %26, so "a b&c" becomes "a+b%26c" and
        // cannot split the form.
        return name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static JSONObject get(String path, String query) throws IOException, JSONException {
        Log.d(TAG, "GET " + path + "?" + query);
        // "?" is added even when query is empty.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path + "?" + query).openConnection();
        // 15 s to connect and 30 s to read; hitting either limit throws SocketTimeoutException,
        // which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return readAnswer(connection);
    }

    private static JSONObject post(String path, String body) throws IOException, JSONException {
        Log.d(TAG, "POST " + path);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Method and output must be set before getOutputStream opens the connection, and the body
        // is fully written and closed before the response is read.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return readAnswer(connection);
    }

    private static JSONObject readAnswer(HttpURLConnection connection) throws IOException, JSONException {
        try {
            // A code of 400 or more reads the error stream, so a JSON error body from the server
            // is still parsed and returned normally. Callers must check "status" rather than rely
            // on an exception.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // Some error responses carry no body at all; that case becomes an IOException naming
            // the code, for example "HTTP 404".
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String text = readText(in);
            Log.d(TAG, "answer " + text);
            // A body that is not a JSON object throws JSONException.
            return new JSONObject(text);
        } finally {
            // Runs even when reading or parsing throws, so each request releases its connection.
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The bytes are collected first and decoded once at the end, so a UTF-8 character split
        // across two 4096-byte reads stays intact.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    // ---------------------------------------------------------------- offline store

    private static void remember(Context ctx) {
        // Stores the application Context, not the caller, so no activity is held; the last caller
        // wins.
        appContext = ctx.getApplicationContext();
    }

    /**
     * Reads a stored answer. offLineLogin calls this before anything else, so the login screen
     * (LoginActivity.instance, set in its onCreate) names the store when no call has done so yet.
     */
    public static JSONObject FileToJSON(String name) {
        // Lets an offline login read the store before any other method has set appContext.
        if (LoginActivity.instance != null) {
            remember(LoginActivity.instance);
        }
        return readJSON(name);
    }

    private static JSONObject readJSON(String name) {
        // Until some call has passed a Context, every read returns null, just like a missing file.
        if (appContext == null) {
            Log.d(TAG, "no store yet for " + name);
            return null;
        }
        File file = new File(appContext.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops line breaks. Files written by JSONToFile hold JSONObject.toString
            // output, which has no raw line breaks, so nothing is lost.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
            return new JSONObject(text.toString());
        } catch (Exception e) {
            Log.d(TAG, "read " + name + " fail " + e.toString());
            return null;
        }
    }

    private static void JSONToFile(String name, JSONObject obj) {
        if (appContext == null) {
            Log.d(TAG, "no store yet for " + name);
            return;
        }
        try {
            // FileOutputStream truncates the file, so the new answer replaces the old one
            // completely.
            FileOutputStream out = new FileOutputStream(new File(appContext.getFilesDir(), name));
            out.write(obj.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.d(TAG, "write " + name + " fail " + e.toString());
        }
    }

    /**
     * Keeps the account of a login answer. A failed login's answer (no account data) leaves the
     * stored account as it was.
     */
    public static void SaveAccountData(Context ctx, JSONObject obj) {
        remember(ctx);
        try {
            // The whole answer is stored, not just "data", because LoadAccountData reads "data"
            // back out of it. A missing "status" throws and is caught below.
            if (obj.getInt("status") == 1) {
                AccountData = obj.getJSONObject("data");
                JSONToFile(ctx.getString(R.string.pref_account), obj);
            }
        } catch (JSONException e) {
            Log.d(TAG, "no account data " + e.toString());
        }
    }

    public static boolean LoadAccountData(Context ctx) {
        remember(ctx);
        JSONObject obj = readJSON(ctx.getString(R.string.pref_account));
        try {
            // A missing or unreadable file gives a null obj. The NullPointerException is caught,
            // so the method returns false and AccountData keeps its previous value.
            AccountData = obj.getJSONObject("data");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the downloaded kcal and progress rate into the account, and stores it.
     */
    public static void SetKcal(Context ctx, JSONObject result) throws JSONException {
        remember(ctx);
        // AccountData must already be loaded. For {"kcal":120,"ProgressRate":40}, both keys are
        // put into it, overwriting earlier values.
        JSONObject data = result.getJSONObject("data");
        AccountData.put("kcal", data.getInt("kcal"));
        AccountData.put("ProgressRate", data.getInt("ProgressRate"));
        // Wraps the account back into the login answer's {"status":1,"data":...} shape so
        // LoadAccountData can read it.
        JSONObject account = new JSONObject();
        account.put("status", 1);
        account.put("data", AccountData);
        JSONToFile(ctx.getString(R.string.pref_account), account);
    }

    public static void SaveProgress(Context ctx, JSONObject data) {
        remember(ctx);
        // The object passed in is kept as is, not copied, and written unchanged.
        ProgressData = data;
        JSONToFile(FILE_PROGRESS, data);
    }

    public static boolean LoadProgress(Context ctx) {
        remember(ctx);
        JSONObject obj = readJSON(FILE_PROGRESS);
        if (obj == null) {
            return false;
        }
        ProgressData = obj;
        return true;
    }

    /**
     * Turns the downloaded schedule into allScheduledEvent (sorted by start time) and stores it.
     */
    public static void SetSchedule(JSONObject result) throws JSONException, ParseException {
        // The answer is parsed before anything is assigned or written. A bad answer throws and
        // leaves both the list and the file as they were.
        allScheduledEvent = toScheduledEvents(result);
        JSONToFile(FILE_SCHEDULE, result);
    }

    private static ArrayList<ScheduledEvent> toScheduledEvents(JSONObject result) throws JSONException, ParseException {
        // Times are parsed in the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray data = result.getJSONArray("data");
        ArrayList<ScheduledEvent> events = new ArrayList<ScheduledEvent>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            ScheduledEvent event = new ScheduledEvent();
            event.id = obj.getInt("id");
            event.timeFrom = format.parse(obj.getString("time_from"));
            event.timeEnd = format.parse(obj.getString("time_end"));
            // onDate is local midnight of the start day: a time_from of "... 18:45:20" gives
            // onDate 00:00:00.000 of that same day.
            Calendar day = new GregorianCalendar();
            day.setTime(event.timeFrom);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            event.onDate = day.getTime();
            event.duration = obj.getInt("duration");
            event.sportType = obj.getString("sport_type");
            event.excercise = obj.getString("exercise");
            // "Y" not yet done, "R" ended and not replied, "G" replied, "B" ad hoc
            event.color = obj.getString("color");
            event.adhoc = obj.getInt("adhoc") == 1;
            event.mets = (float) obj.getDouble("mets");
            event.kcal = obj.getInt("kcal");
            event.exMins = (float) obj.getDouble("ex_mins");
            events.add(event);
        }
        // Sorted ascending by start time. Collections.sort is stable, so events with the same
        // start keep the server's order.
        Collections.sort(events, new Comparator<ScheduledEvent>() {
            @Override
            public int compare(ScheduledEvent lhs, ScheduledEvent rhs) {
                return lhs.timeFrom.compareTo(rhs.timeFrom);
            }
        });
        return events;
    }

    public static boolean LoadScheduledEvent() {
        JSONObject obj = readJSON(FILE_SCHEDULE);
        try {
            // A null obj from a missing file throws inside toScheduledEvents and is caught, so the
            // method returns false and the list is unchanged.
            allScheduledEvent = toScheduledEvents(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void LoadScheduledEventIfNull() {
        // An empty list means either not loaded yet or a schedule that really is empty; both try
        // the file again.
        if (allScheduledEvent.isEmpty()) {
            LoadScheduledEvent();
        }
    }

    public static void SetSportList(JSONObject result) {
        // The whole answer is kept, "status" included, not just its "data".
        SportList = result;
        JSONToFile(FILE_SPORT_LIST, result);
    }

    public static boolean LoadSportList() {
        JSONObject obj = readJSON(FILE_SPORT_LIST);
        if (obj == null) {
            return false;
        }
        SportList = obj;
        return true;
    }

    public static void LoadSportListIfNull() {
        if (SportList == null) {
            LoadSportList();
        }
    }

    public static void SetRestHeartRate(Context ctx, JSONObject result) {
        remember(ctx);
        RestHeartRateData = result;
        JSONToFile(FILE_REST_HEART_RATE, result);
    }

    public static boolean LoadRestHeartRate() {
        JSONObject obj = readJSON(FILE_REST_HEART_RATE);
        if (obj == null) {
            return false;
        }
        RestHeartRateData = obj;
        return true;
    }

    public static void LoadRestHeartRateIfNull() {
        if (RestHeartRateData == null) {
            LoadRestHeartRate();
        }
    }

    /**
     * As with SetSchedule, a malformed answer throws before the map or the file changes.
     */
    public static void SetPrizeItem(JSONObject result) throws JSONException {
        allPrizeDictionary = toPrizeItems(result);
        JSONToFile(FILE_PRIZE, result);
    }

    private static HashMap<Integer, PrizeItem> toPrizeItems(JSONObject result) throws JSONException {
        JSONArray data = result.getJSONArray("data");
        HashMap<Integer, PrizeItem> prizes = new HashMap<Integer, PrizeItem>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            PrizeItem item = new PrizeItem();
            item.id = obj.getInt("id");
            item.name = obj.getString("name");
            item.imageLink = obj.getString("image");
            prizes.put(item.id, item);
        }
        return prizes;
    }

    public static boolean LoadPrizeItem() {
        JSONObject obj = readJSON(FILE_PRIZE);
        try {
            // When the file is missing or bad, the method returns false and the existing map
            // stays.
            allPrizeDictionary = toPrizeItems(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void SetRedeemPrize(JSONObject result) throws JSONException {
        allRedeemPrize = toRedeemedPrizes(result);
        JSONToFile(FILE_REDEEM_PRIZE, result);
    }

    private static ArrayList<RedeemedPrize> toRedeemedPrizes(JSONObject result) throws JSONException {
        JSONArray data = result.getJSONArray("data");
        ArrayList<RedeemedPrize> prizes = new ArrayList<RedeemedPrize>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            RedeemedPrize prize = new RedeemedPrize();
            prize.name = obj.getString("name");
            prize.imagePath = obj.getString("image");
            prize.redeemDate = obj.getString("redeem_date");
            prizes.add(prize);
        }
        // The order comes from RedeemedPrizeComparator, which is applied once here for both
        // downloaded and loaded lists.
        Collections.sort(prizes, new RedeemedPrizeComparator());
        return prizes;
    }

    public static boolean LoadRedeemPrize() {
        JSONObject obj = readJSON(FILE_REDEEM_PRIZE);
        try {
            // When the file is missing or bad, the method returns false and the existing list
            // stays.
            allRedeemPrize = toRedeemedPrizes(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- device

    public static void setHasBluetooth(Context ctx) {
        remember(ctx);
        SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getString(R.string.pref_file), Context.MODE_PRIVATE).edit();
        // Records whether the device supports Bluetooth LE; apply writes it asynchronously.
        editor.putBoolean("hasBluetooth", ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        editor.apply();
    }

    public static boolean hasBluetooth(Context ctx) {
        remember(ctx);
        // Gives false until setHasBluetooth has run once.
        return ctx.getSharedPreferences(ctx.getString(R.string.pref_file), Context.MODE_PRIVATE).getBoolean("hasBluetooth", false);
    }
}
