package tasks;

import android.os.AsyncTask;

import shared.MobileVoip.DebugLog;
import shared.MobileVoip.MobileApplication;

/**
 * Runs on connecting to fetch push messages. The server it fetches them from is not here: the
 * task only records in DebugLog that it ran.
 */
public class PushMessagesTask extends AsyncTask<Void, Void, Void> {

    public PushMessagesTask(MobileApplication application) {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DebugLog.instance.add(DebugLog.Category.User, "PushMessagesTask ran");
        return null;
    }
}
