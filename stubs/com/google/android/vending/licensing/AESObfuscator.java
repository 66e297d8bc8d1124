// Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing, not
// served here): AESObfuscator. No licence answer is ever stored, so there is nothing to hide.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
