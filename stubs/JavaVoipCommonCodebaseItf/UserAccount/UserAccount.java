// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.UserAccount;

import JavaVoipCommonCodebaseItf.VCCBException;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * The core's user account, kept in memory: the account, the phone numbers, the verification codes
 * and the caller ID, answering through the {@link IUserAccount} listener given to
 * {@link #Register}.
 * <p>
 * Answers are posted to the main looper, so they arrive after the requesting call has returned.
 * Each start / Get request returns 0 and puts a new reference (from a counter) in its int[]; the
 * matching cancel drops that pending answer. Register resets everything.
 * <p>
 * The text message or call that brings a verification code is one line written to
 * android.util.Log with tag "VCCB":
 * <pre>
 *     Verification code for &lt;number&gt;: &lt;code&gt;
 * </pre>
 * where &lt;number&gt; is the number as requested and &lt;code&gt; six digits. The first group
 * of {@link #SMS_PATTERN}, the pattern the SMS answer carries, catches the code in that text.
 */
public class UserAccount {
    private static final String LOG_TAG = "VCCB";
    private static final String SMS_PATTERN = "Verification code for .+: (\\d+)";

    // Verification result codes, the numbers of the application's VerificationResultCode.
    private static final int rcSystemError = 1;
    private static final int rcValidateInvalidCode = 2;
    private static final int rcAlreadyVerified = 3;
    private static final int rcAutoverifyNoFreeLinenumber = 5;

    /**
     * The error the stand-in answers for every failure that carries an error number.
     */
    private static final int ERROR = -1;

    private static final String ACCOUNT_URL = "https://myaccount.vendor.example/";

    // The service's provider table: id, type, rank and name of each provider. Id 0 is the
    // application's own provider.
    private static final int[] PROVIDER_IDS = {0, 1, 2};
    private static final int[] PROVIDER_TYPES = {1, 1, 2};
    private static final int[] PROVIDER_RANKS = {1, 2, 3};
    private static final String[] PROVIDER_NAMES = {"Home Provider", "Alpha Voice", "Beta Telecom"};

    private static final String[] SIP_PROVIDERS = {"Alpha Voice SIP", "Beta Telecom SIP", "Gamma SIP"};

    private static final UserAccount instance = new UserAccount();

    private final Random random = new Random();

    private IUserAccount listener;
    private Handler handler;
    private int lastReference;
    private final HashSet<Integer> pending = new HashSet<>();

    /**
     * The kept account, null when there is none.
     */
    private IUserAccount.UserAccountInfo account;
    private int productNr;
    /**
     * The incoming VoIP number the service gives a created account; empty for a SIP account.
     */
    private String voipInNr = "";
    /**
     * True from the LoggedOn report until the next log off or log on.
     */
    private boolean loggedOn;

    private final ArrayList<PhoneInfo> phoneInfos = new ArrayList<>();
    private final HashSet<String> verifiedNumbers = new HashSet<>();
    /**
     * The last code made for each number.
     */
    private final HashMap<String, String> codes = new HashMap<>();
    private Cli cli;
    private String[] contactNames;
    private String[] contactNumbers;

    public static UserAccount getInstance() {
        return instance;
    }

    /**
     * Makes listener the receiver of all answers, drops the answers still pending and resets all
     * state; then reports LoggedOff.
     */
    public synchronized void Register(IUserAccount listener) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        lastReference = 0;
        pending.clear();
        account = null;
        productNr = 0;
        voipInNr = "";
        loggedOn = false;
        phoneInfos.clear();
        verifiedNumbers.clear();
        codes.clear();
        cli = null;
        contactNames = null;
        contactNumbers = null;
        reportState(IUserAccount.UserState.LoggedOff, 0, "");
    }

    // Answers ------------------------------------------------------------------------------------

    /**
     * One answer to the request with the given reference.
     */
    private interface Answer {
        void send(IUserAccount listener, int reference);
    }

    private int answer(int[] pRequestReference, Answer answer) {
        int reference = ++lastReference;
        pRequestReference[0] = reference;
        pending.add(reference);
        handler.post(() -> {
            IUserAccount target = take(reference);
            if (target != null) {
                answer.send(target, reference);
            }
        });
        return 0;
    }

    /**
     * The listener when the answer is still pending, else null.
     */
    private synchronized IUserAccount take(int reference) {
        return pending.remove(reference) ? listener : null;
    }

    private synchronized void cancel(int reference) {
        pending.remove(reference);
    }

    private void post(Runnable answer) {
        handler.post(answer);
    }

    // Account and user state ---------------------------------------------------------------------

    private void reportState(IUserAccount.UserState state, int iError, String sError) {
        post(() -> {
            synchronized (this) {
                loggedOn = state == IUserAccount.UserState.LoggedOn;
            }
            listener.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state, iError, sError);
        });
    }

    private void logOn() {
        loggedOn = false;
        reportState(IUserAccount.UserState.Connecting, 0, "");
        reportState(IUserAccount.UserState.Connected, 0, "");
        reportState(IUserAccount.UserState.LoggingOn, 0, "");
        if (TextUtils.isEmpty(account.sPassword)) {
            reportState(IUserAccount.UserState.LoggedOnFailed, ERROR, "Invalid username or password");
        } else {
            reportState(IUserAccount.UserState.LoggedOn, 0, "");
        }
    }

    /**
     * Keeps the account and logs on with it. The registrar port is not kept.
     */
    public synchronized int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName,
                                              String sRegistrarHost, int iRegistrarPort, String sProxyHost,
                                              int iProxyPort) {
        if (TextUtils.isEmpty(sUserName)) {
            return ERROR;
        }
        account = new IUserAccount.UserAccountInfo();
        account.sUserName = sUserName;
        account.sPassword = sPassword;
        account.SIPProviderName = sSIPProviderName;
        account.RegistrarHost = sRegistrarHost;
        account.ProxyHost = sProxyHost;
        account.ProxyPort = iProxyPort;
        productNr = 0;
        voipInNr = "";
        logOn();
        return 0;
    }

    /**
     * Logs on the kept account of that name.
     */
    public synchronized int StartLogin(String sUserName) {
        if (account == null || !account.sUserName.equals(sUserName)) {
            return ERROR;
        }
        logOn();
        return 0;
    }

    public synchronized void LogOff() {
        loggedOn = false;
        reportState(IUserAccount.UserState.LoggedOff, 0, "");
    }

    /**
     * Keeps a new account named after the phone ID, with a new password, and asks for the code
     * that validates it. The account gets an incoming VoIP number in its country; the product
     * code, when a number, becomes the account's product number.
     */
    public synchronized void CreateMVUser(int networkType, int operatorCode, int countryCode, String phoneID,
                                          String productCode, int labelId, String affiliation, String flags) {
        if (TextUtils.isEmpty(phoneID)) {
            post(() -> listener.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, false, ERROR, 0));
            return;
        }
        account = new IUserAccount.UserAccountInfo();
        account.sUserName = phoneID;
        account.sPassword = String.valueOf(10000000 + random.nextInt(90000000));
        account.SIPProviderName = "";
        account.RegistrarHost = "";
        account.ProxyHost = "";
        account.ProxyPort = -1;
        voipInNr = "+" + countryCode + (10000000 + random.nextInt(90000000));
        productNr = productCode != null && productCode.matches("\\d{1,9}") ? Integer.parseInt(productCode) : 0;
        post(() -> listener.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, true, 0, 0));
        post(() -> listener.IValidateVerificationCode(VerificationType.VerifyType.tpSms.id));
    }

    /**
     * The answer of the registration web request: a 2xx status is success.
     */
    public synchronized void RegistrationResult(int iStatus, byte[] data, int iLength) {
        boolean success = iStatus >= 200 && iStatus < 300;
        post(() -> listener.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, success,
                success ? 0 : iStatus, 0));
    }

    /**
     * Copies the kept account into pInfo; non-zero when there is none.
     */
    public synchronized int GetSIPUserAccount(IUserAccount.UserAccountInfo pInfo) {
        if (account == null) {
            return ERROR;
        }
        pInfo.sUserName = account.sUserName;
        pInfo.sPassword = account.sPassword;
        pInfo.SIPProviderName = account.SIPProviderName;
        pInfo.RegistrarHost = account.RegistrarHost;
        pInfo.ProxyHost = account.ProxyHost;
        pInfo.ProxyPort = account.ProxyPort;
        return 0;
    }

    /**
     * The kept account's name, null when there is none.
     */
    public synchronized String GetCurrentUserName() {
        return account != null ? account.sUserName : null;
    }

    /**
     * The kept account's provider name, empty when there is none.
     */
    public synchronized String GetLabelName() {
        return account != null ? account.SIPProviderName : "";
    }

    /**
     * Fills the kept account's product number; false when it has none.
     */
    public synchronized Boolean GetWxxProductNr(IUserAccount.WxxProduct wxxProduct) {
        wxxProduct.wxxProductNr = productNr;
        return productNr != 0;
    }

    /**
     * The kept account's product number, 0 when it has none.
     */
    public synchronized int GetWxxProductNumber() {
        return productNr;
    }

    /**
     * Every feature is on while an account is logged on.
     */
    public synchronized boolean IsFeatureEnabled(int iFeature) {
        return loggedOn;
    }

    // Numbers ------------------------------------------------------------------------------------

    /**
     * Replaces the list, keeping the first entry of each number; a number already verified stays
     * verified.
     */
    public synchronized int SetPhoneNrInfo(int count, int[] types, String[] phones) {
        phoneInfos.clear();
        HashSet<String> listed = new HashSet<>();
        for (int i = 0; i < count; i++) {
            if (listed.add(phones[i])) {
                phoneInfos.add(new PhoneInfo(PhoneNumberType.parse(types[i]), phones[i]));
            }
        }
        post(() -> listener.IUserAccountPhoneNumberListUpdated());
        return 0;
    }

    /**
     * A copy of the list with each number's verification.
     */
    public synchronized PhoneNumberInfo GetPhoneNumberInfo() {
        PhoneNumberInfo info = new PhoneNumberInfo();
        info.VoipInNr = voipInNr;
        for (PhoneInfo phone : phoneInfos) {
            info.phoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(phone.phoneNrType, phone.phoneNr),
                    verifiedNumbers.contains(phone.phoneNr)));
        }
        return info;
    }

    /**
     * Keeps the caller ID; an empty number clears it.
     */
    public synchronized int SetCli(String phoneNr, boolean isVerified) {
        cli = TextUtils.isEmpty(phoneNr) ? null : new Cli(phoneNr);
        return 0;
    }

    /**
     * The caller ID, null when none is set.
     */
    public synchronized Cli GetCallerId() throws VCCBException {
        return cli;
    }

    // Verification -------------------------------------------------------------------------------

    /**
     * Makes a new code for the number and sends it: writes the log line (see the class comment).
     * False, and no code, for a number with fewer than 6 digits.
     */
    private boolean sendCode(String sPhoneNr) {
        if (sPhoneNr == null || sPhoneNr.replaceAll("\\D", "").length() < 6) {
            return false;
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(sPhoneNr, code);
        Log.i(LOG_TAG, "Verification code for " + sPhoneNr + ": " + code);
        return true;
    }

    public synchronized int startSmsVerificationRequest(int[] pRequestReference, String sPhoneNr) {
        if (!sendCode(sPhoneNr)) {
            return answer(pRequestReference, (l, r) -> l.IUserAccountSmsVerificationRequestFailed(r, rcSystemError));
        }
        return answer(pRequestReference, (l, r) -> l.IUserAccountSmsVerificationRequestSuccess(r, SMS_PATTERN));
    }

    public synchronized int startNarratorVerificationRequest(int[] pRequestReference, String sPhoneNr) {
        if (!sendCode(sPhoneNr)) {
            return answer(pRequestReference, (l, r) -> l.IUserAccountNarratorVerificationRequestFailed(r, rcSystemError));
        }
        return answer(pRequestReference, (l, r) -> l.IUserAccountNarratorVerificationRequestSuccess(r));
    }

    /**
     * Succeeds, and marks the number verified, when the code is the last one made for it.
     */
    public synchronized int startValidateVerificationRequest(int[] pRequestReference, String sPhoneNr, String sCode) {
        String code = codes.get(sPhoneNr);
        if (code == null || !code.equals(sCode)) {
            return answer(pRequestReference,
                    (l, r) -> l.IUserAccountVerificationValidationRequestFailed(r, rcValidateInvalidCode));
        }
        verifiedNumbers.add(sPhoneNr);
        return answer(pRequestReference, (l, r) -> l.IUserAccountVerificationValidationRequestSuccess(r));
    }

    /**
     * Marks the number verified; fails when it already was.
     */
    public synchronized int startCallEndAutoVerificationRequest(int[] pRequestReference, String sPhoneNr) {
        if (!verifiedNumbers.add(sPhoneNr)) {
            return answer(pRequestReference,
                    (l, r) -> l.IUserAccountCallEndAutoVerificationRequestFailed(r, sPhoneNr, rcAlreadyVerified));
        }
        return answer(pRequestReference, (l, r) -> l.IUserAccountCallEndAutoVerificationRequestSuccess(r, sPhoneNr));
    }

    /**
     * Answers the first unverified number of the list.
     */
    public synchronized int startAutoVerificationRequest(int[] pRequestReference) {
        for (PhoneInfo phone : phoneInfos) {
            if (!verifiedNumbers.contains(phone.phoneNr)) {
                String number = phone.phoneNr;
                return answer(pRequestReference, (l, r) -> l.IUserAccountAutoVerificationRequestSuccess(r, number));
            }
        }
        return answer(pRequestReference,
                (l, r) -> l.IUserAccountAutoVerificationRequestFailed(r, rcAutoverifyNoFreeLinenumber));
    }

    public synchronized int startCancelAutoVerificationRequest(int[] pRequestReference, String sPhoneNr) {
        return answer(pRequestReference, (l, r) -> l.IUserAccountCancelAutoVerificationRequestSuccess(r));
    }

    /**
     * SMS and narrator are allowed.
     */
    public synchronized int startGetAllowedVerificationTypesRequest(int[] pRequestReference, String sPhoneNr) {
        VerificationType[] types = {
                new VerificationType(VerificationType.VerifyType.tpSms, true),
                new VerificationType(VerificationType.VerifyType.tpNarrator, true)};
        return answer(pRequestReference,
                (l, r) -> l.IUserAccountGetAllowedVerificationTypesRequestSuccess(r, types.length, types));
    }

    /**
     * Anonymous caller ID is allowed once a number is verified.
     */
    public synchronized int startGetAllowedAnonymousCallerIdRequest(int[] pRequestReference) {
        boolean allowed = !verifiedNumbers.isEmpty();
        return answer(pRequestReference, (l, r) -> l.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(r, allowed));
    }

    public void cancelSmsVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelNarratorVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelValidateVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelCallEndAutoVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelAutoVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelCancelAutoVerificationRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelGetAllowedVerificationTypesRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    public void cancelGetAllowedAnonymousCallerIdRequest(int iRequestReference) {
        cancel(iRequestReference);
    }

    // Lists, URLs, feedback, products ------------------------------------------------------------

    public synchronized int GetProviderList(int[] pRequestReference) {
        return answer(pRequestReference, (l, r) -> l.IUserAccountProviderListResult(r, PROVIDER_IDS.length,
                PROVIDER_IDS.clone(), PROVIDER_TYPES.clone(), PROVIDER_RANKS.clone(), PROVIDER_NAMES.clone()));
    }

    public void CancelGetProviderList(int iRequestReference) {
        cancel(iRequestReference);
    }

    public synchronized int GetSIPProviderList(int[] pRequestReference) {
        return answer(pRequestReference, (l, r) -> l.IUserAccountSIPProviderListResult(r, SIP_PROVIDERS.clone()));
    }

    /**
     * The logged-on account's page; an error when no account is logged on.
     */
    public synchronized int GetAutoLoginUrl(int[] pRequestReference) {
        return answerUrl(pRequestReference, "autologin", null);
    }

    /**
     * The logged-on account's top-up page for the number; an error when no account is logged on.
     */
    public synchronized int GetMobileTopUpUrl(String sPhoneNr, int[] pRequestReference) {
        return answerUrl(pRequestReference, "mobiletopup", sPhoneNr);
    }

    private int answerUrl(int[] pRequestReference, String page, String sPhoneNr) {
        if (!loggedOn) {
            return answer(pRequestReference, (l, r) -> l.IUserAccountGetAutoLoginUrlResult(r, ERROR, ""));
        }
        String url = ACCOUNT_URL + page + "?user=" + Uri.encode(account.sUserName)
                + (sPhoneNr != null ? "&number=" + Uri.encode(sPhoneNr) : "");
        return answer(pRequestReference, (l, r) -> l.IUserAccountGetAutoLoginUrlResult(r, 0, url));
    }

    public void CancelGetUrl(int iRequestReference) {
        cancel(iRequestReference);
    }

    /**
     * Ok for a non-empty message, else an error.
     */
    public synchronized int SendFeedBack(int[] pRequestReference, String sSubject, String sMessage,
                                         EIssueType issueType, String sContact) {
        if (TextUtils.isEmpty(sMessage)) {
            return answer(pRequestReference, (l, r) -> l.IUserAccountSendFeedbackError(r, ERROR));
        }
        return answer(pRequestReference, (l, r) -> l.IUserAccountSendFeedbackOk(r));
    }

    public void CancelSendFeedback(int iRequestReference) {
        cancel(iRequestReference);
    }

    /**
     * Billing is not part of the stand-in: the answer holds no products, so nothing can be bought.
     */
    public synchronized int GetAllowedInAppProducts(int[] pRequestReference) {
        return answer(pRequestReference,
                (l, r) -> l.IUserAccountAllowedInAppProductsResult(r, true, new String[0], new int[0]));
    }

    public void CancelGetAllowedInAppProducts(int iRequestReference) {
        cancel(iRequestReference);
    }

    public synchronized void SetContactList(String[] names, String[] numbers, int count) {
        contactNames = names;
        contactNumbers = numbers;
    }

    // Types --------------------------------------------------------------------------------------

    public enum PhoneNumberType {
        Unknown(0),
        Mobile(1),
        Home(2),
        Work(3),
        Other(4);

        private final int id;

        PhoneNumberType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An id no type carries gives Unknown.
         */
        public static PhoneNumberType parse(int id) {
            for (PhoneNumberType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    public static class PhoneInfo {
        public PhoneNumberType phoneNrType;
        public String phoneNr;

        public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr) {
            this.phoneNrType = phoneNrType;
            this.phoneNr = phoneNr;
        }
    }

    public static class PhoneVerifyInfo {
        public final PhoneInfo phoneInfo;
        public final boolean verified;

        PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified) {
            this.phoneInfo = phoneInfo;
            this.verified = verified;
        }
    }

    public static class PhoneNumberInfo {
        /**
         * The account's incoming VoIP number, empty when it has none.
         */
        public String VoipInNr = "";
        public final List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<>();
    }

    /**
     * A caller ID.
     */
    public static class Cli {
        public final String phoneNr;

        Cli(String phoneNr) {
            this.phoneNr = phoneNr;
        }
    }

    public enum EIssueType {
        General,
        Call,
        Billing,
        Other
    }
}
