// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.UserAccount;

/**
 * The listener the application registers with {@link UserAccount#Register}: the core's answers
 * and questions to the application, and the types they carry.
 */
public interface IUserAccount {

    // Account and user state ---------------------------------------------------------------------

    void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError);

    void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode);

    void IUserAccountRegistrationFailed(int iError, int iErrorCode);

    void IUserAccountCallRegistrationUrl(String sUrl);

    void IValidateVerificationCode(int type);

    void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean bSuccess, int iError,
                                                    int iErrorCode);

    void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);

    void IUserAccountUserBalanceInformationString(float fBalance, String sCurrency,
                                                  String sUserBalanceInformationString);

    // Phone number verification ------------------------------------------------------------------

    void IUserAccountPhoneNumberListUpdated();

    void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String pattern);

    void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);

    void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);

    void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String autoVerifyNumber);

    void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber);

    void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber,
                                                         int resultCode);

    void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);

    void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount,
                                                               VerificationType[] pAllowedTypeInfo);

    void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed);

    void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode);

    void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr);

    void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sPhoneNr, boolean bSuccess,
                                                           int iError, String sError);

    void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sPhoneNr, int iError,
                                                      String sError);

    // Lists, URLs, feedback, products ------------------------------------------------------------

    void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] ids, int[] types,
                                        int[] ranks, String[] names);

    void IUserAccountSIPProviderListResult(int systemReference, String[] sipproviderlist);

    void IUserAccountGetAutoLoginUrlResult(int iRequestReference, int iError, String sUrl);

    void IUserAccountSendFeedbackOk(int iRequestReference);

    void IUserAccountSendFeedbackError(int iRequestReference, int iError);

    void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bSuccess, String[] productIds,
                                                int[] productPrices);

    void IUserAccountVoipClientContact(String s1, String s2, String s3, String s4, int count, String[] numbers,
                                       int[] types);

    void IUserAccountBannerHide();

    void IUserAccountBannerShowContent(String sUrl, String sContent);

    void IUserAccountBannerThirdParty(String[] keys, String[] values);

    void IUserAccountNotificationConfirmation(String[] notifications);

    void IUserAlertAlert(String sAlert);

    void IUserAlertStatus(String sStatus);

    // Questions to the application ---------------------------------------------------------------

    int IUserAccountGetConnectionType();

    void IUserAccountGetContactList();

    String IUserAccountGetDeviceIdentifier();

    String IUserAccountGetNativeCellularNetworkType();

    void IUserAccountGetPushToken();

    int IUserAccountGetWxxProductNumber();

    boolean IUserAccountGetLocation(int iSystemReference, LocationResult result);

    void IUserAccountCancelGetLocation(int iSystemReference);

    // Types --------------------------------------------------------------------------------------

    enum UserState {
        Unknown(0, "Unknown"),
        LoggedOff(1, "Logged off"),
        Connecting(2, "Connecting"),
        Connected(3, "Connected"),
        LoggingOn(4, "Logging on"),
        LoggedOn(5, "Logged on"),
        LoggedOnFailed(6, "Log on failed"),
        NoInternet(7, "No internet connection"),
        Disconnected(8, "Disconnected"),
        StartCalibrating(9, "Calibrating"),
        ReadyCalibrating(10, "Calibrated"),
        LogonRequest(11, "Log on requested");

        private final int id;
        private final String text;

        UserState(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String toUserFriendlyString() {
            return text;
        }
    }

    enum ConnectionType {
        TCP
    }

    /**
     * The account the core logs on with.
     */
    class UserAccountInfo {
        public String sUserName;
        public String sPassword;
        public String SIPProviderName;
        public String RegistrarHost;
        public String ProxyHost;
        /**
         * -1 when no proxy port is stored.
         */
        public int ProxyPort;
    }

    /**
     * The product number of the logged-on account, filled by {@link UserAccount#GetWxxProductNr}.
     */
    class WxxProduct {
        public int wxxProductNr;
    }

    class RegistrationResult {
        public boolean mCreating;
        public boolean mSuccess;
    }

    class LocationResult {
    }
}
