// Stand-in for the push service, a server that is not to be had here: the wake-up id is made on
// this device instead of being issued by the service.
package app.calls.model;

/**
 * Wake-up (push) control. This device's wake-up id is made once and kept in the app's
 * configuration storage, as its unique number is.
 */
public class WakeUpControl implements WakeUpControlApi {
    private final ConfigStorage configStorage;

    public WakeUpControl(ConfigStorage configStorage) {
        this.configStorage = configStorage;
    }

    @Override
    public boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpId) {
        wakeUpId.sWakeUpId = configStorage.getKeptId("WakeUpId");
        return true;
    }
}
