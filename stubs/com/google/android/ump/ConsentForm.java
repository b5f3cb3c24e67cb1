// Stand-in for Google's UMP consent SDK: no form is ever required, so none is shown.
package com.google.android.ump;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
