/*
 * Per-app settings store that keeps each value in one of three places: a SharedPreferences file
 * named from the app key, a FileSettings file opened with the same key, or both. PreferenceManager
 * constructs it and migrates it. Simple flags use SharedPreferences directly. Objects and lists go
 * through ObjectProperty and ListProperty as Gson JSON strings, which call back into
 * getSharedPreferences. Counters and dates are written to both stores, and reads fall back to the
 * file copy when the preference is absent.
 */
package com.solrafen.norranex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.config.themes.AppThemeLite;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppPrefs extends VersionedPrefs {

    /**
     * JSON list stored under "addresses"; entries are compared by toString, so re-adding an equal
     * address is ignored.
     */
    private final ListProperty<Address> addresses;
    private final ObjectProperty<Location> currentLocation;
    private final ObjectProperty<Address> currentAddress;

    /**
     * Holds per-control input history, keyed as controlId plus "_history".
     */
    private final MultiListProperty<String> inputHistoryProperty;
    private final Context applicationContext;
    private FileSettings persistentSettings;
    /**
     * SharedPreferences file name, "appInfo" plus the app key, e.g. "appInfo17" for key "17".
     */
    private final String key;
    /**
     * Raw app key without the prefix; PreferenceManager compares it to decide whether to rebuild
     * the cache.
     */
    private String initialKey;

    /**
     * One Gson instance, versioned to getImplementationVersion, is shared by the three properties
     * and the file settings built here.
     */
    AppPrefs(Context ctx, String appKey) {
        initialKey = appKey;
        key = makePrefsName(appKey);
        applicationContext = ctx.getApplicationContext();
        Gson gson = getGson();

        addresses = new ListProperty<Address>(this, gson, "addresses", Address.class,
                new TypeToken<ArrayList<Address>>() {
                }.getType());
        currentAddress = new ObjectProperty<Address>(this, gson, "currentAddress", Address.class);
        currentLocation = new ObjectProperty<Location>(this, gson, "currentLocation", Location.class);

        File file = InternalStorageProvider.getInstance().getAppStorage().root().newFile("settings", 2);
        this.persistentSettings = new FileSettings(file, appKey, gson);
        this.inputHistoryProperty = new MultiListProperty<String>(this, gson, String.class, new TypeToken<ArrayList<String>>(){}.getType());
    }

    public boolean getUseCurrentLocation() {
        return getSharedPreferences().getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(boolean value) {
        getSharedPreferences().edit().putBoolean("useCurrentLocation", value).apply();
    }

    public String getDistanceUnit() {
        return getSharedPreferences().getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(String value) {
        getSharedPreferences().edit().putString("distanceUnit", value).apply();
    }

    /**
     * The cached address wins; otherwise the address is looked up from getCurrentLocation, which
     * itself falls back to a default location.
     */
    public Address getCurrentAddress() {
        Address cachedAddress = currentAddress.get();
        return cachedAddress != null ? cachedAddress : LocationUtils.getAddressByLocation(getCurrentLocation());
    }

    public void setCurrentAddress(Address address) {
        currentAddress.set(address);
    }

    /**
     * For example, controlId "search" reads the list stored under "search_history".
     */
    public List<String> getHistoryForControl(String controlId) {
        return inputHistoryProperty.get(controlId + "_history");
    }

    public void setHistoryForControl(String controlId, List<String> inputHistory) {
        inputHistoryProperty.put(controlId + "_history", inputHistory);
    }

    public List<Address> getAddresses() {
        return addresses.all();
    }

    public void deleteAddress(Address address) {
        addresses.delete(address);
    }

    public void addAddress(Address address) {
        addresses.add(address);
    }

    /**
     * Reading also clears the flag, so only the first call returns true and every later call
     * returns false.
     */
    public boolean isCommunityTabFirstOpened() {
        SharedPreferences preferences = getSharedPreferences();
        final String COMMUNITY_TAB_OPENED = "communityTabOpened";
        boolean firstOpen = preferences.getBoolean(COMMUNITY_TAB_OPENED, true);
        preferences.edit().putBoolean(COMMUNITY_TAB_OPENED, false).apply();
        return firstOpen;
    }

    /**
     * -1 marks a count missing from SharedPreferences, which sends the read to the file copy
     * (default 0); any exception during either read yields 0.
     */
    public int getFormSubmissionCount() {
        int count = 0;
        try {
            count = getSharedPreferences().getInt("formSubmissionCount", -1);
            if (count < 0) {
                count = persistentSettings.getInt("formSubmissionCount", 0);
            }
        } catch (Exception exception) {
            count = 0;
        }
        return count;
    }

    /**
     * Written to both stores so the count can still be read from the file copy when the preference
     * entry is missing.
     */
    public void setFormSubmissionCount(int formSubmissionCount) {
        getSharedPreferences().edit().putInt("formSubmissionCount", formSubmissionCount).apply();
        persistentSettings.putInt("formSubmissionCount", formSubmissionCount);
    }

    /**
     * Stored only in the file settings; a failed read is swallowed and returns null.
     */
    public PurchasesInfo getPurchasesInfo() {
        Class<PurchasesInfo> clazz = PurchasesInfo.class;
        PurchasesInfo result = null;
        try {
            result = persistentSettings.getObject("purchasesInfo", clazz);
        } catch (Exception exception) {
        }
        return result;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        persistentSettings.putObject("purchasesInfo", purchasesInfo);
    }

    /**
     * -1 means the preference is missing, so the file copy is read; 0 from there means never set
     * and gives null, e.g. empty stores give -1, then 0, then null.
     */
    public Date getFormSubmissionStartPeriod() {
        long time = getSharedPreferences().getLong("formSubmissionStartDate", -1);
        if (time < 0) {
            time = persistentSettings.getLong("formSubmissionStartDate", 0);
        }
        return time == 0 ? null : new Date(time);
    }

    /**
     * startDate must be non-null, since getTime is called on it before anything is written.
     */
    public void setFormSubmissionStartPeriod(final Date startDate) {
        long time = startDate.getTime();
        getSharedPreferences().edit().putLong("formSubmissionStartDate", time).apply();
        persistentSettings.putLong("formSubmissionStartDate", time);
    }

    /**
     * The property object is rebuilt on every call; all state lives under the "localDsSync"
     * preference key.
     */
    public List<Long> getSynchronizedLocalDataSources() {
        ListProperty<Long> listProperty = getLocalDsSyncListProperty();
        return listProperty.all();
    }

    public void setSynchronizedLocalDataSources(final List<Long> dataSourcesIds) {
        ListProperty<Long> listProperty = getLocalDsSyncListProperty();
        listProperty.save(dataSourcesIds);
    }

    public Location getCurrentLocation() {
        final Location location = currentLocation.get();
        return location == null ? LocationUtils.getDefaultLocation() : location;
    }

    public void setCurrentLocation(final Location location) {
        currentLocation.set(location);
    }

    /**
     * Read-only here: a fresh property reads the "colorTheme" JSON on each call and returns null
     * when it is absent or malformed.
     */
    public AppThemeLite getColorTheme() {
        final ObjectProperty<AppThemeLite> colorThemePrefs = new ObjectProperty<AppThemeLite>(this, getGson(), "colorTheme", AppThemeLite.class);
        return colorThemePrefs.get();
    }

    String getKey() {
        return initialKey;
    }

    /**
     * Target preference version; PreferenceManager migrates stored data up to this value and it
     * also sets the Gson version.
     */
    @Override
    protected int getImplementationVersion() {
        return 4;
    }

    /**
     * Every property and flag resolves through this, so all of them share the one private file
     * named by key.
     */
    @Override
    protected SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    private ListProperty<Long> getLocalDsSyncListProperty() {
        return new ListProperty<Long>(this, getGson(), "localDsSync", Long.class,
                new TypeToken<ArrayList<Long>>() {}.getType());
    }

    private Gson getGson() {
        // Exclude android.os.Bundle from serialization.
        ExclusionStrategy strategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> skippedClass) {
                // Fields whose type is Bundle are left out of the JSON, with names compared.
                return skippedClass.getName().equals(Bundle.class.getName());
            }
        };
        return new GsonBuilder()
                .addSerializationExclusionStrategy(strategy)
                .setVersion((double)getImplementationVersion()).create();
    }

    private static String makePrefsName(String appKey) {
        return "appInfo" + appKey;
    }

    @Override
    public String toString() {
        return String.format("Key: %s, %s", key, super.toString());
    }
}
