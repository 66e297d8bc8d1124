// Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing, not
// served here): ServerManagedPolicy. It follows the server, which always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
