/*
 * Persists configuration and runtime state as text rows in a two-column settings table, and custom
 * key-value pairs in a properties table, both reached through the shared DatabaseHelper. Every
 * typed setter funnels into putString, which inserts or replaces the row for its key. Every typed
 * getter funnels into getString, parses the text back, and returns an absent Optional when no row
 * exists. The constructor registers the schema migration, which builds the tables and, for the
 * oldest schema versions, copies known keys out of SharedPreferences before clearing them. Many
 * interface methods are aliases of other getters or setters, so several names share one stored
 * key.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.core.ServiceStateListener;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.data.LocationStore;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.LocationCodec;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * SQL-based implementation of Settings, providing persistent storage for configuration
 * and state. Stores values as key-value pairs in SQLite database, with support for migration
 * from Android SharedPreferences. Provides type-safe setters and getters for all internal
 * settings including device identity, beacon UUIDs, geofencing configuration, and runtime state.
 *
 * Manages multiple tables: settings (app configuration), properties (custom user properties),
 * and handles automatic migration from SharedPreferences to database format.
 */
public final class SqlSettingsStore implements Settings, LocationStore {
    // Format for storing Date values as strings in the database; shared, so it is used under its
    // own lock
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);

    /**
     * Supplies the database for every read and write, and runs the migration registered in the
     * constructor; nothing here opens or closes the database itself.
     */
    private final DatabaseHelper databaseHelper;
    /**
     * Notified only from setServiceEnabled. Enabling through setEnabled or through the preferences
     * import also reaches it, because both delegate there.
     */
    private final ServiceStateListener serviceListener;

    /**
     * context and settingsName are not stored in fields; they are captured by the migration
     * callback so a later upgrade can locate the old SharedPreferences file.
     */
    public SqlSettingsStore(DatabaseHelper databaseHelper, ServiceStateListener serviceListener, final Context context, final String settingsName) {
        this.databaseHelper = databaseHelper;
        this.serviceListener = serviceListener;

        // Only registers the callbacks; the helper decides when onCreate or onUpgrade actually
        // runs.
        this.databaseHelper.registerMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) { // initial creation
                // Dropping before creating lets onUpgrade reuse this method to reset both tables
                // to an empty state, whatever schema they had before.
                db.execSQL("DROP TABLE IF EXISTS settings;");
                db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
                db.execSQL("DROP TABLE IF EXISTS properties;");
                db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int previousVersion) {
                // Schemas older than 5 are discarded entirely: both tables are rebuilt, and the
                // settings still in SharedPreferences are then imported into the fresh settings
                // table.
                if (previousVersion < 5) {
                    onCreate(db);
                    importSharedPreferences(context, settingsName);
                } else if (previousVersion < 12) {
                    // Versions 5 to 11 keep their settings but lose every custom property, because
                    // only the properties table is recreated.
                    db.execSQL("DROP TABLE IF EXISTS properties;");
                    db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);");
                }

                // purge stored timestamp settings
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
                // The purge runs after either branch, so timestamps just imported from
                // SharedPreferences are removed too. Their getters report absent after any
                // upgrade.
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
            }
        });
    }

    // Migrates the known settings from Android SharedPreferences to SQL storage, then clears the preferences.
    private void importSharedPreferences(Context context, String settingsName) {
        // The preferences file is named by the settingsName captured from the constructor.
        SharedPreferences preferences = context.getSharedPreferences(settingsName, Context.MODE_MULTI_PROCESS);
        // Each key is copied only when present, so a missing preference creates no row. Otherwise
        // the getString default of null, getLong default of 0 or getBoolean default of false would
        // be stored as if it were real.
        if (preferences.contains("PLOT_DEVICE_ID")) putString("PLOT_DEVICE_ID", preferences.getString("PLOT_DEVICE_ID", null));
        if (preferences.contains("PLOT_PUBLIC_KEY")) putString("PLOT_PUBLIC_KEY", preferences.getString("PLOT_PUBLIC_KEY", null));

        // Timestamps are read with getLong and stored as decimal text via putLong; for example
        // 1500 becomes the row value "1500".
        if (preferences.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) putLong("PLOT_NOTIFICATIONS_TIMESTAMP", preferences.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0L));
        if (preferences.contains("PLOT_LOCATION_TIMESTAMP")) putLong("PLOT_LOCATION_TIMESTAMP", preferences.getLong("PLOT_LOCATION_TIMESTAMP", 0L));
        if (preferences.contains("PLOT_LOCATION_SERVICES_ENABLED")) putBoolean("PLOT_LOCATION_SERVICES_ENABLED", preferences.getBoolean("PLOT_LOCATION_SERVICES_ENABLED", false));
        if (preferences.contains("PLOT_APP_NAME")) putString("PLOT_APP_NAME", preferences.getString("PLOT_APP_NAME", null));
        if (preferences.contains("PLOT_APP_VERSION")) putString("PLOT_APP_VERSION", preferences.getString("PLOT_APP_VERSION", null));
        if (preferences.contains("PLOT_PLATFORM")) putString("PLOT_PLATFORM", preferences.getString("PLOT_PLATFORM", null));
        if (preferences.contains("PLOT_PLATFORM_VERSION")) putString("PLOT_PLATFORM_VERSION", preferences.getString("PLOT_PLATFORM_VERSION", null));
        if (preferences.contains("PLOT_HARDWARE_MANUFACTURER")) putString("PLOT_HARDWARE_MANUFACTURER", preferences.getString("PLOT_HARDWARE_MANUFACTURER", null));
        if (preferences.contains("PLOT_HARDWARE_MODEL")) putString("PLOT_HARDWARE_MODEL", preferences.getString("PLOT_HARDWARE_MODEL", null));
        if (preferences.contains("PLOT_PLOT_VERSION")) putString("PLOT_PLOT_VERSION", preferences.getString("PLOT_PLOT_VERSION", null));
        if (preferences.contains("PLOT_LAST_MATCH_TIMESTAMP")) putLong("PLOT_LAST_MATCH_TIMESTAMP", preferences.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0L));
        if (preferences.contains("PLOT_EMULATOR_TESTING")) putBoolean("PLOT_EMULATOR_TESTING", preferences.getBoolean("PLOT_EMULATOR_TESTING", false));

        // The service flag is read before the clear below wipes it, and both the presence check
        // and the value are kept so it can be written afterwards.
        boolean serviceEnabledContains = preferences.contains("PLOT_SERVICE_ENABLED");
        boolean serviceEnabled = preferences.getBoolean("PLOT_SERVICE_ENABLED", false);

        // Clears every preference in the file, including any keys not copied above. apply commits
        // asynchronously, so the file on disk may still hold the old keys briefly.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        // Written through setServiceEnabled rather than putBoolean so the listener learns of the
        // imported state. It runs after the preferences are already cleared.
        if (serviceEnabledContains) {
            setServiceEnabled(serviceEnabled);
        }
    }

    /**
     * All numeric and boolean putters store String.valueOf text, which the matching getter parses
     * back. For example, 2.5 is stored as "2.5" and read back by Double.parseDouble.
     */
    private void putDouble(String key, double value) {
        putString(key, String.valueOf(value));
    }

    private void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    private void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * The shared formatter is not thread-safe, so formatting happens under its lock. The pattern
     * keeps only whole seconds, so milliseconds are lost on the round trip through getDate.
     */
    private void putDate(String key, Date value) {
        synchronized (dateFormat) {
            putString(key, dateFormat.format(value));
        }
    }

    private void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Every typed setter ends here. Because key is the primary key, replace overwrites the
     * existing row, so each key holds at most one value.
     */
    private void putString(String key, String value) {
        SQLiteDatabase database = databaseHelper.getDatabase();

        ContentValues updateValues = new ContentValues();
        updateValues.put("key", key);
        updateValues.put("value", value);

        // replace performs an insert that replaces any row conflicting on the primary key, so
        // callers need not check for an existing row first.
        database.replace("settings", null, updateValues);
    }

    /**
     * Returns absent only when no row matches the key. A matching row is returned as present with
     * whatever text the value column holds.
     */
    private Optional<String> getString(String key) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("settings", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
            // The key is the primary key, so at most one row can match and only the first needs
            // reading.
            if (cursor.moveToFirst()) {
                String result = cursor.getString(0);
                return new Present<>(result);
            } else {
                return Absent.instance();
            }
        } finally {
            // The cursor is closed in finally, so it is released even when the return statement
            // inside the try runs.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A stored value that is not a valid long makes parseLong throw NumberFormatException, which
     * propagates to the caller; getInt and getDouble behave the same way.
     */
    private Optional<Long> getLong(String key) {
        Optional<String> optional = getString(key);
        if (optional.isEmpty()) {
            return Absent.instance();
        } else {
            // For example, the row text "1500" becomes a present 1500L.
            return new Present<>(Long.parseLong(optional.get()));
        }
    }

    private Optional<Boolean> getBoolean(String key) {
        Optional<String> optional = getString(key);
        if (optional.isEmpty()) {
            return Absent.instance();
        } else {
            // Only the exact text "true" reads as true. "false", "TRUE" or any other text reads as
            // present false, so a stored non-boolean never comes back absent.
            return new Present<>(Boolean.valueOf("true".equals(optional.get())));
        }
    }

    private Optional<Integer> getInt(String key) {
        Optional<String> optional = getString(key);
        if (optional.isEmpty()) {
            return Absent.instance();
        } else {
            // The value is parsed as a decimal int; text such as "2.0" written by putDouble would
            // not parse here.
            return new Present<>(Integer.parseInt(optional.get()));
        }
    }

    private Optional<Double> getDouble(String key) {
        Optional<String> optional = getString(key);
        if (optional.isEmpty()) {
            return Absent.instance();
        } else {
            // Double.parseDouble accepts the text written by putDouble, including forms such as
            // "1.0E-4" for small values.
            return new Present<>(Double.parseDouble(optional.get()));
        }
    }

    /**
     * Deleting a key makes every getter for it report absent, which differs from storing an empty
     * or false value.
     */
    private void removeSetting(String key) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        database.delete("settings", "key = ?", new String[] { key });
    }

    /**
     * Parses the text written by putDate with the same pattern and the device's default time zone.
     * Text that does not match the pattern is logged and treated as absent rather than thrown.
     */
    private Optional<Date> getDate(String key) {
        Optional<String> value = getString(key);
        if (!value.isEmpty()) {
            try {
                synchronized (dateFormat) {
                    return new Present<>(dateFormat.parse(value.get()));
                }
            } catch (ParseException e) {
                // After the stack trace is printed, control falls through to the absent result
                // below.
                e.printStackTrace();
            }
        }
        return Absent.instance();
    }

    @Override
    public Optional<Integer> getSmallIcon() {
        // The simple getters in this class return absent only when their key has no row. They
        // never substitute a default.
        return getInt("PLOT_SMALL_ICON");
    }

    @Override
    public Optional<Integer> getAccentColor() {
        return getInt("PLOT_ACCENT_COLOR");
    }

    @Override
    public Optional<Integer> getNotificationFailureCount() {
        return getInt("PLOT_NOTIFICATION_FAILURE_COUNT");
    }

    @Override
    public Optional<Boolean> isNotificationFilter() {
        return getBoolean("PLOT_NOTIFICATION_FILTER");
    }

    @Override
    public Optional<Boolean> isCustomNotificationHandler() {
        return getBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER");
    }

    @Override
    public Optional<Boolean> isCustomGeotriggerHandler() {
        return getBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
    }

    @Override
    public void clearBeaconNotificationVersion() {
        removeSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public void clearNotificationsTimestamp() {
        removeSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public void clearLocationTimestamp() {
        removeSetting("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public void clearLastMatchTimestamp() {
        removeSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public void clearNotificationsMinimumUpdateInterval() {
        removeSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    /**
     * Removes every custom property while leaving the settings table untouched.
     */
    @Override
    public void clearProperties() {
        SQLiteDatabase database = databaseHelper.getDatabase();
        database.delete("properties",null, null);
    }

    /**
     * Clears the device id and the app name and version, but keeps the public key and the platform
     * and hardware details.
     */
    @Override
    public void clearIdentity() {
        removeSetting("PLOT_DEVICE_ID");
        removeSetting("PLOT_APP_NAME");
        removeSetting("PLOT_APP_VERSION");
    }

    @Override
    public Optional<Boolean> isNotificationsForceUpdate() {
        return getBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE");
    }

    @Override
    public Optional<Integer> getMaxGeofencesMonitored() {
        return getInt("PLOT_MAX_GEOFENCES_MONITORED");
    }

    @Override
    public Optional<String> getNotificationChannelName() {
        return getString("PLOT_NOTIFICATION_CHANNEL_NAME");
    }

    @Override
    public Optional<Boolean> isEmulatorTesting() {
        return getBoolean("PLOT_EMULATOR_TESTING");
    }

    @Override
    public Optional<Boolean> isDebugEnabled() {
        return getBoolean("PLOT_DEBUG_ENABLED");
    }

    /**
     * A test location is returned only when all three parts are stored. If any one is missing, the
     * whole result is absent.
     */
    @Override
    public Optional<LocationFix> getTestLocation() {
        Optional<Double> optLatitude = getDouble("PLOT_TEST_LOCATION_LATITUDE");
        Optional<Double> optLongitude = getDouble("PLOT_TEST_LOCATION_LONGITUDE");
        Optional<String> optAccuracyString = getString("PLOT_TEST_LOCATION_ACCURACY");
        Optional<Float> optAccuracy;
        if (optAccuracyString.isEmpty()) {
            optAccuracy = Absent.instance();
        } else {
            // Accuracy is stored as float text by setTestLocation, so it is parsed as a float
            // rather than through getDouble.
            optAccuracy = new Present<>(Float.parseFloat(optAccuracyString.get()));
        }

        if (optLatitude.isEmpty() || optLongitude.isEmpty() || optAccuracy.isEmpty()) {
            return Absent.instance();
        }

        return new Present<>(new LocationFix(optLatitude.get(), optLongitude.get(), optAccuracy.get()));
    }

    @Override
    public Optional<Date> getLastHeartbeatDate() {
        return getDate("PLOT_LAST_HEARTBEAT_DATE");
    }

    @Override
    public Optional<Boolean> isBackgroundLocationEnabled() {
        return getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED");
    }

    @Override
    public Optional<Boolean> isAddMainActivityToBackStack() {
        return getBoolean("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK");
    }

    @Override
    public Optional<Boolean> isMatchRunFailedDueToLocationPermission() {
        return getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION");
    }

    @Override
    public Optional<Boolean> isMatchRunFailedDueToLocation() {
        return getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION");
    }

    @Override
    public Optional<String> getShowStickyNotification() {
        return getString("PLOT_SHOW_STICKY_NOTIFICATION");
    }

    @Override
    public Optional<String> getStickyNotificationText() {
        return getString("PLOT_STICKY_NOTIFICATION_TEXT");
    }

    @Override
    public Optional<Boolean> isServiceEnabled() {
        return getBoolean("PLOT_SERVICE_ENABLED");
    }

    @Override
    public void setNotificationsDistanceTrigger(int value) {
        putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", value);
    }

    @Override
    public void setNotificationsTimestamp(long value) {
        putLong("PLOT_NOTIFICATIONS_TIMESTAMP", value);
    }

    /**
     * Latitude and longitude are separate rows. getNotificationsLocation returns a coordinate only
     * when both are present.
     */
    @Override
    public void setNotificationsLocation(Coordinate value) {
        putDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", value.getLatitude());
        putDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", value.getLongitude());
    }

    @Override
    public void setTestLocation(LocationFix locationFix) {
        putDouble("PLOT_TEST_LOCATION_LATITUDE", locationFix.getLatitude());
        putDouble("PLOT_TEST_LOCATION_LONGITUDE", locationFix.getLongitude());
        // Accuracy is written from the float field directly, for example 12.5f as "12.5", matching
        // the Float.parseFloat read in getTestLocation.
        putString("PLOT_TEST_LOCATION_ACCURACY", String.valueOf(locationFix.accuracy));
    }

    /**
     * An absent value deletes the row, so getSuspendInterval reports absent rather than an older
     * interval.
     */
    @Override
    public void setSuspendInterval(Optional<Integer> value) {
        if (value.isEmpty()) {
            removeSetting("PLOT_SUSPEND_INTERVAL");
        } else {
            putInt("PLOT_SUSPEND_INTERVAL", value.get());
        }
    }

    @Override
    public void setBackgroundLocationEnabled(Boolean value) {
        putBoolean("PLOT_BACKGROUND_LOCATION_ENABLED", value);
    }

    @Override
    public void setDeviceId(String deviceId) {
        putString("PLOT_DEVICE_ID", deviceId);
    }

    /**
     * An empty string deletes the property instead of storing it, so getProperties never returns
     * an entry with an empty value. Any other value replaces the existing row for that property.
     */
    @Override
    public void setProperty(String property, String value) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        if("".equals(value)) {
            database.delete("properties", "property = ?", new String[]{property});
        } else {
            ContentValues updateValues = new ContentValues();
            updateValues.put("property", property);
            updateValues.put("value", value);

            database.replace("properties", null, updateValues);
        }
    }

    @Override
    public void setLastHeartbeatDate(Date value) {
        putDate("PLOT_LAST_HEARTBEAT_DATE", value);
    }

    /**
     * The set is stored as one comma-joined row. A UUID that itself contains a comma would come
     * back split into several entries by getBeaconUuids.
     */
    @Override
    public void setBeaconUuids(Set<String> uuids) {
        // An empty set removes the row rather than storing an empty string. Reading an empty
        // string would split into a set holding one empty entry.
        if (uuids.isEmpty()) {
            removeSetting("PLOT_BEACON_UUIDS");
            return;
        }

        // Builds for example "a,b,c" from three elements. The separator goes after every element
        // except the last, counted by i against the set size.
        StringBuilder builder = new StringBuilder();
        int i = 0;
        Iterator<String> iterator = uuids.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (i < uuids.size() - 1) builder.append(",");
            i++;
        }
        putString("PLOT_BEACON_UUIDS", builder.toString());
    }

    /**
     * Stores first and then notifies, so a listener that reads isServiceEnabled during the
     * callback sees the new value.
     */
    @Override
    public void setServiceEnabled(boolean serviceEnabled) {
        putBoolean("PLOT_SERVICE_ENABLED", serviceEnabled);
        this.serviceListener.onServiceEnabledChanged(serviceEnabled);
    }

    /**
     * Getter and setter both use the key PLOT_PLOT_LAST_GEOFENCE_MATCH_RUN, with the doubled
     * prefix. Changing one without the other would make stored runs unreadable.
     */
    @Override
    public Optional<Date> getLastGeofenceMatchRun() {
        return getDate("PLOT_PLOT_LAST_GEOFENCE_MATCH_RUN");
    }

    @Override
    public Optional<Date> getLastBeaconMatchRun() {
        return getDate("PLOT_LAST_BEACON_MATCH_RUN");
    }

    @Override
    public Optional<Date> getLastFullDataUpdate() {
        return getDate("PLOT_LAST_FULL_DATA_UPDATE");
    }

    @Override
    public Optional<Date> getLastQuickDataUpdate() {
        return getDate("PLOT_LAST_QUICK_DATA_UPDATE");
    }

    @Override
    public Optional<LocationFix> getLastLocationAcquired() {
        // When no location is stored, the codec receives an empty string instead of an absent
        // value.
        return LocationCodec.decode(getString("PLOT_LAST_LOCATION_ACQUIRED").orElse(""));
    }

    @Override
    public Optional<String> getDeviceId() {
        return getString("PLOT_DEVICE_ID");
    }

    @Override
    public void setNotificationsMinimumUpdateInterval(int interval) {
        putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", interval);
    }

    @Override
    public void setLocationTimestamp(long value) {
        putLong("PLOT_LOCATION_TIMESTAMP", value);
    }

    /**
     * Encodes latitude, longitude and accuracy joined by colons. For example, 51.5, -0.12 and
     * accuracy 10.0 become "51.5:-0.12:10.0".
     */
    @Override
    public void setLastLocationAcquired(LocationFix value) {
        putString("PLOT_LAST_LOCATION_ACQUIRED", value.getLatitude() + ":" + value.getLongitude() + ":" + value.accuracy);
    }

    /**
     * An absent value deletes the row, so isStoreEvents reports absent; present true or false is
     * stored as text.
     */
    @Override
    public void setStoreEvents(Optional<Boolean> value) {
        if (value.isEmpty()) {
            removeSetting("PLOT_STORE_EVENTS");
        } else {
            putBoolean("PLOT_STORE_EVENTS", value.get());
        }
    }

    @Override
    public void setPublicKey(String publicKey) {
        putString("PLOT_PUBLIC_KEY", publicKey);
    }

    @Override
    public void setLastGeofenceMatchRun(Date value) {
        putDate("PLOT_PLOT_LAST_GEOFENCE_MATCH_RUN", value);
    }

    /**
     * Merges the new UUIDs into the stored set and writes the union back in one row. Duplicates
     * collapse because both sides are sets.
     */
    @Override
    public void addBeaconUuids(Set<String> uuids) {
        Set<String> originalUuids = getBeaconUuids();
        // When nothing is stored, getBeaconUuids returns the immutable empty set, so adding into
        // it would throw. This branch writes the new set directly instead.
        if (originalUuids.isEmpty()) {
            setBeaconUuids(uuids);
        } else {
            originalUuids.addAll(uuids);
            setBeaconUuids(originalUuids);
        }
    }

    @Override
    public void setLocationServicesEnabled(boolean value) {
        putBoolean("PLOT_LOCATION_SERVICES_ENABLED", value);
    }

    @Override
    public Optional<String> getPublicKey() {
        return getString("PLOT_PUBLIC_KEY");
    }

    @Override
    public void setSmallIcon(int smallIcon) {
        putInt("PLOT_SMALL_ICON", smallIcon);
    }

    @Override
    public void setLastMatchTimestamp(long value) {
        putLong("PLOT_LAST_MATCH_TIMESTAMP", value);
    }

    /**
     * Absent removes the stored version; present stores it as int text.
     */
    @Override
    public void setGooglePlayServicesVersion(Optional<Integer> version) {
        if (version.isEmpty()) {
            removeSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        } else {
            putInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION", version.get());
        }
    }

    @Override
    public void setAppName(String appName) {
        putString("PLOT_APP_NAME", appName);
    }

    @Override
    public void setLastBeaconMatchRun(Date date) {
        putDate("PLOT_LAST_BEACON_MATCH_RUN", date);
    }

    @Override
    public void setAdvertiserOptOut(boolean advertiserOptOut) {
        putBoolean("PLOT_ADVERTISER_OPT_OUT", advertiserOptOut);
    }

    @Override
    public Optional<Long> getNotificationsTimestamp() {
        return getLong("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public void setAccentColor(int accentColor) {
        putInt("PLOT_ACCENT_COLOR", accentColor);
    }

    @Override
    public void setAppVersion(String appVersion) {
        putString("PLOT_APP_VERSION", appVersion);
    }

    @Override
    public void setLastFullDataUpdate(Date value) {
        putDate("PLOT_LAST_FULL_DATA_UPDATE", value);
    }

    @Override
    public void setNotificationFilter(boolean notificationFilter) {
        putBoolean("PLOT_NOTIFICATION_FILTER", notificationFilter);
    }

    /**
     * Both coordinates must be stored. A lone latitude or longitude yields absent rather than a
     * partial coordinate.
     */
    @Override
    public Optional<Coordinate> getNotificationsLocation() {
        Optional<Double> latitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Optional<Double> longitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return Absent.instance();
        } else {
            return new Present<>(new Coordinate(latitude.get(), longitude.get()));
        }
    }

    @Override
    public void setNotificationFailureCount(int count) {
        putInt("PLOT_NOTIFICATION_FAILURE_COUNT", count);
    }

    @Override
    public void setPlatform(String platform) {
        putString("PLOT_PLATFORM", platform);
    }

    @Override
    public void setLastQuickDataUpdate(Date value) {
        putDate("PLOT_LAST_QUICK_DATA_UPDATE", value);
    }

    @Override
    public void setCustomNotificationHandler(boolean customNotificationHandler) {
        putBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER", customNotificationHandler);
    }

    @Override
    public Optional<Integer> getNotificationsDistanceTrigger() {
        return getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER");
    }

    @Override
    public void setMaxGeofencesMonitored(int geofencesMonitored) {
        putInt("PLOT_MAX_GEOFENCES_MONITORED", geofencesMonitored);
    }

    @Override
    public void setPlatformVersion(String value) {
        putString("PLOT_PLATFORM_VERSION", value);
    }

    @Override
    public void setCustomGeotriggerHandler(boolean customGeotriggerHandler) {
        putBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER", customGeotriggerHandler);
    }

    @Override
    public Optional<Integer> getSuspendInterval() {
        return getInt("PLOT_SUSPEND_INTERVAL");
    }

    @Override
    public void setFramework(String value) {
        putString("PLOT_FRAMEWORK", value);
    }

    @Override
    public void setNotificationsForceUpdate(boolean forceUpdate) {
        putBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE", forceUpdate);
    }

    @Override
    public Optional<Boolean> isStoreEvents() {
        return getBoolean("PLOT_STORE_EVENTS");
    }

    @Override
    public void setFrameworkVersion(String value) {
        putString("PLOT_FRAMEWORK_VERSION", value);
    }

    @Override
    public void setEmulatorTesting(boolean emulatorTesting) {
        putBoolean("PLOT_EMULATOR_TESTING", emulatorTesting);
    }

    @Override
    public Optional<Integer> getNotificationsMinimumUpdateInterval() {
        return getInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public void setHardwareManufacturer(String value) {
        putString("PLOT_HARDWARE_MANUFACTURER", value);
    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
        putBoolean("PLOT_DEBUG_ENABLED", debugEnabled);
    }

    @Override
    public Optional<Boolean> isLocationServicesEnabled() {
        return getBoolean("PLOT_LOCATION_SERVICES_ENABLED");
    }

    @Override
    public void setHardwareModel(String value) {
        putString("PLOT_HARDWARE_MODEL", value);
    }

    @Override
    public void setAddMainActivityToBackStack(boolean addMainActivityToBackStack) {
        putBoolean("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", addMainActivityToBackStack);
    }

    @Override
    public Optional<String> getAppName() {
        return getString("PLOT_APP_NAME");
    }

    @Override
    public void setPlotVersion(String value) {
        putString("PLOT_PLOT_VERSION", value);
    }

    @Override
    public void setMatchRunFailedDueToLocationPermission(boolean matchRunFailedDueToLocationPermission) {
        putBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", matchRunFailedDueToLocationPermission);
    }

    @Override
    public Optional<String> getAppVersion() {
        return getString("PLOT_APP_VERSION");
    }

    @Override
    public void setAdvertiserId(String advertiserId) {
        putString("PLOT_ADVERTISER_ID", advertiserId);
    }

    @Override
    public void setMatchRunFailedDueToLocation(boolean matchRunFailedDueToLocation) {
        putBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", matchRunFailedDueToLocation);
    }

    @Override
    public Optional<String> getPlatform() {
        return getString("PLOT_PLATFORM");
    }

    /**
     * A null name removes the row instead of passing null to putString.
     */
    @Override
    public void setNotificationChannelName(String name) {
        if(name == null) {
            removeSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
        } else {
            putString("PLOT_NOTIFICATION_CHANNEL_NAME", name);
        }
    }

    @Override
    public Optional<String> getPlatformVersion() {
        return getString("PLOT_PLATFORM_VERSION");
    }

    @Override
    public void setShowStickyNotification(String showStickyNotification) {
        putString("PLOT_SHOW_STICKY_NOTIFICATION", showStickyNotification);
    }

    @Override
    public Optional<String> getFramework() {
        return getString("PLOT_FRAMEWORK");
    }

    @Override
    public void setStickyNotificationText(String stickyNotificationText) {
        putString("PLOT_STICKY_NOTIFICATION_TEXT", stickyNotificationText);
    }

    @Override
    public Optional<String> getFrameworkVersion() {
        return getString("PLOT_FRAMEWORK_VERSION");
    }

    @Override
    public Optional<String> getHardwareManufacturer() {
        return getString("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override
    public Optional<String> getHardwareModel() {
        return getString("PLOT_HARDWARE_MODEL");
    }

    @Override
    public Optional<String> getPlotVersion() {
        return getString("PLOT_PLOT_VERSION");
    }

    @Override
    public Optional<Integer> getGooglePlayServicesVersion() {
        return getInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
    }

    @Override
    public Optional<Long> getLastMatchTimestamp() {
        return getLong("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public Optional<Long> getBeaconNotificationVersion() {
        return getLong("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    /**
     * Returns a fresh mutable HashSet when the row exists, which addBeaconUuids relies on to add
     * into. Otherwise it returns the immutable Collections.emptySet.
     */
    @Override
    public Set<String> getBeaconUuids() {
        Optional<String> uuidString = getString("PLOT_BEACON_UUIDS");
        if (uuidString.isPresent()) {
            // Splits the text written by setBeaconUuids. For example, "a,b" yields {"a", "b"};
            // split drops trailing empty strings, so "a," would also yield only {"a"}.
            String[] uuids = uuidString.get().split(",");
            Set<String> uuidSet = new HashSet<>(uuids.length);
            for(String uuid : uuids) {
                uuidSet.add(uuid);
            }
            return uuidSet;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public Optional<String> getAdvertiserId() {
        return getString("PLOT_ADVERTISER_ID");
    }

    @Override
    public Optional<Boolean> isAdvertiserOptOut() {
        return getBoolean("PLOT_ADVERTISER_OPT_OUT");
    }

    /**
     * Copies every row of the properties table into a new map. An empty table gives an empty map,
     * never null.
     */
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>();

        SQLiteDatabase database = databaseHelper.getDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query("properties", new String[]{"property", "value"}, null, null, null, null, null);

            while(cursor.moveToNext()) {
                // Columns are looked up by name on each row. Property is the primary key, so no
                // entry overwrites another.
                properties.put(cursor.getString(cursor.getColumnIndex("property")), cursor.getString(cursor.getColumnIndex("value")));
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        return properties;
    }

    /**
     * Satisfies LocationStore by writing the same row as setLastLocationAcquired, so
     * getLastLocationAcquired returns the stored fix.
     */
    @Override
    public void store(LocationFix location) {
        setLastLocationAcquired(location);
    }

    @Override
    public Optional<String> getServerUrl() {
        return getString("PLOT_SERVER_URL");
    }

    @Override
    public void setServerUrl(String serverUrl) {
        putString("PLOT_SERVER_URL", serverUrl);
    }

    @Override
    public Optional<String> getStoredSenderId() {
        return getString("PLOT_GCM_SENDER_ID");
    }

    @Override
    public void setStoredSenderId(String senderId) {
        putString("PLOT_GCM_SENDER_ID", senderId);
    }

    @Override
    public Optional<Integer> getSlcDistance() {
        // The radius of the loaded area, which bounds the distance that triggers a significant
        // location change.
        return getInt("PLOT_LOADED_AREA_RADIUS");
    }

    @Override
    public void setLoadedAreaRadius(int radius) {
        putInt("PLOT_LOADED_AREA_RADIUS", radius);
    }

    @Override
    public Optional<Boolean> getFastMatching() {
        return getBoolean("PLOT_FAST_MATCHING");
    }

    @Override
    public Optional<Integer> getNearestLimit() {
        return getInt("PLOT_NEAREST_LIMIT");
    }

    @Override
    public Optional<String> getPriority() {
        return getString("PLOT_NOTIFICATION_PRIORITY");
    }

    @Override
    public Optional<Boolean> getRegionListenerEnabled() {
        return getBoolean("PLOT_REGION_LISTENER_ENABLED");
    }

    @Override
    public Optional<Boolean> getHighAccuracyEnabled() {
        return getBoolean("PLOT_HIGH_ACCURACY_ENABLED");
    }

    @Override
    public Optional<Integer> getBeaconMinRange() {
        return getInt("PLOT_BEACON_MIN_RANGE");
    }

    @Override
    public Optional<Integer> getBeaconMaxRange() {
        return getInt("PLOT_BEACON_MAX_RANGE");
    }

    @Override
    public Optional<String> getPushToken() {
        return getString("PLOT_PUSH_TOKEN");
    }

    @Override
    public Optional<Integer> getLocationTimeout() {
        return getInt("PLOT_LOCATION_TIMEOUT");
    }

    @Override
    public Optional<Integer> getStateTimeout() {
        return getInt("PLOT_STATE_TIMEOUT");
    }

    @Override
    public void setMatchingEnabled(boolean enabled) {
        putBoolean("PLOT_MATCHING_ENABLED", enabled);
    }

    @Override
    public void setRegionCount(int count) {
        putInt("PLOT_REGION_COUNT", count);
    }

    @Override
    public void setSegmentationChanged(boolean changed) {
        putBoolean("PLOT_SEGMENTATION_CHANGED", changed);
    }

    @Override
    public void setSessionStart(Date date) {
        putDate("PLOT_SESSION_START", date);
    }

    @Override
    public void setSessionEnd(Date date) {
        putDate("PLOT_SESSION_END", date);
    }

    @Override
    public void setResumeTime(Date date) {
        putDate("PLOT_RESUME_TIME", date);
    }

    @Override
    public void setPauseTime(Date date) {
        putDate("PLOT_PAUSE_TIME", date);
    }

    @Override
    public Optional<Boolean> isEnabled() {
        return isServiceEnabled();
    }

    @Override
    public Optional<Boolean> getEnabled() {
        return isServiceEnabled();
    }

    /**
     * Goes through setServiceEnabled, so the ServiceStateListener is notified just as it is for a
     * direct call.
     */
    @Override
    public void setEnabled(boolean enabled) {
        setServiceEnabled(enabled);
    }

    @Override
    public Optional<Boolean> getBackgroundLocation() {
        return isBackgroundLocationEnabled();
    }

    @Override
    public Optional<Boolean> getBackgroundLocationEnabled() {
        return isBackgroundLocationEnabled();
    }

    @Override
    public Optional<Long> getLastMatchTime() {
        return getLastMatchTimestamp();
    }

    @Override
    public void setLastMatchTime(long time) {
        setLastMatchTimestamp(time);
    }

    @Override
    public Optional<Date> getLastHeartbeat() {
        return getLastHeartbeatDate();
    }

    @Override
    public void setLastHeartbeat(Date date) {
        setLastHeartbeatDate(date);
    }

    @Override
    public Optional<Integer> getMaxGeofences() {
        return getMaxGeofencesMonitored();
    }

    @Override
    public Optional<Boolean> getDebugFlag() {
        return isDebugEnabled();
    }

    @Override
    public Optional<Boolean> getDebugMode() {
        return isDebugEnabled();
    }

    @Override
    public Optional<Boolean> getEmulatorFlag() {
        return isEmulatorTesting();
    }

    @Override
    public Optional<Boolean> getEmulatorTesting() {
        return isEmulatorTesting();
    }

    @Override
    public void setFakeLocation(LocationFix location) {
        setTestLocation(location);
    }

    @Override
    public Optional<Boolean> getHasNotificationFilter() {
        return isNotificationFilter();
    }

    @Override
    public void setHasNotificationFilter(boolean value) {
        setNotificationFilter(value);
    }

    @Override
    public Optional<Boolean> getHasCustomNotificationHandler() {
        return isCustomNotificationHandler();
    }

    @Override
    public void setHasCustomNotificationHandler(boolean value) {
        setCustomNotificationHandler(value);
    }

    @Override
    public Optional<Boolean> getHasCustomGeotriggerHandler() {
        return isCustomGeotriggerHandler();
    }

    @Override
    public void setHasCustomGeotriggerHandler(boolean value) {
        setCustomGeotriggerHandler(value);
    }

    @Override
    public Optional<Integer> getPlayServicesVersion() {
        return getGooglePlayServicesVersion();
    }

    @Override
    public void setPlayServicesVersion(Optional<Integer> version) {
        setGooglePlayServicesVersion(version);
    }

    @Override
    public Optional<Boolean> getLocationServicesState() {
        return isLocationServicesEnabled();
    }

    @Override
    public void setLocationServicesState(boolean enabled) {
        setLocationServicesEnabled(enabled);
    }

    /**
     * getLastAppToken, getAppToken and getPublicToken all read the PLOT_PUBLIC_KEY row that
     * setPublicToken and setPublicKey write.
     */
    @Override
    public Optional<String> getLastAppToken() {
        return getPublicKey();
    }

    @Override
    public Optional<String> getAppToken() {
        return getPublicKey();
    }

    @Override
    public Optional<String> getPublicToken() {
        return getPublicKey();
    }

    @Override
    public void setPublicToken(String token) {
        setPublicKey(token);
    }

    @Override
    public Optional<Boolean> getNoLocationPermission() {
        return isMatchRunFailedDueToLocationPermission();
    }

    @Override
    public Optional<Boolean> getNoLocationDetermined() {
        return isMatchRunFailedDueToLocation();
    }

    @Override
    public Optional<Boolean> getAdvertiserOptOut() {
        return isAdvertiserOptOut();
    }

    @Override
    public Map<String, String> getSegmentationProperties() {
        return getProperties();
    }

    @Override
    public void setSegmentationProperty(String key, String value) {
        setProperty(key, value);
    }

    @Override
    public void invalidateSegmentation() {
        // The notifications were selected with the old properties, so the next data update must
        // fetch them again.
        setNotificationsForceUpdate(true);
    }

    /**
     * clearMatchState and resetMatchState both remove only the last match timestamp.
     */
    @Override
    public void clearMatchState() {
        clearLastMatchTimestamp();
    }

    @Override
    public void resetMatchState() {
        clearLastMatchTimestamp();
    }

    @Override
    public void resetCooldowns() {
        // The server's minimum interval between data updates; the match cooldowns themselves are
        // kept by the match recorder.
        clearNotificationsMinimumUpdateInterval();
    }

    /**
     * Resetting regions clears only the notifications timestamp row.
     */
    @Override
    public void resetRegions() {
        clearNotificationsTimestamp();
    }

    @Override
    public void resetBeacons() {
        clearBeaconNotificationVersion();
    }

    /**
     * Resetting location clears only the location timestamp; the last acquired location is kept.
     */
    @Override
    public void resetLocation() {
        clearLocationTimestamp();
    }

    @Override
    public Optional<Integer> getRetryAttempts() {
        return getNotificationFailureCount();
    }

    @Override
    public void setRetryAttempts(int attempts) {
        setNotificationFailureCount(attempts);
    }

    @Override
    public Optional<Integer> getInfluenceRadius() {
        return getNotificationsDistanceTrigger();
    }

    @Override
    public Optional<Integer> getMinimumTime() {
        return getNotificationsMinimumUpdateInterval();
    }

    @Override
    public Optional<Boolean> getTestLocationEnabled() {
        // The test location is served only while debug is enabled (GoogleLocationDao), so the
        // same setting enables it.
        return isDebugEnabled();
    }

    @Override
    public void setLastLocation(LocationFix location) {
        setLastLocationAcquired(location);
    }

    @Override
    public Optional<Boolean> getDebugNotification() {
        // The debug notification is the emulator testing one, so there is one only while
        // emulator testing is on. A stored false counts as none.
        Optional<Boolean> emulatorTesting = isEmulatorTesting();
        // For example, no stored value or a stored false both give absent, while a stored true is
        // passed through unchanged.
        if (emulatorTesting.isEmpty() || !emulatorTesting.get()) {
            return Absent.instance();
        } else {
            return emulatorTesting;
        }
    }

    @Override
    public Optional<String> getTopic() {
        // The topic is built from the sender id, so the stored sender id is what is handed on.
        return getStoredSenderId();
    }
}
