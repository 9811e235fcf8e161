/*
 * Declares static native methods. DMessage shows the text returned by about() in its about screen.
 */
package com.meltanix.dmessage2;

public class NDK
{
    public static native String about();
    public static native String mkAuthKey();
    public static native String decode(String deviceInfo, String authKey, String txt);
    public static native String encode(String deviceInfo, String authKey, String txt);
    public static native String hashYMD(String secret);
}
