// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

/**
 * What the core asks of the application's configuration storage.
 */
public interface IConfigurationStorage {

    /**
     * Fills appInfo; returns true when it was filled.
     */
    boolean IConfigurationStorageGetApplicationInfo(CApplicationInfo appInfo);

    /**
     * Fills uniqueNr with the device's unique number; returns false when none is stored.
     */
    boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr);

    enum ApplicationType {
        MobileVoip,
        Scydo,
        ScydoTest,
        SipGo,
        YourDialer,
        SoftDialer,
        MobiCalls
    }

    class CApplicationInfo {
        public String sApplicationName;
        public ApplicationType eApplicationType;
    }

    class CUniqueNr {
        public String sNumber;
    }
}
