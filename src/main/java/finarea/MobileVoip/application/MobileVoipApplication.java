package finarea.MobileVoip.application;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import app.calls.model.AppUserControl;
import app.calls.model.ConfigStorage;
import app.calls.model.ConnectionStatus;
import app.calls.model.FeatureFlags;
import app.calls.model.TelephonyInfo;
import app.calls.model.VoipCallControl;
import app.calls.model.VoipClientContacts;
import app.calls.model.WakeUpControl;

import finarea.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

/**
 * The manifest's application: creates the feature settings and the one user control, joins the
 * user control to its adapters and registers it with the core.
 */
public class MobileVoipApplication extends MobileApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BaseActivity.setExiting(false);
        featureSettings = new FeatureFlags(this);
        userControl = new AppUserControl(this, 0);
        ConfigStorage configStorage = new ConfigStorage(this);
        userControl.setApplicationObjects(new VoipCallControl(), configStorage, new ConnectionStatus(this),
                new WakeUpControl(configStorage), new VoipClientContacts(), new TelephonyInfo(this));
        UserAccount.getInstance().Register(userControl);
    }
}
