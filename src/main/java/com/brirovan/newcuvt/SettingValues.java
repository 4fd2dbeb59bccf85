/*
 * Reads and writes the settings screen's values in one private SharedPreferences file whose name
 * comes from the pref_setting string resource. Every getter and setter opens that file through the
 * stored Context and touches one fixed key, so instances hold no cached values and can be created
 * per call. Booleans default to false and integers to 0 when a key has never been written. Writes
 * use apply, which updates the in-memory preferences at once and saves to disk in the background,
 * so a read right after a write already sees the new value.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingValues {

    /**
     * Used only to resolve the file name and open the preferences.
     */
    private final Context ctx;
    public final static String englishMonthFormat = "dd/MM";

    public SettingValues(Context context){
        this.ctx = context;
    }


    /**
     * Row 1 switch state, false until first saved.
     */
    public boolean getSetting1()
    {
        String key = "setting1";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        boolean val = sharedPreferences.getBoolean(key,false);
        return val;
    }
    /**
     * The hour and minute of the row 2 reminder are kept under two separate keys, each with its
     * own read.
     */
    public int getSetting2Hour()
    {
        String key = "setting2hour";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        int val = sharedPreferences.getInt(key, 0);
        return val;
    }
    public int getSetting2Min()
    {
        String key = "setting2min";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        int val = sharedPreferences.getInt(key, 0);
        return val;
    }
    /**
     * Index into the row 3 label array, 0 by default.
     */
    public int getSetting3()
    {
        String key = "setting3";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        int val = sharedPreferences.getInt(key, 0);
        return val;
    }

    /**
     * Index into the row 4 label array, 0 by default.
     */
    public int getSetting4()
    {
        String key = "setting4";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        int val = sharedPreferences.getInt(key, 0);
        return val;
    }
    /**
     * Rows 5 and 6 switch states, false by default.
     */
    public boolean getSetting5()
    {
        String key = "setting5";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        boolean val = sharedPreferences.getBoolean(key,false);
        return val;
    }
    public boolean getSetting6()
    {
        String key = "setting6";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        boolean val = sharedPreferences.getBoolean(key,false);
        return val;
    }


    /**
     * Each setter stores one key and returns without waiting for the disk write.
     */
    public void setSetting1(boolean value)
    {
        String key = "setting1";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    /**
     * Called together with setSetting2Min on confirm; each call applies its own separate edit.
     */
    public void setSetting2Hour(int value)
    {
        String key = "setting2hour";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public void setSetting2Min(int value)
    {
        String key = "setting2min";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public void setSetting3(int value)
    {
        String key = "setting3";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public void setSetting4(int value)
    {
        String key = "setting4";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public void setSetting5(boolean value)
    {
        String key = "setting5";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public void setSetting6(boolean value)
    {
        String key = "setting6";
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences(
                ctx.getString(R.string.pref_setting), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

}
