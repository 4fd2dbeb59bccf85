/*
 * Sign-in screen that logs a user in either against the server through ConnectionController or,
 * offline, from account data kept in a local file, and then hands over to HomeActivity. Both paths
 * store the account JSON in ConnectionController, reset its prize and schedule flags, fill in data
 * (downloaded when online, loaded from storage when offline), start a CheckDownloadTask and may
 * start the Bluetooth heart-rate services. A timer runs tryAutoLogin shortly after creation; it
 * replays saved credentials and falls back to offline login when the online attempt throws. Two
 * dialogs are used: loginingProgress is shared statically and dismissed on failure, stop or
 * destroy, while progressDialog is closed in this class only by FinishLoading.
 */
package com.brirovan.newcuvt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.ArraySet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A login screen that offers login via account/password, or offline from stored data.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Static so the click handlers, the auto-login path and the lifecycle callbacks share one
     * handle; startLoading replaces it on every attempt.
     */
    public static ProgressDialog loginingProgress;
    /**
     * Set in onCreate and cleared in FinishLoading and onDestroy, so it is non-null only while
     * this screen is open.
     */
    public static LoginActivity instance;
    private Button mRegisterButton;
    private Button mLoginButton;
    private Button mOfflineButton;
    private EditText mAccountInput;
    private EditText mPasswordInput;
    /**
     * Second loading dialog, shown after a successful online login while the downloads run;
     * FinishLoading dismisses it before moving on.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        instance = this;
        mRegisterButton = (Button) findViewById(R.id.login_register_btn);
        // Opens the registration link from the string resources in whatever app handles
        // ACTION_VIEW for that URI.
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_register_link)));
                startActivity(browserIntent);
            }
        });

        mOfflineButton = (Button) findViewById(R.id.login_offline);
        mOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the offline path are only logged here; no toast is shown.
                try {
                    offLineLogin();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG,"Connect Exception is here" + ex.toString());
                }
            }
        });
        // Set up the login form.
        mAccountInput = (EditText) findViewById(R.id.login_account_input);
        mPasswordInput = (EditText) findViewById(R.id.login_password_input);

        mLoginButton = (Button) findViewById(R.id.login_login_btn);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String account = mAccountInput.getText().toString();
                String password = mPasswordInput.getText().toString();
                // tryLogin throws on a network or JSON failure; any exception is reported as wrong
                // information and closes the loading dialog opened by startLoading.
                try {
                    tryLogin(account, password);
                } catch (Exception e) {
                    if(e instanceof ConnectException) {
                        Log.d(TAG,"Connect Exception is here");
                    }
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Wrong Information",Toast.LENGTH_SHORT).show();
                    loginingProgress.dismiss();
                }
            }
        });

        // One-shot timer: the task cancels its own timer so the timer thread ends, and the attempt
        // begins 100 ms later, after onCreate has returned.
        final Timer tryTimer = new Timer();
        tryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tryTimer.cancel();
                tryAutoLogin();
            }
        },100);

    }

    private void loginWithoutNetwork()
    {

    }

    /**
     * Online login. The loading dialog opens first, and a thrown exception leaves dismissing it to
     * the caller. The response is stored through SaveAccountData even when its status is not 1,
     * and a status other than 1 returns normally after a toast, so callers never see a rejected
     * login as an exception.
     */
    private void tryLogin(String account, String password) throws Exception
    {
        startLoading();
        JSONObject obj = ConnectionController.Login(account, password);

        Log.d("Login","Success\n" + obj.toString());
        ConnectionController.SaveAccountData(this, obj); //保存資料
        ConnectionController.setHasBluetooth(this);
        // A status of 1 is the only value treated as success.
        if(obj.getInt("status") != 1)
        {
            Toast.makeText(getApplicationContext(),"Wrong Information",Toast.LENGTH_SHORT).show();
            loginingProgress.dismiss();
        }
        else //Login SuccessFully
        {
            ConnectionController.isOfflineMode = false;
            // Progress is fetched and saved before the credentials are written, so an exception
            // here leaves the previously saved credentials untouched.
            ConnectionController.SaveProgress(getApplicationContext(),ConnectionController.GetProgressReport().getJSONObject("data")); //登入成功的同時請求進度
            SharedPreferences accountStorage = getSharedPreferences(getString(R.string.pref_login), MODE_PRIVATE);
            SharedPreferences.Editor accountStorageEditor = accountStorage.edit();
            accountStorageEditor.putString(getString(R.string.login_account_field), account);
            accountStorageEditor.putString(getString(R.string.login_password_field), password);
            accountStorageEditor.putBoolean(getString(R.string.login_autoLogin_field), true);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            accountStorageEditor.apply();

            // Cleared before the tasks below are started, so they begin from false for this
            // session.
            ConnectionController.isRedeemedPrize = false;
            ConnectionController.isDownloadedPrize = false;
            ConnectionController.isDownloadedSchedule = false;

            new DownloadKcal(getApplicationContext()).execute("");
            new DownloadSportList().execute("");
            new DownloadRestHeart(getApplicationContext()).execute("");
            new DownloadSchedule().execute("");
            new DownloadPrize().execute("");
            new DownloadRedeemPrize().execute("");
            // Started after the six download tasks; the offline path makes the same call with 3.
            new CheckDownloadTask().execute(3);

            // Left open for the rest of the login flow; FinishLoading dismisses it and starts
            // HomeActivity.
            progressDialog = ProgressDialog.show(this,"登入中","請稍後...");
            String avatarLink = ConnectionController.AccountData.getString("pic");
            // An empty pic field skips the avatar download. getString throws if pic is missing,
            // which reaches the caller as a failed login.
            if(avatarLink != null && avatarLink.length() > 0) {
                Log.d("ERRRORr?","avatarLink " + avatarLink);
                new DownloadImageTask(DownloadImageTask.ImageType.Avatar).execute(avatarLink);
            }
            try {
                Log.d("Caaaa","ASD");
                // Bluetooth services start only for accounts whose heartrate field is 1 and only
                // when BluetoothBGService is not already running. Any exception in this block,
                // such as a missing heartrate field, is printed, and the login still counts as
                // successful.
                if (ConnectionController.AccountData.getInt("heartrate") == 1) {
                    if (BluetoothBGService.instance == null) {
                        Log.d("Caaaa", "ASffD");
                        //GetBLE Address
                        SharedPreferences setting = getSharedPreferences(getString(R.string.pref_stored_device), MODE_PRIVATE);
                        ArrayList<String> deviceAddress = new ArrayList<>();

                        // The stored set is copied into a list so its first element can be taken;
                        // which entry comes first follows the set's iteration order.
                        if (setting.contains("DeviceList"))
                            deviceAddress.addAll(setting.getStringSet("DeviceList", new ArraySet<String>()));

                        if(deviceAddress.size() <= 0 )
                        {
                            Toast.makeText(getApplicationContext(),"No bluetooth device avilable", Toast.LENGTH_SHORT).show();
                            Log.d("Caaaa", "AgrewSD");
                        }
                        else
                        {
                            Intent service = new Intent(this, BluetoothBGService.class);
                            service.putExtra("ServiceType", BluetoothBGService.CONNECT_TO_ID);
                            // Only the first 17 characters of the entry are sent. An entry shorter
                            // than that throws before startService and is caught below, so no
                            // service starts.
                            service.putExtra("DEVICE_ADDRESS", deviceAddress.get(0).substring(0, 17));
                            startService(service);
                            Log.d("Caaaa", "ASddwerwD" + deviceAddress.get(0).substring(0, 17));

                            // RecordIOService is started alongside the Bluetooth service only if
                            // it has no running instance.
                            if(RecordIOService.instance == null)
                            {
                                Intent recordIOService = new Intent(this, RecordIOService.class);
                                startService(recordIOService);
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Offline login from the account JSON read from the pref_account file. It marks
     * ConnectionController as offline and loads every cached data set instead of downloading. A
     * failure at any step cancels the loading dialog and shows a toast.
     */
    public void offLineLogin() throws Exception {
        startLoading();
        JSONObject obj = ConnectionController.FileToJSON(getApplicationContext().getString(R.string.pref_account));
        // A null result ends the attempt with the dialog cancelled and a toast.
        if(obj == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loginingProgress != null)
                        loginingProgress.cancel();
                }
            });
            Toast.makeText(getApplicationContext(), "Wrong Information", Toast.LENGTH_SHORT).show();
        }
        else {
            Log.d("Login","Success\n" + obj.toString());
            ConnectionController.SaveAccountData(this, obj); //保存資料
            ConnectionController.setHasBluetooth(this);
            // Offline mode is set before the cached data is loaded and stays set even if loading
            // fails below.
            ConnectionController.isOfflineMode = true;

            if (obj == null) {
                Toast.makeText(getApplicationContext(),"Wrong Information",Toast.LENGTH_SHORT).show();
            } else //Login SuccessFully
            {
                ConnectionController.isRedeemedPrize = false;
                ConnectionController.isDownloadedPrize = false;
                ConnectionController.isDownloadedSchedule = false;

                // The loads are chained with &&, so they run in this order and stop at the first
                // one returning false. For example, if LoadScheduledEvent fails, the prize,
                // redeem, sport list and progress loads are never attempted.
                if(ConnectionController.LoadRestHeartRate() && ConnectionController.LoadScheduledEvent() && ConnectionController.LoadPrizeItem() && ConnectionController.LoadRedeemPrize() && ConnectionController.LoadSportList() && ConnectionController.LoadProgress(getApplicationContext()))
                {
                    // Unlike the online path, no download tasks or second dialog are started; only
                    // the check task runs.
                    new CheckDownloadTask().execute(3);

                    try {
                        Log.d("Caaaa", "ASD");
                        // Same Bluetooth start-up as tryLogin: only for heartrate 1, only without
                        // a running BluetoothBGService, and using the first 17 characters of the
                        // first stored device entry.
                        if (ConnectionController.AccountData.getInt("heartrate") == 1) {
                            if (BluetoothBGService.instance == null) {
                                Log.d("Caaaa", "ASffD");
                                //GetBLE Address
                                SharedPreferences setting = getSharedPreferences(getString(R.string.pref_stored_device), MODE_PRIVATE);
                                ArrayList<String> deviceAddress = new ArrayList<>();

                                if (setting.contains("DeviceList"))
                                    deviceAddress.addAll(setting.getStringSet("DeviceList", new ArraySet<String>()));

                                if(deviceAddress.size() <= 0 )
                                {
                                    Toast.makeText(getApplicationContext(),"No bluetooth device avilable", Toast.LENGTH_SHORT).show();
                                    Log.d("Caaaa", "AgrewSD");
                                }
                                else
                                {
                                    Intent service = new Intent(this, BluetoothBGService.class);
                                    service.putExtra("ServiceType", BluetoothBGService.CONNECT_TO_ID);
                                    service.putExtra("DEVICE_ADDRESS", deviceAddress.get(0).substring(0, 17));
                                    startService(service);
                                    Log.d("Caaaa", "ASddwerwD" + deviceAddress.get(0).substring(0, 17));

                                    if(RecordIOService.instance == null)
                                    {
                                        Intent recordIOService = new Intent(this, RecordIOService.class);
                                        startService(recordIOService);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loginingProgress != null)
                                loginingProgress.cancel();
                        }
                    });
                    Toast.makeText(getApplicationContext(), "Wrong Information", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Closes the post-login dialog, finishes this activity and opens HomeActivity; instance is
     * cleared so static references no longer reach this screen.
     */
    public void FinishLoading()
    {
        if(progressDialog != null)
            progressDialog.dismiss();

        Intent nextActivity = new Intent(this,HomeActivity.class);
        finish();
        instance = null;
        startActivity(nextActivity);
    }

    /**
     * Fills the account box from the saved preferences and, if the auto-login flag is set, retries
     * the saved credentials. Only an exception from tryLogin triggers offLineLogin; a rejected
     * status returns normally, so no offline fallback happens then. Keys are read here by literal
     * name rather than through the string resources used when saving.
     */
    private void tryAutoLogin()
    {
        // Posted to the UI thread because it touches mAccountInput and shows dialogs, while its
        // caller is a TimerTask running on the timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences loginSetting = getSharedPreferences(getString(R.string.pref_login), MODE_PRIVATE);
                boolean isAutoLogin = loginSetting.getBoolean("Login_AutoLogin", false);
                String account = loginSetting.getString("Login_Account", "");
                mAccountInput.setText(account);

                if (isAutoLogin) {
                    String password = loginSetting.getString("Login_Password", "");
                    try {
                        tryLogin(account, password);
                    } catch (Exception e) {
                        if(e instanceof ConnectException) {
                            Log.d(TAG,"Connect Exception is here");
                        }
                        e.printStackTrace();
                        Log.d("Error", "AutoLogin Failed,probably changed Password\n" + account);
                        Log.d("Login", e.toString());
                        // Dismissed before offLineLogin, whose startLoading replaces
                        // loginingProgress with a new dialog.
                        loginingProgress.dismiss();
                        try {
                            offLineLogin();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d(TAG,"Connect Exception is here" + ex.toString());
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        // Dismissing here keeps the dialog from outliving the activity window it was shown on.
        if(loginingProgress != null)
            loginingProgress.dismiss();

        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startLoading()
    {
        // Indeterminate dialog; each call overwrites the static field, so later dismiss calls
        // reach only the newest dialog.
        loginingProgress = ProgressDialog.show(this,"登入中","請稍後...",true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a successful login loginingProgress is still showing; it is dismissed here once
        // another activity covers this one.
        if(loginingProgress != null)
            loginingProgress.dismiss();
    }
}
