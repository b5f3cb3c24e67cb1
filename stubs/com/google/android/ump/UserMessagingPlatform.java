// Stand-in for Google's UMP consent SDK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    /** No consent form is required outside a consent region: the listener hears no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // The listener runs before this method returns, unlike the asynchronous UMP call.
        listener.onConsentFormDismissed(null);
    }
}
