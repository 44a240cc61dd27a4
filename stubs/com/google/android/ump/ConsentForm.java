/* Stand-in for the User Messaging Platform SDK: a consent or privacy form is told closed through this. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
