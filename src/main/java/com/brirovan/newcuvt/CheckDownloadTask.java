package com.brirovan.newcuvt;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Waits off the UI thread until the downloads started beside it have ended, then ends the waiting
 * screen. execute(3) follows a login or relogin (schedule and prizes), execute(2) a reply's
 * schedule refresh. In offline mode nothing downloads, so it ends at once.
 */
public class CheckDownloadTask extends AsyncTask<Integer, Void, Integer> {
    private static final String TAG = CheckDownloadTask.class.getSimpleName();

    @Override
    protected Integer doInBackground(Integer... params) {
        int type = params[0];
        long start = System.currentTimeMillis();
        while (!ConnectionController.isOfflineMode && !isDownloaded(type)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.d(TAG, "type " + type + " waited " + (System.currentTimeMillis() - start) + "ms");
        return type;
    }

    private boolean isDownloaded(int type) {
        if (type == 2) {
            return ConnectionController.isDownloadedSchedule;
        }
        return ConnectionController.isDownloadedSchedule && ConnectionController.isDownloadedPrize
                && ConnectionController.isRedeemedPrize;
    }

    @Override
    protected void onPostExecute(Integer type) {
        if (type == 3) {
            // A login from the login screen, else a relogin from the home screen.
            if (LoginActivity.instance != null) {
                LoginActivity.instance.FinishLoading();
            } else if (HomeActivity.instance != null) {
                HomeActivity.instance.FinishLoading();
            }
        } else if (type == 2) {
            if (TrainingSubmitNavDrawerActivity.instance != null) {
                TrainingSubmitNavDrawerActivity.instance.DismissProgressDialog();
            }
            if (AdhocSubmitNavDrawerActivity.instance != null) {
                AdhocSubmitNavDrawerActivity.instance.DismissProgressDialog();
            }
        }
    }
}
