/*
 * Declares native methods; the long returned by init is passed as nptr to the others.
 */
package com.sec.android.WSM;

public final class ClientNative {
    
    public native long init(String pass, String user);
    
    
    public native int checkAndGenerateServerChallenge(long nptr, byte[] in, byte[] out);
    
    public native int checkClientResponse(long nptr, byte[] in);
    
    public native int destroy(long nptr);

}
