/*
 * Keeps a set of named settings as one JSON object in a file named key plus ".json" under
 * persistentDirectory. Every getter re-reads and parses the whole file through
 * readPersistentSettings and looks the name up. Every putter reads the object, adds or replaces
 * one property and writes the whole object back, so the other properties survive. Ints and longs
 * are stored as JSON numbers, while other objects are first serialised by the Gson instance and
 * stored as a JSON string.
 */
package com.solrafen.norranex.preferences;

import android.util.Log;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ALL")
public class FileSettings {

    private static final String TAG = FileSettings.class.getSimpleName();

    protected Gson gson;
    /**
     * Base name of the settings file, so each distinct key maps to its own file in
     * persistentDirectory.
     */
    protected String key;
    protected File persistentDirectory;

    public FileSettings(File persistentDirectory, String key, Gson gson) {
        this.persistentDirectory = persistentDirectory;
        this.key = key;
        this.gson = gson;
    }

    /**
     * Returns defValue only when the property is absent; a stored value that is not numeric makes
     * getAsInt throw instead.
     */
    public int getInt(String propertyName, int defValue) {
        JsonElement element = getElementByKey(propertyName);
        return element != null ? element.getAsInt() : defValue;
    }

    /**
     * Reads the whole object first so that writing it back keeps every other property.
     */
    public void putInt(String propertyName, int value) {
        JsonElement persistentSettings = readPersistentSettings();
        JsonObject jsonSettings = persistentSettings.getAsJsonObject();
        jsonSettings.addProperty(propertyName, value);
        writePersistentSettings(jsonSettings);
    }

    public long getLong(String propertyName, long defValue) {
        JsonElement element = getElementByKey(propertyName);
        return element != null ? element.getAsLong() : defValue;
    }

    public void putLong(String propertyName, long date) {
        JsonElement persistentSettings = readPersistentSettings();
        JsonObject jsonSettings = persistentSettings.getAsJsonObject();
        jsonSettings.addProperty(propertyName, date);
        writePersistentSettings(jsonSettings);
    }

    /**
     * Returns null when the property is absent, blank, or not valid JSON for clazz, and logs the
     * parse error; for example, a value stored as the string {"x":1} is parsed again into a new
     * clazz instance.
     */
    public <T> T getObject(String propertyName, Class<T> clazz) {
        Object result = null;
        JsonElement element = getElementByKey(propertyName);
        if (element != null) {
            String value = element.getAsString();
            if (StringUtils.isNotBlank(value)) {
                try {
                    result = gson.fromJson(value, clazz);
                } catch (JsonSyntaxException exception) {
                    Log.e(TAG + " ObjectProperty<" + clazz.getSimpleName() + ">",
                            exception.getMessage(), exception);
                }
            }
        }
        return (T) result;
    }

    public <T> void putObject(String propertyName, T value) {
        JsonElement persistentSettings = readPersistentSettings();
        JsonObject jsonSettings = persistentSettings.getAsJsonObject();

        // Stores the object as JSON text rather than as a nested JSON object, because getObject
        // reads it back with getAsString.
        String jsonObj = gson.toJson(value);
        jsonSettings.addProperty(propertyName, jsonObj);
        writePersistentSettings(jsonSettings);
    }

    /**
     * Always yields a JsonObject, so getAsJsonObject in callers does not throw: a missing file, a
     * read or syntax error, or a top-level value that is not an object (such as an array, or the
     * JsonNull from an empty file) each gives an empty object.
     */
    protected synchronized JsonElement readPersistentSettings() {
        String userInfoSettingsName = key;
        final File file = getSettingsFile(userInfoSettingsName);
        JsonElement json;
        if (file.exists()) {
            JsonParser parser = new JsonParser();
            try (FileReader reader = new FileReader(file)) {
                json = parser.parse(reader);
            } catch (IOException | JsonSyntaxException exception) {
                json = new JsonObject();
            }
            if (!json.isJsonObject()) {
                json = new JsonObject();
            }
        } else {
            json = new JsonObject();
        }

        return json;
    }

    protected synchronized void writePersistentSettings(JsonElement userInfo) {
        String userInfoSettingsName = key;
        final File file = getSettingsFile(userInfoSettingsName);
        try {
            // Replaces the file's whole contents; an IOException is only logged, so the caller's
            // change is lost without an error.
            Files.write(userInfo.toString(), file, Charset.forName("UTF-8"));
        } catch (IOException exception) {
            Log.e(TAG, "writePersistentSettings: " + exception.getMessage(), exception);
        }
    }

    private JsonElement getElementByKey(String key) {
        JsonElement persistentSettings = readPersistentSettings();
        JsonObject jsonSettings = persistentSettings.getAsJsonObject();
        return jsonSettings.get(key);
    }

    /**
     * Creates the parent directories on every call; if that fails it only logs and still returns
     * the file, so a later read finds no file and yields defaults.
     */
    private File getSettingsFile(String userInfoSettingsName) {
        File file = new File(persistentDirectory, userInfoSettingsName + ".json");
        try {
            Files.createParentDirs(file);
        } catch (IOException exception) {
            Log.e(TAG, "createParentDirs: " + exception.getMessage(), exception);
        }
        return file;
    }
}
