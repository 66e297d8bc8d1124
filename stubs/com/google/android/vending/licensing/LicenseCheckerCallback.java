// Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing, not
// served here): LicenseCheckerCallback.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
