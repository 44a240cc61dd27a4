/*
 * Stand-in for the User Messaging Platform SDK: the consent state of this app. Updating it finds
 * consent required where none was obtained yet, and privacy options required.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public enum ConsentStatus { UNKNOWN, REQUIRED, OBTAINED }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /**
     * Unlike the real SDK, which asks a server and may fail, this succeeds at once, never calls
     * onFailure and marks both statuses required.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (consentStatus != ConsentStatus.OBTAINED)
            consentStatus = ConsentStatus.REQUIRED;
        privacyStatus = PrivacyOptionsRequirementStatus.REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyStatus;
    }
}
