/*
 * Checks the camera's two authentication messages in order and turns them into calls on an Engine.
 * The type 16 request yields a 104-byte type 17 response, and the type 18 message is passed to
 * confirm, which marks the exchange verified. Any failure closes the engine, and every later
 * message is then rejected.
 */
package com.welvolix.gear360remote;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/** Drives the two-step camera authentication exchange through an {@link Engine}. */
final class CameraAuthentication implements AutoCloseable {
    interface Engine extends AutoCloseable {
        byte[] respond(byte[] request) throws IOException; void confirm(byte[] reply) throws IOException; @Override void close();
    }
    /**
     * state 0 awaits the request, 1 awaits the confirmation, 2 means verified and 3 means closed.
     */
    private final Engine engine; private int state;
    CameraAuthentication(Engine engine){this.engine=engine;}
    /**
     * Upper-cases the address and rejects anything that is not six colon-separated hex pairs, as
     * well as the three listed placeholder addresses.
     */
    static String phoneAddress(String address){String a=address.trim().toUpperCase(Locale.ROOT);if(!a.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")||a.equals("02:00:00:00:00:00")||a.equals("00:00:00:00:00:00")||a.equals("FF:FF:FF:FF:FF:FF"))throw new IllegalArgumentException("Enter the A35's Bluetooth address shown in phone settings, including the colons.");return a;}
    /**
     * Valid only when the array length and its third byte both equal total. For example, a 70-byte
     * payload must hold 70 in byte 2.
     */
    static void validatePayload(byte[] p,int total)throws IOException{if(p==null||p.length!=total||(p[2]&0xff)!=total)throw new IOException("Invalid authentication payload length (expected "+total+")");}
    /** @return response frame to send now, or null once the camera's confirmation has been processed. */
    byte[] accept(byte[] frame)throws IOException{try{
        if(state>=2)throw new IOException("Authentication message arrived out of order");
        // The first call expects a 72-byte frame starting 16,0. The second expects 37 bytes
        // starting 18,0.
        int cmd=state==0?16:18,payloadLength=state==0?70:35;
    if(frame.length!=payloadLength+2||(frame[0]&0xff)!=cmd||frame[1]!=0)
            throw new IOException("Unexpected authentication message: type="+(frame.length>0?frame[0]&0xff:-1)+", bytes="+frame.length+", expected="+cmd);
        byte[] payload=Arrays.copyOfRange(frame,2,frame.length);validatePayload(payload,payloadLength);
        // The engine's reply must be 102 bytes. It is copied after a 17,0 header to fill 104
        // bytes, and both secrets are zeroed afterwards.
        if(state==0){byte[]reply=engine.respond(payload);validatePayload(reply,104-2);byte[]out=new byte[104];out[0]=17;System.arraycopy(reply,0,out,2,reply.length);Arrays.fill(reply,(byte)0);Arrays.fill(payload,(byte)0);state=1;return out;}
        engine.confirm(payload);Arrays.fill(payload,(byte)0);state=2;return null;
    }catch(IOException|RuntimeException e){close();throw e;}}
    boolean verified(){return state==2;}
    @Override public void close(){state=3;engine.close();}
}
