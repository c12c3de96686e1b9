/*
 * Forwards the message body to the application's user control only when the intent carries the SMS
 * retriever action and a successful status. Any other action, missing extras or a status other
 * than success is ignored.
 */
package verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import shared.MobileVoip.MobileApplication;

/**
 * Declared in the manifest for SmsRetriever.SMS_RETRIEVED_ACTION: hands a retrieved SMS to
 * userControl, which reads the verification code from it.
 */
public class SmsRetrievedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && extras != null) {
            Status status = extras.getParcelable(SmsRetriever.EXTRA_STATUS);
            // The application context is cast to MobileApplication to reach userControl; a missing
            // message string is passed on as it is.
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                ((MobileApplication) context.getApplicationContext()).userControl
                        .onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
            }
        }
    }
}
