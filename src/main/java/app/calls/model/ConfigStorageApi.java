package app.calls.model;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

/**
 * The core's configuration storage plus the app's own settings.
 */
public interface ConfigStorageApi extends IConfigurationStorage {

    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
