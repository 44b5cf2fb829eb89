/*
 * Declares native methods; the long from init is the nptr argument of each other method here.
 */
package com.sec.android.WSM;

public final class ServerNative {
    
    public native long init(String pass, String user);
    
    public native int generateClientChallenge(long nptr, byte[] out);
    
    
    public native int checkAndGenerateClientResponse(long nptr, byte[] in, byte[] out);
    
    public native int destroy(long nptr);
    
}
