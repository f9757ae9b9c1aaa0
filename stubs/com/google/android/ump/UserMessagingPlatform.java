// Stand-in for the Google User Messaging Platform library's entry class (only the members this project calls).
// The form does not draw anything: showing it records consent as obtained and dismisses it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformationImpl(context.getApplicationContext());
    }

    public static void loadConsentForm(
            Context context,
            OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        final ConsentInformationImpl information = new ConsentInformationImpl(context.getApplicationContext());
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (!information.isConsentFormAvailable()) {
                onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
                return;
            }
            // The activity passed to show is ignored here, whereas the library presents its form
            // in that activity.
            onSuccess.onConsentFormLoadSuccess((Activity activity, ConsentForm.OnConsentFormDismissedListener listener) ->
                    main.post(() -> {
                        information.setStatus(ConsentInformation.ConsentStatus.OBTAINED);
                        listener.onConsentFormDismissed(null);
                    }));
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
