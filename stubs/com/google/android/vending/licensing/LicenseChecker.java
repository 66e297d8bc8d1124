// Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing, not
// served here): LicenseChecker. Its licence server always refuses: every check ends in
// dontAllow(Policy.NOT_LICENSED). There is no key or setting that passes it.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** The answer comes later, as the server's would, posted to the main thread. */
    public void checkAccess(LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    /** Drops an answer that has not arrived yet. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
