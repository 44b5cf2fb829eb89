/*
 * Runs one Bluetooth session with a camera on its own thread. It listens for a return connection
 * on one RFCOMM service while dialing another, keeps the socket that carries the first frame, and
 * then moves the link through handshake, authentication, service discovery and command-channel
 * setup. Incoming frames are routed by the described and authenticated flags and then by session
 * number, so each stage starts only after the one before it has set its state. Progress and
 * session loss reach the caller through Events, while send throws to its own caller.
 */
package com.welvolix.gear360remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Direct Bluetooth session with the camera: handshake, authentication, service discovery and command channels. */
public final class CameraAgent {
    /**
     * Outgoing sockets dial OUTGOING_UUID. RETURN_UUID is the service the camera may connect back
     * to when the outgoing link drops before any handshake.
     */
    private static final UUID OUTGOING_UUID=UUID.fromString("a49eb41e-cb06-495c-9f4f-bb80a90cdf00"),RETURN_UUID=UUID.fromString("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a");
    /**
     * handoff decides between the outgoing socket and an accepted return socket, so only one of
     * them is committed for the session.
     */
    private final BluetoothDevice device;private final String phoneAddress;private final Events events;private final ReturnConnection<BluetoothSocket> handoff=new ReturnConnection<>();
    private final TransportPhase framing=new TransportPhase();
    /**
     * returnServer is volatile and is cleared before it is closed, so acceptReturn can tell a
     * deliberate close from a failure.
     */
    private volatile BluetoothServerSocket returnServer;private OutputStream output;private CameraAuthentication authentication;
    /**
     * described marks a finished handshake and authenticated marks a verified camera.
     * handshakeStarted and returnPath let run decide whether an outgoing failure may still fall
     * back to the return connection.
     */
    private boolean described,checksum,authenticated,returnPath,handshakeStarted;
    private volatile boolean stopped;private volatile BluetoothSocket socket;
    /**
     * A value of -1 in remoteAgent, capabilitySession or command means not yet known. version and
     * mtu keep these defaults until a handshake message overwrites them.
     */
    private int remoteAgent=-1,expectedConfirm=0,version=0x300,mtu=65529,capabilitySession=-1,command=-1;
    /**
     * Counted by readLink's stream wrapper, shown only in diagnostics, and reset when the session
     * switches to the return socket.
     */
    private long receivedBytes;
    private boolean requestedCamera;
    /**
     * Maps camera session numbers to channel numbers. Only sessions found here are decoded and
     * passed to Events.received.
     */
    private final Map<Integer,Integer>channels=new HashMap<>();
    /**
     * Random identifier sent in the legacy reply and in offer messages.
     */
    private final String peer=UUID.randomUUID().toString();

    CameraAgent(BluetoothDevice device,String phoneAddress,Events events){this.device=device;this.phoneAddress=phoneAddress;this.events=events;}
    /**
     * All blocking socket work runs on the new thread, so every Events callback arrives on that
     * thread rather than on the caller's.
     */
    public void start(){new Thread(this::run,"Gear360DirectBluetooth").start();}

    private void run(){try{
        events.diagnostic("Checking the authentication library on this phone (local self-test).");
        // The self-test runs before any Bluetooth work, so an incompatible native library fails
        // early and is reported by the LinkageError handler below.
        NativeAuthentication.selfTest();
        events.diagnostic("Authentication library local self-test passed; camera authentication is still pending.");
        if(stopped)return;
        int bond=device.getBondState();
        events.diagnostic("Pairing state: "+(bond==BluetoothDevice.BOND_BONDED?"paired":bond==BluetoothDevice.BOND_BONDING?"pairing in progress":"not paired"));
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();if(adapter==null)throw new IOException("Bluetooth adapter unavailable");
        BluetoothServerSocket listener=adapter.listenUsingRfcommWithServiceRecord("SAP",RETURN_UUID);
        // If a stop arrived while the listener was being created, it is closed here instead of
        // being published. Once it is published, shutdown's closeListener can close it, which ends
        // acceptReturn's blocking accept.
        synchronized(this){if(stopped){listener.close();return;}returnServer=listener;}
        events.diagnostic("Stage 1: legacy return listener ready (service 2).");
        // accept blocks, so it gets its own thread while this thread blocks in connect and reads.
        new Thread(()->acceptReturn(listener),"Gear360ReturnListener").start();
        BluetoothSocket outgoing=device.createRfcommSocketToServiceRecord(OUTGOING_UUID);
        try{handoff.outgoing(outgoing);socket=outgoing;events.diagnostic("Opening outgoing camera service 1.");outgoing.connect();if(!stopped)readLink(outgoing,false);}
        catch(IOException e){
            if(stopped)return;
            // Once a handshake frame has been handled, or the return socket is already in use,
            // there is nothing left to fall back to, so the error ends the session.
            if(handshakeStarted||returnPath)throw e;
            events.diagnostic("Outgoing link ended before handshake: "+safeError(e)+"; received bytes="+receivedBytes);
            events.diagnostic("Waiting up to 15 seconds for the selected camera's return connection.");
            // A null result means no return socket was handed over within 15 seconds, and that
            // ends the session.
            BluetoothSocket returned=handoff.await(15_000L);
            if(stopped)return;
            if(returned==null)throw new IOException("No camera return connection arrived. Share diagnostics; leave the camera paired.");
            // receivedBytes restarts, so diagnostics from here on count only the return link.
            returnPath=true;socket=returned;receivedBytes=0;readLink(returned,true);
        }
    }catch(SecurityException e){if(!stopped)events.lost("Bluetooth permission is unavailable. Allow Nearby devices for Gear360Remote, then retry.");}
    catch(Exception e){if(!stopped)events.lost("Direct connection stopped: "+e.getClass().getSimpleName()+" - "+safeError(e)+" (path="+(returnPath?"return":"outgoing")+", received bytes="+receivedBytes+")");}
    catch(LinkageError e){if(!stopped)events.lost("Authentication library is incompatible with this phone: "+e.getClass().getSimpleName()+". Share diagnostics.");}
    finally{if(authentication!=null)authentication.close();shutdown();}}

    /**
     * Accepts connections until one comes from the selected device, closing any from other
     * devices. After offering that socket to handoff it returns whether or not the offer was
     * taken, and the finally block closes the listener. An error is logged only while returnServer
     * still points to this listener, so a close made through closeListener, which nulls the field
     * first, stays silent.
     */
    private void acceptReturn(BluetoothServerSocket listener){try{while(!stopped){BluetoothSocket accepted=listener.accept();if(!device.equals(accepted.getRemoteDevice())){ReturnConnection.closeQuietly(accepted);events.diagnostic("Ignored a return connection from a different device.");continue;}if(handoff.offer(accepted))events.diagnostic("Selected camera returned on service 2; switching Bluetooth sockets.");return;}}
        catch(IOException | SecurityException e){if(!stopped&&returnServer==listener)events.diagnostic("Return listener stopped: "+safeError(e));}
        finally{ReturnConnection.closeQuietly(listener);}}

    /**
     * Replaces any run of six colon-separated hex pairs in an exception message with a
     * placeholder, so device addresses never appear in diagnostics.
     */
    private String safeError(Exception e){String m=e.getMessage();return m==null?"no detail":m.replaceAll("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}","[address]");}

    /**
     * Nulling the field before closing lets acceptReturn ignore the exception that the close
     * causes.
     */
    private void closeListener(){BluetoothServerSocket listener=returnServer;returnServer=null;ReturnConnection.closeQuietly(listener);}
    /**
     * On the first frame, handoff.commit must accept this socket. If the other socket has already
     * been chosen, the IOException thrown here reaches run before handshakeStarted is set, and run
     * then falls back to awaiting the return socket. Each packet is read with the current
     * framing.checksum(), so the switch to CRC after authentication applies from the next packet
     * on.
     */
    private void readLink(BluetoothSocket s,boolean accepted)throws IOException{output=s.getOutputStream();checksum=false;events.diagnostic("Stage 2: "+(accepted?"camera return":"outgoing")+" Bluetooth link open; waiting for handshake.");FilterInputStream raw=new FilterInputStream(s.getInputStream()){
        @Override public int read()throws IOException{int v=in.read();if(v>=0)receivedBytes++;return v;}
        // Only bytes actually read are counted; end of stream leaves receivedBytes unchanged.
        @Override public int read(byte[]b,int o,int l)throws IOException{int n=in.read(b,o,l);if(n>0)receivedBytes+=n;return n;}
    };while(!stopped){byte[] frame=DirectProtocol.readPacket(raw,framing.checksum());if(!described){if(!handoff.commit(s))throw new IOException("Switching to camera return socket");handshakeStarted=true;closeListener();handshake(frame);}else if(!authenticated){events.diagnostic("Authentication message="+(frame[0]&0xff)+", bytes="+frame.length);byte[] response=authentication.accept(frame);if(response!=null){raw(response);Arrays.fill(response,(byte)0);events.diagnostic("Authentication response sent; waiting for verified camera confirmation.");}
                // verified becomes true only after the confirmation message. Sending the response
                // alone therefore never turns on CRC framing or starts services.
                if(authentication.verified()){framing.authenticated(authentication);checksum=framing.checksum();authenticated=true;events.diagnostic("Transport framing activated after authentication: length CRC and payload CRC="+checksum);events.diagnostic("Stage 3b: camera authentication verified.");startServices();}}else receiveFrame(frame);}}

    /**
     * Synchronized so that send on a caller thread and replies on the reader thread never
     * interleave packet bytes. Any write after a stop fails.
     */
    private synchronized void raw(byte[] bytes)throws IOException{if(stopped||output==null)throw new IOException("Connection closed");output.write(DirectProtocol.packet(bytes,framing.checksum()));output.flush();}
    /**
     * The +2 matches the two-byte session header that receiveFrame strips from incoming frames.
     */
    private void data(int session,byte[] message)throws IOException{if(message.length+2>mtu)throw new IOException("Camera message exceeds negotiated limit");raw(DirectProtocol.frame(session,message));}

    // Handshake types: 5 legacy description, 1/19 probe, 2/3/20 offer, 4 confirmation, 8 rejection.
    private void handshake(byte[] p)throws IOException{if(p.length==0)throw new IOException("Empty handshake");int type=p[0]&0xff;events.diagnostic("Handshake message "+type+", bytes="+p.length);if(type==5){DirectProtocol.Peer remote=DirectProtocol.Peer.parse(p);version=remote.version;mtu=remote.mtu;framing.negotiate(version,remote.clMode);events.diagnostic("Camera description: protocol=0x"+Integer.toHexString(version)+", checksum mode="+(remote.checksum?1:0));
             events.diagnostic("Camera numeric limits: software=0x"+Integer.toHexString(remote.software)+", config="+remote.config+", APDU="+remote.apdu+", sessions="+remote.sessions+", timeout="+remote.timeout+", TL="+remote.tlMode+", window="+remote.window+", CL="+remote.clMode);
             events.diagnostic("Reply settings: selecting CL="+remote.clMode+" for transport, TL=0; authentication remains plain until verified.");
             // The reply is written before ready runs. ready then accepts only version 513, so
             // only a description of version 0x201 continues to authentication.
             raw(DirectProtocol.legacyReply(remote,peer));checksum=false;ready();}
        else if(type==2||type==3||type==20){DirectProtocol.Peer remote=DirectProtocol.parseOffer(p);version=Math.min(remote.version,type==20?771:770);mtu=remote.mtu;
            if(type==20){raw(DirectProtocol.offer(21,version,mtu,peer));ready();}
            else if(type==2){raw(DirectProtocol.offer(3,version,mtu,peer));expectedConfirm=4;}
            else{if(remote.checksum)throw new IOException("Camera requires unsupported negotiated checksum mode");raw(new DirectProtocol.Writer().u8(4).u16(version).u16(513).u8(0).toByteArray());ready();}}
        else if(type==1||type==19){DirectProtocol.Reader r=new DirectProtocol.Reader(p);r.u8();int v=r.u16();r.skip(36);if(v<770)throw new IOException("Invalid probe version");version=Math.min(v,type==19?771:770);
            if(type==19)raw(new DirectProtocol.Writer().u8(22).u16(version).u16(513).u8(3).toByteArray());
            else{raw(DirectProtocol.offer(2,version,mtu,peer));expectedConfirm=4;}}
        else if(type==4&&expectedConfirm==4){DirectProtocol.Reader r=new DirectProtocol.Reader(p);r.u8();int v=r.u16();r.u16();int apdu=r.u8();if(apdu!=0||v!=version)throw new IOException("Camera did not accept the direct handshake ("+apdu+")");ready();}
        else if(type==8)throw new IOException("Camera rejected handshake, reason="+(p.length>1?p[1]&0xff:-1));else throw new IOException("Unsupported camera handshake "+type+". Share diagnostics");}
    /**
     * A new CameraAuthentication is built with both Bluetooth addresses each time a handshake
     * completes.
     */
    private void ready()throws IOException{described=true;
        events.diagnostic("Stage 3: handshake reply sent; transport protocol=0x"+Integer.toHexString(version)+", packet limit="+mtu+", checksum="+checksum);
        if(version!=513)throw new IOException("Gear360Remote authentication currently supports the SM-C200 legacy protocol 0x201 only");
        authentication=new CameraAuthentication(new NativeAuthentication(device.getAddress(),phoneAddress));
        events.diagnostic("Stage 3a: waiting for camera authentication request; service discovery is gated until confirmation.");}

    /**
     * For versions of 771 or higher, discovery goes straight to querying on session 1020.
     * Otherwise a discovery service request is sent on session 1023, and the camera's answer is
     * handled in service.
     */
    private void startServices()throws IOException{if(!authenticated)throw new IOException("Camera authentication not verified");events.diagnostic("Stage 4a: sending discovery service request on session 1023; CRC="+framing.checksum()+", channel=255, QoS=3/1/3.");if(version>=771){capabilitySession=1020;query();}else{data(DirectProtocol.CONTROL,DirectProtocol.serviceRequest(DirectProtocol.CAPEX,65535,65535,new int[]{900},new int[]{255}));events.diagnostic("Discovery service request sent; waiting for camera response.");}}

    /**
     * Header layout: the top three bits of byte 0 must be zero, bit 0x10 marks a control frame,
     * and the session number is the low four bits of byte 0 followed by the top six bits of byte
     * 1. The low two bits of byte 1 are the fragment field. Example: bytes 0x0F,0xFC give session
     * (15<<6)|63 = 1023 with fragment 0.
     */
    private void receiveFrame(byte[] frame)throws IOException{if(frame.length<3)throw new IOException("Truncated transport frame");if((frame[0]&0xE0)!=0)throw new IOException("Unsupported transport version");int session=((frame[0]&0x0F)<<6)|((frame[1]&0xFC)>>>2);int fragment=frame[1]&3;if((frame[0]&0x10)!=0){events.diagnostic("Transport control frame on session "+session+", bytes="+frame.length);return;}if(fragment!=0)throw new IOException("Fragmented camera frame requires further protocol work");byte[] message=Arrays.copyOfRange(frame,2,frame.length);
        // Session 1023 carries service requests and replies, session capabilitySession carries
        // discovery records, and mapped sessions carry socket text.
        events.diagnostic("Received data frame: session="+session+", bytes="+message.length+", message="+(message[0]&0xff));if(session==DirectProtocol.CONTROL)service(message);else if(session==capabilitySession)capability(message);else{Integer ch=channels.get(session);if(ch!=null){String value=SocketPayload.decode(message);events.diagnostic("Decoded socket message: channel="+ch+", text bytes="+(message.length-1));events.received(ch,value);}else events.diagnostic("Unmapped camera session "+session+", bytes="+message.length);}}

    /**
     * Handles type 1 (a service request from the camera) and type 2 (an acknowledgement of this
     * agent's own request). An acknowledgement is accepted only when it exactly matches what was
     * sent: discovery on 65535/65535 with session 900, or camera channels 901-903 with remoteAgent
     * and initiator 100. Those sessions map to channels 204, 222 and 230, and 901 becomes the
     * command session.
     */
    private void service(byte[] message)throws IOException{int type=message[0]&0xff;if(type==1||type==2){DirectProtocol.Service r=DirectProtocol.Service.parse(message);boolean discovery=DirectProtocol.CAPEX.equals(r.profile),camera=DirectProtocol.CAMERA.equals(r.profile);events.diagnostic("Service "+((discovery?"discovery":camera?"camera":"other"))+", message="+type+", status="+r.status);
        // The response is sent before any rejection is thrown, so the camera learns the status of
        // 1 before the link ends. In a camera request, channel 204 marks the command session and
        // channel 255 marks the discovery session.
        if(type==1){events.diagnostic("Service request IDs: acceptor="+r.acceptor+", initiator="+r.initiator+", channels="+r.sessions.length);for(int i=0;i<r.sessions.length;i++)events.diagnostic("Requested channel="+r.channels[i]+", session="+r.sessions[i]+", QoS="+r.qos[i]+"/"+r.dataRate[i]+"/"+r.trafficClass[i]+", payload tag="+r.payload[i]);String reject=ServiceAcceptance.rejection(r,capabilitySession,channels.keySet());data(DirectProtocol.CONTROL,DirectProtocol.serviceResponse(r,reject==null?0:1));if(reject!=null)throw new IOException("Service request declined: "+reject);int discoverySession=-1,commandSession=-1;for(int i=0;i<r.sessions.length;i++){if(r.channels[i]==204)commandSession=r.sessions[i];if(r.channels[i]==255)discoverySession=r.sessions[i];}events.diagnostic("Stage 5: accepted "+(discovery?"discovery":"camera")+" service request; acknowledged "+r.sessions.length+" channels.");if(discovery){capabilitySession=discoverySession;query();}else{for(int i=0;i<r.sessions.length;i++)channels.put(r.sessions[i],r.channels[i]);opened(commandSession);}}
        else{if(r.status!=0)throw new IOException("Camera declined "+(discovery?"discovery":"control")+" service ("+r.status+")");if(discovery&&r.acceptor==65535&&r.initiator==65535&&Arrays.equals(r.sessions,new int[]{900})){capabilitySession=900;query();}else if(camera&&requestedCamera&&r.acceptor==remoteAgent&&r.initiator==DirectProtocol.LOCAL&&Arrays.equals(r.sessions,new int[]{901,902,903})){channels.put(901,204);channels.put(902,222);channels.put(903,230);opened(901);}else throw new IOException("Unexpected service acknowledgement");}
    }else throw new IOException("Unsupported camera service message "+type+". Share diagnostics");}

    /**
     * DirectProtocol.query is told whether the version is below 0x300.
     */
    private void query()throws IOException{events.diagnostic("Stage 4: exchanging camera service records.");data(capabilitySession,DirectProtocol.query(version<0x300));}

    /**
     * Types 1 and 5 are answered with this side's capabilities. Types 2 and 6 are searched for the
     * camera's agent ID, and the first time one is found the three camera command channels are
     * requested once. After that, requestedCamera blocks any repeat.
     */
    private void capability(byte[] message)throws IOException{int type=message[0]&0xff;events.diagnostic("Discovery message "+type+", bytes="+message.length);
        if(type==1||type==5)data(capabilitySession,DirectProtocol.capabilities(message,version));
        else if(type==2||type==6){int remote=DirectProtocol.cameraAgent(message);if(remote<0){events.diagnostic("Camera control service not advertised yet. Keep Gear 360 Manager mode active.");return;}if(!requestedCamera&&command<0){requestedCamera=true;remoteAgent=remote;events.diagnostic("Stage 5: requesting camera command channels.");data(DirectProtocol.CONTROL,DirectProtocol.serviceRequest(DirectProtocol.CAMERA,remote,DirectProtocol.LOCAL,new int[]{901,902,903},new int[]{204,222,230}));}}
        else events.diagnostic("Discovery update not used.");}

    /**
     * Only the first call fires connected. Later calls just replace the command session.
     */
    private void opened(int session){boolean first=command<0;command=session;if(first){events.diagnostic("Stage 6: camera command channel acknowledged.");events.connected();}}
    /**
     * Sends on whichever session the last opened call set.
     */
    public synchronized void send(String value)throws IOException{if(command<0)throw new IOException("Camera channel not open");data(command,SocketPayload.encode(value));}
    /**
     * Sets stopped first, so that reader and accept failures caused by the closes below are not
     * reported as losses.
     */
    public void shutdown(){stopped=true;closeListener();handoff.close();socket=null;}
    public interface Events{void connected();void received(int channel,String json);void lost(String reason);void diagnostic(String message);}
}
