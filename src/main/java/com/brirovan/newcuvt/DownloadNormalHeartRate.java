/*
 * Pages through the server's heart-rate history with one task per page. Each task parses its page
 * in the background and writes the new records to the local database before returning. Its
 * onPostExecute then either starts the task for page + 1 or reports to the sync screen. Because
 * storing runs on the worker thread, a page's rows are saved before the next page is requested.
 * Any exception while downloading, parsing or storing returns null, which ends the chain as a
 * failure; pages stored earlier stay in the database.
 */
package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads one page of the user's heart-rate records, stores the ones not yet stored through
 * DataDAO, then downloads the next page while pages come back full. Ends with
 * SyncHBDataActivity.instance.DownloadSuccess(), or DownloadFail() on failure.
 */
public class DownloadNormalHeartRate extends AsyncTask<String, Void, NormalHeartRate> {
    private static final String TAG = DownloadNormalHeartRate.class.getSimpleName();
    private final SyncHBDataActivity activity;
    private final int page;

    public DownloadNormalHeartRate(SyncHBDataActivity _activity, int _page) {
        activity = _activity;
        page = _page;
    }

    @Override
    protected NormalHeartRate doInBackground(String... params) {
        Log.d(TAG, "page " + page);
        try {
            JSONObject obj = ConnectionController.DownloadNormalHeartRate(page);
            NormalHeartRate normalHeartRate = new NormalHeartRate();
            normalHeartRate.status = obj.getInt("status");
            // A status other than 1 returns with data left null, and onPostExecute checks the
            // status first, so it reports a failure without reading data.
            if (normalHeartRate.status != 1) {
                return normalHeartRate;
            }
            JSONObject data = obj.getJSONObject("data");
            JSONArray records = data.getJSONArray("result");
            normalHeartRate.data = new NormalHeartRateResult();
            normalHeartRate.data.page_size = data.getInt("page_size");
            normalHeartRate.data.result = new SingleHeartRateData[records.length()];
            for (int i = 0; i < records.length(); i++) {
                SingleHeartRateData single = new SingleHeartRateData();
                single.id = records.getJSONObject(i).getInt("id");
                single.heartspeed = records.getJSONObject(i).getInt("heartspeed");
                single.recordtime = records.getJSONObject(i).getLong("recordtime");
                normalHeartRate.data.result[i] = single;
            }
            Log.d(TAG, normalHeartRate.toString());
            store(normalHeartRate.data.result);
            return normalHeartRate;
        } catch (Exception e) {
            Log.d(TAG, "Fail " + e.toString());
            return null;
        }
    }

    /**
     * Inserts the records whose time is not stored yet for this user.
     */
    private void store(SingleHeartRateData[] records) throws Exception {
        if (records.length == 0) {
            return;
        }
        int userId = ConnectionController.AccountData.getInt("id");
        // Only rows between the page's oldest and newest record times are read back, so the
        // duplicate check scans a window the size of the page rather than the user's whole
        // history.
        long first = records[0].recordtime;
        long last = records[0].recordtime;
        for (SingleHeartRateData record : records) {
            first = Math.min(first, record.recordtime);
            last = Math.max(last, record.recordtime);
        }
        DataDAO dataDAO = new DataDAO(activity.getApplicationContext());
        List<Item> storedItems = dataDAO.getByStartAndEnd(first, last + 1, userId);
        HashSet<Long> storedTimes = new HashSet<Long>();
        for (Item item : storedItems) {
            storedTimes.add(item.getDatetime());
        }
        int count = 0;
        for (SingleHeartRateData record : records) {
            // HashSet.add returns false for a time already present. This skips times already
            // stored and also repeats within the page, so two records with the same recordtime
            // insert only the first.
            if (storedTimes.add(record.recordtime)) {
                dataDAO.insert(new Item(0, record.heartspeed, record.recordtime, userId));
                count++;
            }
        }
        Log.d(TAG, "stored " + count + " of " + records.length);
    }

    @Override
    protected void onPostExecute(NormalHeartRate result) {
        // With the sync screen gone, the chain stops quietly and requests no further pages.
        if (SyncHBDataActivity.instance == null) {
            return;
        }
        // With page_size 50, a page of 50 records starts page + 1, while a page of 49 or 0 reports
        // success. The length > 0 test keeps an empty page from looping when page_size is 0 or
        // less.
        if (result == null || result.status != 1) {
            SyncHBDataActivity.instance.DownloadFail();
        } else if (result.data.result.length > 0 && result.data.result.length >= result.data.page_size) {
            // A full page: there may be more.
            new DownloadNormalHeartRate(activity, page + 1).execute("");
        } else {
            SyncHBDataActivity.instance.DownloadSuccess();
        }
    }
}
