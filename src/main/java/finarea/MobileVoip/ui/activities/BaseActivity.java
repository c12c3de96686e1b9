package finarea.MobileVoip.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.calls.model.CallType;

import finarea.InternetCalls.R;

import shared.MobileVoip.BroadcastReceiverBase;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Base of the app's activities. Keeps the activity in front ({@link #current}) and the last one
 * that was ({@link #last}), shows toasts handed to {@link #OnBroadCast(Intent)}, and while in
 * front shows the user control's alert dialogs.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The activity in front, null while none is.
     */
    public static BaseActivity current = null;

    /**
     * The activity that was in front last.
     */
    public static BaseActivity last = null;

    private static boolean exiting = false;

    private BroadcastSubscription subscription;

    /**
     * A VoIP call holds the audio in communication mode for as long as it runs.
     */
    public static boolean isCallActive() {
        AudioManager audio = (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
        return audio.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * While the app is exiting, an activity that comes to the front finishes at once.
     */
    public static void setExiting(boolean isExiting) {
        exiting = isExiting;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        last = this;
        if (exiting) {
            finish();
            return;
        }
        subscription = new BroadcastSubscription(this);
        subscription.subscribe("finarea.MobileApplication.Value.ALERTDIALOG", new BroadcastReceiverBase.BroadcastReceiver() {
            @Override
            public void receive(Intent intent) {
                OnBroadCast(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        if (subscription != null) {
            subscription.unsubscribeAll();
            subscription = null;
        }
        if (current == this) {
            current = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (last == this) {
            last = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a POPUP_TOAST intent as a toast, the title above the text, and an ALERTDIALOG intent as
     * the user control's dialog of that id. A dialog that is no longer the newest shows nothing.
     */
    public void OnBroadCast(Intent intent) {
        String action = intent.getAction();
        if ("finarea.MobileApplication.Value.POPUP_TOAST".equals(action)) {
            String title = intent.getStringExtra("finarea.MobileApplication.Value.POPUP_TOAST_TITLE");
            String text = intent.getStringExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT");
            Toast toast = Toast.makeText(this, title != null ? title + "\n" + text : text,
                    intent.getIntExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_SHORT));
            toast.setGravity(intent.getIntExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", Gravity.BOTTOM), 0, 0);
            toast.show();
        } else if ("finarea.MobileApplication.Value.ALERTDIALOG".equals(action)) {
            CallType.AlertDialogInfo info = MobileApplication.instance.userControl.getAlertDialog(
                    intent.getIntExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", -1));
            if (info == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    .setTitle(info.title).setMessage(info.message);
            if (info.positiveButton != null) {
                builder.setPositiveButton(info.positiveButton.text, info.positiveButton.listener);
            }
            if (info.negativeButton != null) {
                builder.setNegativeButton(info.negativeButton.text, info.negativeButton.listener);
            }
            builder.show();
        }
    }

    /**
     * The class name of the innermost fragment shown, or null when none is.
     */
    public String getCurrentFragmentName() {
        Fragment shown = null;
        FragmentManager manager = getSupportFragmentManager();
        while (manager != null) {
            Fragment top = null;
            List<Fragment> fragments = manager.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment.isVisible()) {
                    top = fragment;
                }
            }
            if (top == null) {
                break;
            }
            shown = top;
            manager = top.getChildFragmentManager();
        }
        return shown != null ? shown.getClass().getName() : null;
    }

    /**
     * Shows the logged-on user's name under the title.
     */
    public void refreshUserName() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(MobileApplication.instance.userControl.getUserName());
        }
    }

    public Drawable getDrawableCompat(int id) {
        return ContextCompat.getDrawable(this, id);
    }
}
