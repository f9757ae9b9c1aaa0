// Stand-in for the Google User Messaging Platform library's consent state (no real library code).
// The state lives in the app's shared preferences, as the library keeps it on the device.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformationImpl implements ConsentInformation {

    /** A test sets this to make the next info update fail with it. */
    public static volatile FormError nextUpdateError;

    private static final String STATUS = "consent_status";
    private static final String FORM = "form_available";

    private final SharedPreferences preferences;

    ConsentInformationImpl(Context context) {
        preferences = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    @Override
    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        final FormError error = nextUpdateError;
        nextUpdateError = null;
        ConsentDebugSettings debug = params.getConsentDebugSettings();
        final boolean eea = debug != null
                && debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                onFailure.onConsentInfoUpdateFailure(error);
                return;
            }
            if (eea) {
                if (getConsentStatus() != ConsentStatus.OBTAINED) setStatus(ConsentStatus.REQUIRED);
                preferences.edit().putBoolean(FORM, true).apply();
            } else {
                setStatus(ConsentStatus.NOT_REQUIRED);
                preferences.edit().putBoolean(FORM, false).apply();
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    @Override
    public int getConsentStatus() {
        return preferences.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    @Override
    public boolean isConsentFormAvailable() {
        return preferences.getBoolean(FORM, false);
    }

    void setStatus(int status) {
        preferences.edit().putInt(STATUS, status).apply();
    }
}
