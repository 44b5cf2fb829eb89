/*
 * Declares one native method that passes an int protocol version.
 */
package com.sec.android.WSM;

public final class CommonNative {
    
    public native int setProtocolVersion(int version);
    
}
