package app.calls.model;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The user control as the rest of the application sees it: the core's account listener plus the
 * account, permission, message and verification calls of the app.
 */
public interface CallType extends IUserAccount {

    boolean isPermitted(PermissionType permissionType);

    void showToastWithTitle(String sTitle, String sText, int iDuration, int iGravity);

    void showToast(String pText, int iDuration, int iGravity);

    IUserAccount.UserAccountInfo getAccountInfo();

    ArrayList<String> getVerifiedPhoneNumbers();

    VerificationResult startCallEndVerification(String verifiedNumber);

    void startBuyCredit();

    IUserAccount.UserState getUserState();

    void showAlertDialog(String title, String message, AlertDialogInfo.AlertButton positiveButton,
                         AlertDialogInfo.AlertButton negativeButton);

    IConfigurationStorage.ApplicationType getApplicationType();

    String getCallerIdNumber();

    boolean showBuyCreditDialog();

    /**
     * Actions whose permission depends on the user state.
     */
    enum PermissionType {
        BuyCredit,
        CallBack,
        CallVoip,
        CreateUser,
        ForgotPassword,
        ForgotUsername,
        LocalAccess,
        LogIn,
        LogOut,
        ManageCallerId,
        SendMessage,
        ViewVOIPContacts,
        SendInvitations,
        MobileTopUp
    }

    /**
     * Why an action is denied: reason, and optionally a suggestion and the action under way.
     */
    class PermissionDetails {
        public String action;
        public String reason;
        public String suggestion;

        public PermissionDetails() {
        }

        public PermissionDetails(String action, String reason, String suggestion) {
            this.action = action;
            this.reason = reason;
            this.suggestion = suggestion;
        }
    }

    /**
     * A verification request and, once finished, its result.
     */
    interface VerificationResult {

        boolean isFinished();

        boolean isSucceeded();

        VerificationResultCode getResultCode();

        String getPhoneNumber();

        VerificationSource getSource();

        /**
         * Result codes of the core's verification requests.
         */
        enum VerificationResultCode {
            rcSuccess(0),
            rcSystemError(1),
            rcValidateInvalidCode(2),
            rcAlreadyVerified(3),
            rcAutoverifyMaxAttemptsExceeded(4),
            rcAutoverifyNoFreeLinenumber(5),
            rcAutoverifyNoFreeCode(6),
            rcAccountLockVelocityExceeded(7),
            rcAccountUsernameVelocityExceeded(8),
            rcAccountCliVelocityExceeded(9),
            rcUnknown(-1);

            private final int code;

            VerificationResultCode(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            /**
             * A code no value carries gives rcUnknown.
             */
            public static VerificationResultCode fromCode(int code) {
                for (VerificationResultCode value : values()) {
                    if (value.code == code) {
                        return value;
                    }
                }
                return rcUnknown;
            }
        }
    }

    /**
     * An alert dialog to show: texts and up to two buttons (either may be null).
     */
    class AlertDialogInfo {
        public final String title;
        public final String message;
        public final AlertButton positiveButton;
        public final AlertButton negativeButton;

        public AlertDialogInfo(String title, String message, AlertButton positiveButton,
                               AlertButton negativeButton) {
            this.title = title;
            this.message = message;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }

        /**
         * A button text and what a press does; a null listener only closes the dialog.
         */
        public static class AlertButton {
            public final String text;
            public final DialogInterface.OnClickListener listener;

            public AlertButton(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }
}
