package shared.MobileVoip;

import android.app.Application;
import android.os.Process;

import app.calls.model.AppUserControl;
import app.calls.model.FeatureFlags;

import finarea.MobileVoip.ui.activities.BaseActivity;

/**
 * The top of the app control tree. The manifest's application extends it and fills
 * {@link #instance}, {@link #userControl} and {@link #featureSettings} when it starts.
 */
public abstract class MobileApplication extends Application {

    public static MobileApplication instance;

    public AppUserControl userControl;

    public FeatureFlags featureSettings;

    private final Analytics analytics = new Analytics();

    private boolean exiting = false;

    public Analytics getAnalytics() {
        return analytics;
    }

    public boolean isExiting() {
        return exiting;
    }

    /**
     * Marks the app as exiting, finishes the open activity together with the rest of its task and
     * ends the process, so that the next start begins afresh. With no activity the process ends at once.
     */
    public void exit() {
        exiting = true;
        BaseActivity activity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.last;
        if (activity != null) {
            final BaseActivity open = activity;
            open.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    open.finishAffinity();
                    Process.killProcess(Process.myPid());
                }
            });
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Stand-in: the connection test needs the service's test server, so this only records the
     * request in the debug log.
     */
    public void startDynamicTest(String reason, String target, boolean interactive, Runnable onDone) {
        DebugLog.instance.add(DebugLog.Category.User, "Dynamic test requested: " + reason
                + (target != null ? " (" + target + ")" : "") + (interactive ? ", interactive" : ""));
    }

    /**
     * The label purchases are reported with: the app's label.
     */
    public String getPurchaseLabel() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
