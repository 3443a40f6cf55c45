// Stand-in for the Google Play licensing library: the obfuscator a policy would use to scramble
// the licence answers it stores. It keeps its salt, package and device id; the stand-in policy
// stores nothing, so nothing is scrambled.
package com.android.vending.licensing;

public class AESObfuscator
{
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
