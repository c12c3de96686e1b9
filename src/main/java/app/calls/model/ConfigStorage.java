package app.calls.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import finarea.InternetCalls.R;

/**
 * Configuration kept in the app's SharedPreferences. The application type comes from the string
 * resource application_type; the unique number is made once and kept.
 */
public class ConfigStorage implements ConfigStorageApi {
    private final Context context;
    private final SharedPreferences preferences;

    public ConfigStorage(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("config_storage", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public boolean IConfigurationStorageGetApplicationInfo(CApplicationInfo applicationInfo) {
        applicationInfo.sApplicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        applicationInfo.eApplicationType = ApplicationType.valueOf(context.getString(R.string.application_type));
        return true;
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr) {
        uniqueNr.sNumber = getKeptId("UniqueNr");
        return true;
    }

    /**
     * The id kept under key: made once, the first time it is asked for, and kept.
     */
    String getKeptId(String key) {
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }
}
