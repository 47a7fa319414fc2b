/*
 * Stores and reads the app's user settings, Bluetooth radio state and contact sort options as
 * key-value pairs in one private SharedPreferences file. Every method is static and takes a
 * Context, which supplies both the store and the key names, since each key is a string resource.
 * When a key is absent, getters fall back to a default from resources, Constants or a literal.
 * Setters that accept null remove the key instead, so the next read returns that default. Writes
 * use apply(), so later reads in the same process see the new value at once.
 */
package com.ralsaren.bluetooth.messenger.preferences;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.shared.Constants;

import org.slf4j.LoggerFactory;

public class Preferences {

    private static final String SHARED_PREFERENCES_NAME = "prefs";

    //region SharedPreferences
    private static SharedPreferences getSharedPreferences(Context context) {
        // The file name and MODE_PRIVATE are fixed, so every accessor here reads and writes the
        // same store, which only this app can see.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    //endregion

    //region User

    // region User display name
    public static String getUserDisplayName(Context context) {
        // Returns the stored name, or the default_user_display_name resource when nothing is
        // stored.
        return getSharedPreferences(context)
                .getString(context.getString(R.string.preference_user_display_name), context.getString(R.string.default_user_display_name));
    }



    public static void putUserDisplayName(Context context, String value) {
        // A null value removes the key rather than storing null, so getUserDisplayName falls back
        // to the resource default.
        if (value != null) {
            getSharedPreferences(context).edit()
                    .putString(context.getString(R.string.preference_user_display_name), value).apply();
        } else {
            getSharedPreferences(context).edit()
                    .remove(context.getString(R.string.preference_user_display_name)).apply();
        }
    }
    // endregion


    //region Text scale
    public static int getTextScale(Context context) {
        // The default is kept as a string resource and parsed on every call, even when a value is
        // stored, so a non-numeric resource makes Integer.parseInt throw NumberFormatException.
        return getSharedPreferences(context).getInt(
                context.getString(R.string.preference_text_scale),
                Integer.parseInt(context.getString(R.string.default_text_scale))
        );
    }
    public static void putTextScale(Context context, Integer value) {
        // Integer rather than int lets callers pass null to clear the setting and restore the
        // resource default.
        if (value != null) {
            getSharedPreferences(context).edit().putInt(context.getString(R.string.preference_text_scale), value).apply();
        } else {
            getSharedPreferences(context).edit().remove(context.getString(R.string.preference_text_scale)).apply();
        }
    }
    //endregion


    //region CAI network
    public static int getCAINetwork(Context context) {
        // Follows the same pattern as getTextScale: the default comes from a string resource
        // parsed to int on every call.
        return getSharedPreferences(context).getInt(
                context.getString(R.string.preference_cai_network),
                Integer.parseInt(context.getString(R.string.default_cai_network))
        );
    }
    public static void putCAINetwork(Context context, Integer value) {
        if (value != null) {
            getSharedPreferences(context).edit().putInt(context.getString(R.string.preference_cai_network), value).apply();
        } else {
            getSharedPreferences(context).edit().remove(context.getString(R.string.preference_cai_network)).apply();
        }
    }
    //endregion


    //region TMS port
    public static int getTMSPort(Context context) {
        // When no port is stored, Constants.C_PORT_MOTOTRBO_TMS is returned.
        return getSharedPreferences(context).getInt(context.getString(R.string.preference_tms_port), Constants.C_PORT_MOTOTRBO_TMS);
    }

    public static void putTMSPort(Context context, Integer value) {
        if (value != null) {
            getSharedPreferences(context).edit().putInt(context.getString(R.string.preference_tms_port), value).apply();
        } else {
            getSharedPreferences(context).edit().remove(context.getString(R.string.preference_tms_port)).apply();
        }
    }

    /**
     * Kept under its own key with Constants.C_PORT_DMR_TMS as default, so it changes independently
     * of getTMSPort.
     */
    public static int getTMSDmrPort(Context context) {
        return getSharedPreferences(context).getInt(context.getString(R.string.preference_tms_dmr_port), Constants.C_PORT_DMR_TMS);
    }

    public static void putTMSDmrPort(Context context, Integer value) {
        if (value != null) {
            getSharedPreferences(context).edit().putInt(context.getString(R.string.preference_tms_dmr_port), value).apply();
        } else {
            getSharedPreferences(context).edit().remove(context.getString(R.string.preference_tms_dmr_port)).apply();
        }
    }
    //endregion

    //region Evaluation Notice
    public static boolean isEvaluationNoticeShown(Context context) {
        // Reads false until putEvaluationNoticeShown(context, true) has been called.
        return getSharedPreferences(context).getBoolean(
                context.getString(R.string.preference_evaluation_notice_shown), false);
    }

    public static void putEvaluationNoticeShown(Context context, boolean value) {
        getSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_evaluation_notice_shown), value).apply();
    }
    //endregion

    //endregion


    //region Bluetooth
    public static void putConnectedDevice(Context context, BluetoothDevice device) {

        // Gson serializes the device's fields by reflection into a JSON string, stored under the
        // preference_radio_connected_mac key and read back by getSavedDevice.
        Gson gson = new Gson();
        String jsonDev = gson.toJson(device);
        getSharedPreferences(context).edit()
                .putString(getStringRes(context, R.string.preference_radio_connected_mac), jsonDev).apply();
    }

    public static BluetoothDevice getSavedDevice(Context context) {

        BluetoothDevice device = null;
        // Without a stored entry the method returns null, so callers must handle having no saved
        // device.
        if (getSharedPreferences(context).contains(getStringRes(context, R.string.preference_radio_connected_mac))) {
            Gson gson = new Gson();
            String jsonDev = getSharedPreferences(context)
                    .getString(getStringRes(context, R.string.preference_radio_connected_mac), "");
            // Gson rebuilds the device from the JSON written by putConnectedDevice.
            device = gson.fromJson(jsonDev, BluetoothDevice.class);
        }

        return device;
    }

    public static void putDisconnectedManual(Context context, boolean man) {
        // Both the write and the read of this flag log at debug level, so changes can be traced in
        // the log.
        LoggerFactory.getLogger(Preferences.class).debug(" manual = " + man);
        getSharedPreferences(context).edit()
                .putBoolean(getStringRes(context, R.string.preference_radio_disconnected_manual), man).apply();
    }

    public static boolean isDisconnectedManual(Context context) {
        // Defaults to true, so before any putDisconnectedManual call a disconnect counts as
        // manual.
        boolean isManual = getSharedPreferences(context).getBoolean(getStringRes(context, R.string.preference_radio_disconnected_manual), true);
        LoggerFactory.getLogger(Preferences.class).debug(" manual = " + isManual);
        return isManual;
    }
    //endregion

    //region Radio contacts sort
    public static void putRadioContactsSortType(Context context, int sortType){

        // The sort type defaults to 0 when read back by getRadioContactsSortType.
        Preferences.getEditor(context).putInt(getStringRes(context, R.string.preference_radio_contacts_sort_type), sortType).apply();
    }

    public static int getRadioContactsSortType(Context context) {

        return Preferences.getSharedPreferences(context).
                getInt(getStringRes(context, R.string.preference_radio_contacts_sort_type), 0 );
    }

    public static void putRadioContactsSortAsc(Context context, boolean isAsc){

        Preferences.getEditor(context).putBoolean(getStringRes(context, R.string.preference_radio_contacts_sort_asc), isAsc).apply();
    }

    public static boolean isRadioContactsSortAsc(Context context){

        // Ascending is the default when no direction is stored.
        return Preferences.getSharedPreferences(context).
                getBoolean(getStringRes(context, R.string.preference_radio_contacts_sort_asc), true);
    }
    //endregion

    private static SharedPreferences.Editor getEditor(Context c){
        // Each call returns a new editor, so every setter that uses it commits only its own change
        // with apply().
        return  getSharedPreferences(c).edit();
    }

    private static String getStringRes(Context c, int id){
        return c.getString(id);
    }


}
