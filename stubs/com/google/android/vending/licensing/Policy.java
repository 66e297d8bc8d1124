// Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing, not
// served here): Policy. Its server always refuses: see LicenseChecker.
package com.google.android.vending.licensing;

public interface Policy {
    /** The server's answer for a copy without a licence. */
    int NOT_LICENSED = 0x0231;
}
