/*
 * Checks SmsRetrieverWrapper inside a bare FragmentActivity that holds a PhoneFragment. The test
 * fakes the SMS Retriever broadcast by sending it from the app and idling the main looper. On
 * success the wrapper starts the consent intent for a result, and that result must come back to
 * the fragment under SMS_CONSENT_REQUEST. A timeout only writes a debug line, and after
 * unregistering no broadcast starts anything.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.allatro.android.logger.Logger;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.tornelia.icedroidplus.core.utility.SmsRetrieverWrapper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** SMS User Consent as the phone import screen drives it through SmsRetrieverWrapper. */
@RunWith(RobolectricTestRunner.class)
public class SmsUserConsentTest {

    /**
     * Only debug and error calls are recorded, so the timeout test can find its debug line at the
     * end.
     */
    private final List<String> log = new ArrayList<>();
    private FragmentActivity activity;
    private SmsRetrieverWrapper wrapper;
    private PhoneFragment fragment;

    /** Stands for the phone import screen: remembers the request code its results come back with. */
    public static class PhoneFragment extends Fragment {
        /**
         * -1 means no result has arrived yet.
         */
        int resultRequestCode = -1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            resultRequestCode = requestCode;
        }
    }

    @Before
    public void fragmentWithWrapper() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new PhoneFragment();
        // commitNow attaches the fragment at once, before the wrapper is built around it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "phone").commitNow();
        wrapper = new SmsRetrieverWrapper(fragment, new Logger() {
            public void debug(String m) { log.add("debug " + m); }
            public void info(String m) { }
            public void warning(String m) { }
            public void error(String m) { log.add("error " + m); }
            public void error(String m, Throwable t) { log.add("error " + m); }
        });
        // The broadcasts in smsRetrieved are sent by the app itself, so the app is granted
        // SmsRetriever's send permission.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    }

    private void smsRetrieved(int statusCode, Intent consent) {
        // Builds the broadcast as the retriever sends it: a Status under EXTRA_STATUS and the
        // consent intent under EXTRA_CONSENT_INTENT.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // Broadcasts are delivered on the main looper; idling runs the receiver before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retrievedSmsOpensTheConsentScreenForTheFragment() {
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        wrapper.registerSmsReceiver();
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), started.intent.getAction());
        // The result goes to the activity, and the fragment's request code shows it was routed to
        // the fragment that started the consent screen.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(SmsRetrieverWrapper.SMS_CONSENT_REQUEST, fragment.resultRequestCode);
    }

    @Test
    public void timeoutOnlyLogsAndUnregisteredReceiverHearsNothing() {
        wrapper.registerSmsReceiver();
        smsRetrieved(CommonStatusCodes.TIMEOUT, new Intent());
        // A timeout starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(log.get(log.size() - 1).startsWith("debug SmsReceiver failure with status"));
        wrapper.unregisterSmsReceiver();
        // After unregistering, even a successful broadcast starts nothing.
        smsRetrieved(CommonStatusCodes.SUCCESS, new Intent("consent"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
