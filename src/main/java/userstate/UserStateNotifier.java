package userstate;

import android.app.Activity;
import android.widget.Toast;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

/**
 * Tells the user of a change of their state.
 */
public class UserStateNotifier {

    /**
     * Shows the new state as a toast on the activity; nothing when there is no activity.
     */
    public static void onUserStateChanged(Activity activity, IUserAccount.UserState now, IUserAccount.UserState before) {
        if (activity != null) {
            Toast.makeText(activity, now.toUserFriendlyString(), Toast.LENGTH_SHORT).show();
        }
    }
}
