package testsupport;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the Google Play services app, which is not on a test machine: every
 * Play services write call (such as SmsRetriever's startSmsRetriever) succeeds with null.
 */
@Implements(GoogleApi.class)
public class ShadowGoogleApi {

    @Implementation
    protected <TResult, A extends Api.AnyClient> Task<TResult> doWrite(TaskApiCall<A, TResult> call) {
        return Tasks.forResult(null);
    }
}
