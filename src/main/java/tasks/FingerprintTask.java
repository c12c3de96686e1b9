package tasks;

import android.os.AsyncTask;

import shared.MobileVoip.DebugLog;
import shared.MobileVoip.MobileApplication;

/**
 * Runs after logon to send the device fingerprint. The server it reports to is not here: the
 * task only records in DebugLog that it ran.
 */
public class FingerprintTask extends AsyncTask<Void, Void, Void> {

    public FingerprintTask(MobileApplication application) {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DebugLog.instance.add(DebugLog.Category.User, "FingerprintTask ran");
        return null;
    }
}
