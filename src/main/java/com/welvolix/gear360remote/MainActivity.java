/*
 * Runs the whole camera remote: it builds its screen in code as numbered cards, finds the camera
 * over classic and LE Bluetooth, connects through CameraAgent, and exchanges JSON messages that
 * report mode, recording state, hotspot credentials and a service-description URL. Live view,
 * photo and video then run over the camera's Wi-Fi, through PreviewWifi, a VideoServiceTransport,
 * LivePreview and background threads. The main-thread handler owns most state. Every asynchronous
 * callback captures a session counter (generation, previewGeneration or scanGeneration) and drops
 * its work once that counter has moved on. The expected order is connect, status and info replies,
 * live-view command, hotspot join, video-service setup, decoder start, and then photo or video
 * commands.
 */
package com.welvolix.gear360remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes for the two permission prompts; onRequestPermissionsResult dispatches on them:
     * PERMISSION resumes beginScan, LOCATION resumes openLive.
     */
    private static final int PERMISSION = 10;
    private static final int LOCATION = 11;

    /**
     * Background threads post their results through this handler, so callbacks, state changes and
     * view updates run in order on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private LinearLayout section;
    /**
     * Colour that button() gives to new buttons; card() overwrites it for each section, so each
     * button takes the accent of the card created just before it.
     */
    private int accent = 0xff42d6c5;
    private LinearLayout devices;
    private TextView status;
    private TextView cameraStatus;
    private final PhotoCapacity photoCapacity = new PhotoCapacity();
    private final DiagnosticLog diagnosticLog = new DiagnosticLog();
    private Button diagnosticsButton;
    private final ExecutorService reportIO = Executors.newSingleThreadExecutor();
    /**
     * Debounced by note(): each new log line pushes this back 500 ms, and the snapshot is then
     * written on reportIO rather than on the main thread.
     */
    private final Runnable saveReport = () -> persistReport(diagnosticLog.snapshot());
    private TextView previewStatus;
    private Button scan;
    private BluetoothAdapter bluetooth;
    /**
     * Addresses already listed during the current scan, so a camera reported by the bonded list,
     * classic discovery and LE scan gets one button; cleared at the start of each scan.
     */
    private final Set<String> seen = new HashSet<>();
    private boolean scanning;
    /**
     * Bumped by every beginScan and every stopScan, so the 20-second timeout of an earlier scan
     * sees a different value and does nothing.
     */
    private int scanGeneration;
    private boolean destroyed;
    private CameraAgent agent;
    private Button liveButton;
    private Runnable connectionTimeout;
    private Runnable commandTimeout;
    private HandlerThread thread;
    private Handler worker;
    private String address = "";
    private boolean connected;
    private boolean busy;
    /**
     * Connection session counter, bumped only in disconnect. Agent events, sends, timeouts and
     * worker threads capture it and discard their work when it has changed; volatile because the
     * worker thread reads it inside send.
     */
    private volatile int generation;
    private String mode = "";
    private boolean wantPreview;
    private TextureView previewView;
    private LivePreview livePreview;
    private Surface previewSurface;
    /**
     * Decoder session counter, bumped by stopDecoder and startDecoder; LivePreview events and the
     * watchPreview poll compare against it so a stopped decoder cannot update the screen.
     */
    private int previewGeneration;
    private final PreviewProgress previewProgress = new PreviewProgress();
    private PreviewWifi previewWifi;
    private boolean wifiReady;
    private Network previewNetwork;
    private boolean videoServiceReady;
    private boolean cameraResponded;
    /**
     * Mode requested by changeMode; it becomes mode only when a cmd-rsp with r-code "100" arrives
     * while request kind 1 is pending, and is cleared either way.
     */
    private String pendingMode = "";
    /**
     * Free-form state: "recording" or "true" count as recording, "idle" or "false" as ready, and
     * anything else, such as "unknown" after disconnect or a failed video command, as merely
     * connected.
     */
    private String recording = "unknown";
    private String cameraWifiMac = "";
    private String cameraSsid = "";
    private String cameraPassword = "";
    private String descriptionHost = "";
    private String wifiHost = "";
    private Button setupButton;
    private VideoServiceTransport videoService;
    private Button photoMode;
    private Button videoMode;
    private Button photo;
    private Button record;
    private Button stop;
    private Button refresh;
    private boolean phoneInfoSent;
    /**
     * Kind of command awaiting a reply: 0 none, 1 mode change, 3 live view; receive also finishes
     * a pending kind 2 on shot responses. startCommand sets it and finishCommand, the timeout or
     * disconnect resets it to 0.
     */
    private int pendingCommand;
    /**
     * Cancellation token of the running photo, video or recovery thread. disconnect sets it to
     * true, and a thread's completion is applied only while this field still holds that thread's
     * own token, so a newer operation or a disconnect wins.
     */
    private AtomicBoolean operationCancelled;
    private URI videoPreviewUrl;
    private boolean previewForRecording;
    /**
     * Collector for the next widget-info-rsp record-state while a video stop checks whether the
     * camera is already idle; disconnect hands it "unknown" before dropping it.
     */
    private FreshRecordingStatus pendingVideoStopStatus;
    /**
     * Set by any video command; afterwards a stalled preview or a new openLive on live Wi-Fi goes
     * through recoverVideoPreview instead of a plain decoder start.
     */
    private boolean videoRecoveryNeeded;
    /**
     * Limits the automatic recovery after a preview stall to one attempt; reset each time Stop
     * Video is pressed.
     */
    private boolean previewRecoveryRetried;
    private String photoDescriptionUrl = "";

    /**
     * Scan results arrive off the main thread, so they are posted to ui before they touch seen and
     * the device list.
     */
    private final ScanCallback bleCallback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) {
            ui.post(() -> addDevice(result.getDevice()));
        }

        @Override public void onScanFailed(int code) {
            ui.post(() -> note("Bluetooth LE scan error: " + code));
        }
    };

    /**
     * Runs on the main thread: lists cameras found by classic discovery and tears down scanning
     * and the connection when the adapter reports STATE_OFF.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) addDevice(device);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                stopScan();
                disconnect();
                setStatus("Bluetooth is off. Enable it, then scan again.");
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Worker thread: send writes payloads here and the APK import runs here, keeping blocking
        // I/O off the main thread; onDestroy quits it.
        thread = new HandlerThread("CameraTransport");
        thread.start();
        worker = new Handler(thread.getLooper());
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        bluetooth = manager == null ? null : manager.getAdapter();

        getWindow().setStatusBarColor(0xff0b1424);
        getWindow().setNavigationBarColor(0xff0b1424);
        ScrollView body = new ScrollView(this);
        body.setFillViewport(true);
        body.setBackgroundColor(0xff0b1424);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(28));
        body.addView(root);
        setContentView(body);
        UiStyle.hero(this, root);
        // section is the container that text() and button() append to. card() replaces it with a
        // new card, so the order of the calls below decides which card each view lands in.
        section = root;
        status = text("Ready To Connect", 16, 0xffa9c0d5);

        card("01  /  CONNECTION", "Your Gear 360", 0xff42d6c5);
        text("Turn on the camera and select Gear 360 Manager from its Menu to pair.", 14, 0xffb0bfd3);
        // CameraSetup.ready() is checked right after, so the directory must be set first.
        CameraSetup.dir = getNoBackupFilesDir();
        setupButton = button("Import Gear 360 Manager APK", this::pickManager);
        if (CameraSetup.ready()) {
            setupButton.setVisibility(View.GONE);
        } else {
            status.setText("One-time setup: choose your original Samsung Gear 360 Manager 1.5.00.1 APK. Only the two verified camera components are kept on this phone.");
        }
        scan = button("Find My Gear 360", this::beginScan);
        devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        section.addView(devices);
        cameraStatus = text("Camera Not Connected", 14, 0xffb0bfd3);
        card("02  /  PREVIEW", "Live View", 0xff42d6c5);
        previewStatus = text("Open live view to see your camera.", 14, 0xffb0bfd3);
        // Fixed 190 dp height until the decoder reports stream dimensions and dimensions() resizes
        // it.
        previewView = newPreviewView();
        section.addView(previewView, new LinearLayout.LayoutParams(-1, dp(190)));
        liveButton = button("Open Live Camera View", this::openLive);
        button("Stop Live View", this::stopLive);
        text("Photos and videos save to the camera's SD card.", 13, 0xffb0bfd3);
        // PreviewWifi reports from its own threads; every event is posted to ui before it touches
        // state.
        previewWifi = new PreviewWifi(this, new PreviewWifi.Events() {
            @Override public void status(String message) {
                ui.post(() -> {
                    if (destroyed) return;
                    // Decoder-output and stream-HTTP messages go only to the log, so the preview
                    // label keeps its last user-facing status.
                    if (!message.startsWith("Decoder output") && !message.startsWith("Camera stream HTTP")) setPreviewStatus(message);
                    note(message);
                });
            }

            @Override public void ready(Network network, String host) {
                ui.post(() -> {
                    // The user may have stopped live view while Wi-Fi was connecting; the network
                    // is then ignored.
                    if (!wantPreview) return;
                    previewNetwork = network;
                    // A new network makes any earlier video-service transport stale, so service
                    // setup reruns on the next startDecoder.
                    videoService = null;
                    videoServiceReady = false;
                    wifiHost = host;
                    wifiReady = true;
                    // If device-desc-url has not yet supplied descriptionHost, the decoder is
                    // tried anyway after 5 seconds; the captured session stops that retry when the
                    // connection changed meanwhile.
                    int session = generation;
                    setPreviewStatus("Camera Wi-Fi connected. Waiting for video address...");
                    if (!descriptionHost.isEmpty()) startDecoder();
                    else ui.postDelayed(() -> {
                        if (session == generation && wantPreview) startDecoder();
                    }, 5000);
                });
            }

            @Override public void lost() {
                ui.post(() -> {
                    wifiReady = false;
                    videoService = null;
                    videoServiceReady = false;
                    // Losing the camera Wi-Fi ends the decoder and the video service, but
                    // wantPreview stays set, so the user has to stop live view explicitly.
                    stopDecoder();
                    setPreviewStatus("Camera Wi-Fi disconnected. Tap Stop live view, restart the camera, and reconnect before retrying.");
                });
            }
        });
        card("03  /  PHOTO", "Capture A Moment", 0xffb8a1ff);
        photoMode = button("Enable Photo Mode", () -> changeMode("Photo"));
        photo = button("Take Photo", () -> capture("capture"));
        card("04  /  VIDEO", "Record Every Angle", 0xffff9b82);
        videoMode = button("Enable Video Mode", () -> changeMode("Video"));
        record = button("Start Video", () -> capture("record"));
        stop = button("Stop Video", () -> capture("record stop"));
        card("05  /  SETTINGS", "Camera & Connection", 0xffe8c77b);
        button("Phone Bluetooth Address", () -> editPhoneAddress(null));
        button("Bluetooth Settings", () -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
        button("Camera Wi-Fi Connection", this::openHotspot);
        refresh = button("Refresh Camera Status", () -> send(Protocol.requestStatus()));
        button("Disconnect", this::disconnect);
        button("User's Manual", this::openManual);
        // Back to root so the signature and the Diagnostics button sit below the cards rather than
        // inside the last one.
        section = root;
        TextView signature = text("AppMaker  /  2026", 13, 0xff899db5);
        signature.setGravity(Gravity.CENTER);
        accent = 0xffe8c77b;
        diagnosticsButton = button("Diagnostics", this::showDiagnostics);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33, registerReceiver takes an explicit export flag.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(receiver, filter);
        if (CameraSetup.ready()) setStatus("Ready To Connect");
        updateControls();
    }

    /**
     * Converts dp to pixels and truncates; at density 2.625, dp(20) is 52.5 and becomes 52.
     */
    private int dp(int v) {return (int) (v * getResources().getDisplayMetrics().density);}

    /**
     * Starts a new card: stores its colour as accent, makes the card the current section, and adds
     * the small spaced number label and the larger title.
     */
    private void card(String number, String title, int color) {
        accent = color;
        section = UiStyle.card(this, root);
        TextView n = text(number, 11, color);
        n.setLetterSpacing(.14f);
        text(title, 22, 0xffffffff).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    private TextView text(String s, int sp, int color) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setFontFeatureSettings("kern");
        v.setPadding(0, dp(5), 0, dp(7));
        section.addView(v);
        return v;
    }

    private TextureView newPreviewView() {
        TextureView view = new TextureView(this);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The identity check ignores callbacks from a TextureView that replacePreviewView
                // has already swapped out.
                if (view == previewView) startDecoder();
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (view == previewView) stopDecoder();
                // Returning true lets the TextureView release its SurfaceTexture; stopDecoder
                // releases the Surface built on it.
                return true;
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Every drawn frame is reported to previewProgress, and watchPreview uses it to
                // detect stalls; the status and log line are written only when frame() returns
                // true.
                if (view == previewView && livePreview != null && previewProgress.frame(SystemClock.elapsedRealtime())) {
                    setPreviewStatus("LIVE - preview display updating");
                    note("Preview display confirmed: continuing surface updates.");
                }
            }
        });
        return view;
    }

    /**
     * Swaps in a new TextureView at the same index with the same layout params, giving the next
     * decoder a new surface; the old view's listener fails its identity check and stays silent.
     */
    private void replacePreviewView() {
        TextureView old = previewView;
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        ViewGroup.LayoutParams params = old.getLayoutParams();
        previewView = newPreviewView();
        parent.removeView(old);
        parent.addView(previewView, index, params);
        note("Preview recovery: created a fresh display surface.");
    }

    /**
     * Polls every 2 seconds while this decoder session is current, so stopDecoder ends the loop by
     * bumping previewGeneration. A stall counts only while the view is on screen and no command is
     * running.
     */
    private void watchPreview(int session) {
        ui.postDelayed(() -> {
            if (session != previewGeneration || destroyed || !wantPreview || livePreview == null) return;
            // getGlobalVisibleRect returns false when the preview is scrolled out of view; such a
            // pause is not treated as a stall.
            if (previewView.getGlobalVisibleRect(new Rect()) && !busy && previewProgress.stalled(SystemClock.elapsedRealtime())) {
                note("Preview display stopped updating; decoder output alone does not confirm live view.");
                stopDecoder();
                wantPreview = false;
                updateControls();
                // After a video command, one automatic recovery is tried if the camera is not
                // recording; the flag keeps a second stall from looping.
                boolean active = cameraRecording();
                if (videoRecoveryNeeded && !active && !previewRecoveryRetried) {
                    previewRecoveryRetried = true;
                    note("Retrying preview recovery once; no recording commands will be sent.");
                    recoverVideoPreview();
                    return;
                }
                setPreviewStatus(active ? "Preview stopped updating. Camera last confirmed RECORDING - tap Stop Video to finish." : "Preview stopped updating. Tap Open live camera view to recover.");
                return;
            }
            // No stall yet, so the check is scheduled again with the same session.
            watchPreview(session);
        }, 2000);
    }

    /**
     * Buttons in the device list always use the connection colour, whatever accent the current
     * card has set.
     */
    private Button addButton(LinearLayout s, String label, Runnable action) {
        return UiStyle.button(this, s, label, s == devices ? 0xff42d6c5 : accent, action);
    }

    private Button button(String label, Runnable action) {return addButton(section, label, action);}

    private void note(String text) {
        // note can be called from any thread and re-posts itself to the main thread; the copy is
        // needed because the lambda needs an effectively final value and text is reassigned below.
        if (Looper.myLooper() != Looper.getMainLooper()) { String copy = text; ui.post(() -> note(copy)); return; }
        if (destroyed) return;
        // Photo capacity is parsed from every message before the diagnostics check, so the camera
        // status line updates even when logging is off.
        if (photoCapacity.summary(text)) renderCameraStatus();
        if (!diagnosticLog.enabled()) return;
        // The hotspot password and SSID are masked before the line is stored, so the saved report
        // never holds them once they are known.
        if (!cameraPassword.isEmpty()) text = text.replace(cameraPassword, "[password]");
        if (!cameraSsid.isEmpty()) text = text.replace(cameraSsid, "[ssid]");
        diagnosticLog.add(text);
        // Debounce: a burst of notes causes a single report write, 500 ms after the last one.
        ui.removeCallbacks(saveReport);
        ui.postDelayed(saveReport, 500);
    }

    /**
     * True while the last known record state, from the camera ("true") or a video command
     * ("recording"), says the camera records.
     */
    private boolean cameraRecording() {
        return recording.equals("recording") || recording.equals("true");
    }

    private void renderCameraStatus() {
        if (cameraStatus == null) return;
        if (!connected) {
            cameraStatus.setText("Camera Not Connected\n" + photoCapacity.label());
            return;
        }
        // "Camera Connected", or for instance "Video Mode" once mode is known.
        String modeText = mode.isEmpty() ? "Camera Connected" : mode + " Mode";
        // With mode "Video" and recording "idle", the line reads "Video Mode  |  Ready".
        String state = cameraRecording()
                ? "Recording"
                : recording.equals("idle") || recording.equals("false") ? "Ready" : "Connected";
        cameraStatus.setText(modeText + "  |  " + state + "\n" + photoCapacity.label());
    }

    private void setStatus(String message) {
        status.setText(UiCopy.status(message));
    }

    private void setPreviewStatus(String message) {
        previewStatus.setText(UiCopy.preview(message));
    }

    /**
     * API 31 and later need the nearby-device permissions; older releases need fine location for
     * discovery. If any one is missing, the whole set is requested and false is returned, and the
     * result resumes beginScan.
     */
    private boolean permissions() {
        String[] need = Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : need) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(need, PERMISSION);
            return false;
        }
        return true;
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == PERMISSION) {
            for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) {
                setStatus("Nearby devices permission is needed. Allow it in this app's permissions, then try again.");
                return;
            }
            // An empty result array means the request was cancelled; the scan is not restarted.
            if (results.length > 0) beginScan();
        }
        if (code == LOCATION) {
            // A granted location permission retries openLive; a denial only updates the status.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) openLive();
            else setStatus("Precise location permission is required by this camera's Wi-Fi connection method. No location is recorded.");
        }
    }

    /**
     * Checks, in order, the one-time setup, busy, permissions, adapter presence and adapter state,
     * then clears the list and scans bonded, LE and classic devices for up to 20 seconds.
     */
    private void beginScan() {
        if (!CameraSetup.ready()) {
            pickManager();
            return;
        }
        if (busy) {
            note("Wait for the connection or camera command to finish before scanning again.");
            return;
        }
        if (!permissions()) return;
        if (bluetooth == null) {
            setStatus("This device has no Bluetooth adapter.");
            return;
        }
        try {
            // isEnabled can throw SecurityException when the nearby-device permission is revoked
            // after the check above.
            if (!bluetooth.isEnabled()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                return;
            }
        } catch (SecurityException e) {
            setStatus("Allow Nearby devices permission before enabling Bluetooth.");
            return;
        }
        if (connected || busy) disconnect();
        stopScan();
        // stopScan has just bumped the counter; the value captured after this increment belongs to
        // this scan alone, so any later stopScan disarms its timeout.
        int session = ++scanGeneration;
        devices.removeAllViews();
        seen.clear();
        scanning = true;
        scan.setEnabled(false);
        setStatus("Scanning for 20 seconds. Tap your camera below.");
        try {
            // Bonded devices are listed first, so a camera that is already paired appears without
            // waiting for discovery.
            for (BluetoothDevice b : bluetooth.getBondedDevices()) addDevice(b);
            if (bluetooth.getBluetoothLeScanner() != null) bluetooth.getBluetoothLeScanner().startScan(bleCallback);
            bluetooth.startDiscovery();
        } catch (SecurityException | IllegalStateException e) {
            note("Scan failed: " + e.getClass().getSimpleName());
            stopScan();
        }
        ui.postDelayed(() -> {
            if (scanning && session == scanGeneration) {
                stopScan();
                setStatus(seen.isEmpty() ? "No Gear 360 found. Check camera pairing mode and try again." : "Scan complete. Tap your Gear 360 above.");
            }
        }, 20000);
    }

    /**
     * Keeps named devices whose lowercase name contains "gear" or "sm-c200". Because && binds
     * tighter than ||, seen.add runs only for matching names; a second report of the same address
     * returns false and is dropped.
     */
    private void addDevice(BluetoothDevice device) {
        if (!scanning) return;
        try {
            String name = device.getName();
            if (name == null) {
                return;
            }
            String lower = name.toLowerCase(Locale.US);
            if (!lower.contains("gear") && !lower.contains("sm-c200") || !seen.add(device.getAddress())) {
                return;
            }
            addButton(devices, "Connect: " + name, () -> connect(device))
                    .setEnabled(!busy && !connected);
            note("Found a camera candidate.");
        } catch (SecurityException e) {
            note("Bluetooth permission was revoked.");
        }
    }

    private void stopScan() {
        // Bumping the counter disarms the 20-second timeout of the scan being stopped.
        scanGeneration++;
        scanning = false;
        if (scan != null) scan.setEnabled(true);
        try {
            if (bluetooth != null) {
                bluetooth.cancelDiscovery();
                BluetoothLeScanner s = bluetooth.getBluetoothLeScanner();
                if (s != null) {
                    s.stopScan(bleCallback);
                }
            }
        } catch (SecurityException | IllegalStateException ignored) {
        }
    }

    /**
     * Edits and saves the phone's own Bluetooth address. When selected is set, the connection to
     * that camera resumes after a valid save.
     */
    private void editPhoneAddress(BluetoothDevice selected) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("AA:BB:CC:DD:EE:FF");
        input.setTextColor(Color.WHITE);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setText(getPreferences(MODE_PRIVATE).getString("phoneBluetoothAddress", ""));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Phone Bluetooth Address")
                .setMessage("On your phone: Settings > About phone > Status information > Bluetooth address. Keep Bluetooth on. Enter that address here, not the camera address or IMEI. It is saved only on this phone.")
                .setView(input).setPositiveButton("Save", null).setNegativeButton("Cancel", null)
                .setNeutralButton("Phone Information", (d, w) -> startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))).create();
        // The Save listener is replaced after the dialog is shown, so invalid input leaves the
        // dialog open with an error instead of closing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // phoneAddress normalises the text or throws IllegalArgumentException, whose
                // message is shown on the field.
                String normalized = CameraAuthentication.phoneAddress(input.getText().toString());
                getPreferences(MODE_PRIVATE).edit().putString("phoneBluetoothAddress", normalized).apply();
                dialog.dismiss();
                if (selected != null) connect(selected);
            } catch (IllegalArgumentException e) {
                input.setError(e.getMessage());
            }
        }));
        dialog.show();
    }

    /**
     * Opens the Bluetooth connection through CameraAgent. It refuses while busy or connected and
     * needs a valid saved phone address; a 45-second timeout aborts a connection that never opens.
     */
    private void connect(BluetoothDevice device) {
        if (!CameraSetup.ready()) {
            pickManager();
            return;
        }
        if (busy) {
            note("Connection or camera command is already in progress. Please wait; Connect was not restarted.");
            return;
        }
        if (connected) {
            note("Camera is already connected.");
            return;
        }
        // An empty or invalid saved address opens the editor, which calls connect again with this
        // device after saving.
        String phone = getPreferences(MODE_PRIVATE).getString("phoneBluetoothAddress", "");
        try {
            phone = CameraAuthentication.phoneAddress(phone);
        } catch (IllegalArgumentException ignored) {
            editPhoneAddress(device);
            return;
        }
        stopScan();
        // disconnect bumps generation, so the session captured next matches only this agent's
        // callbacks.
        disconnect();
        int session = generation;
        busy = true;
        updateControls();
        setStatus("Connecting - please wait up to 45 seconds. Keep the camera in Gear 360 Manager mode. An already paired camera may show no pairing prompt.");
        connectionTimeout = () -> {
            if (session == generation && !connected) {
                disconnect();
                setStatus("Direct connection timed out. Tap Share diagnostics so we can identify the stage that failed.");
            }
        };
        ui.postDelayed(connectionTimeout, 45000);
        agent = new CameraAgent(device, phone, new CameraAgent.Events() {
            // Agent events arrive on its own threads; each is posted to ui and checked against the
            // session.
            public void connected() {
                ui.post(() -> {
                    if (session != generation) return;
                    MainActivity.this.connected = true;
                    busy = false;
                    ui.removeCallbacks(connectionTimeout);
                    setStatus("Camera service channel opened. Checking camera response...");
                    updateControls();
                    // The first status request; receive sets cameraResponded on a recognised
                    // reply, and the 12-second check below only reports when none has arrived.
                    send(Protocol.requestStatus());
                    ui.postDelayed(() -> {
                        if (session == generation && !cameraResponded) setStatus("Bluetooth channel opened, but no valid camera status arrived. Share diagnostics.");
                    }, 12000);
                });
            }

            public void received(int channel, String json) {
                ui.post(() -> { if (session == generation) MainActivity.this.receive(channel, json); });
            }

            public void lost(String reason) {
                ui.post(() -> {
                    if (session == generation) {
                        disconnect();
                        setStatus(reason);
                    }
                });
            }

            public void diagnostic(String message) {
                ui.post(() -> { if (session == generation) note(message); });
            }
        });
        agent.start();
    }

    /**
     * Captures the agent and session on the main thread, then writes on the worker thread. If a
     * disconnect happens before the worker runs, the session check skips the write.
     */
    private void send(JSONObject message) {
        CameraAgent active = agent;
        int session = generation;
        if (active == null || !connected) {
            note("Command not sent: camera disconnected.");
            return;
        }
        String payload = message.toString();
        note("Sending " + Protocol.summary(message));
        worker.post(() -> {
            try { if (session == generation) active.send(payload); }
            catch (Exception e) { ui.post(() -> { if (session == generation) { disconnect(); setStatus("Send failed. Camera state is unknown; check its screen."); } }); }
        });
    }

    /**
     * Handles JSON messages from the camera. Only channel 0xcc is parsed, and each msgId updates
     * status, mode, credentials, URLs or the pending command. updateControls runs after every
     * parsed message.
     */
    private void receive(int channel, String json) {
        if (channel != 0xcc) {
            note("Received camera data on channel " + channel);
            return;
        }
        try {
            JSONObject message = new JSONObject(json);
            // getJSONObject throws JSONException when properties is missing; such messages are
            // logged by length only.
            JSONObject properties = message.getJSONObject("properties");
            String id = properties.optString("msgId");
            // Any of these four replies proves the camera answers, which unlocks the mode and
            // capture controls.
            if (Arrays.asList("info", "widget-info-rsp", "widget-info-update", "config-info").contains(id)) {
                cameraResponded = true;
                setStatus("Camera is responding. Ready to test live view.");
            }
            note("Received " + Protocol.summary(message));
            switch (id) {
                // The camera asks for the time, and the reply carries the phone's current clock
                // and default time zone.
                case "date-time-req" -> send(Protocol.clock(new Date(), TimeZone.getDefault()));
                case "widget-info-req" -> { send(Protocol.phoneStatus()); send(Protocol.requestStatus()); }
                case "widget-info-rsp","widget-info-update" -> {
                    // Record state and capacity are read from list.items; either level may be
                    // absent, and then only the phone-info step below runs.
                    JSONObject value = properties.optJSONObject("list") == null ? null : properties.optJSONObject("list").optJSONObject("items");
                    if (value != null) {
                        String state = Protocol.description(value, "record-state");
                        // Only a full widget-info-rsp, the reply to requestStatus, answers a
                        // pending stop check; an unsolicited update does not.
                        if (pendingVideoStopStatus != null && "widget-info-rsp".equals(id)) {
                            pendingVideoStopStatus.accept(state);
                            note("Video: fresh Bluetooth record-state=" + pendingVideoStopStatus.state());
                        }
                        // An empty record-state keeps the previous value.
                        if (!state.isEmpty()) recording = state;
                        photoCapacity.widget(value);
                        renderCameraStatus();
                    }
                    // Phone info is sent once per connection; disconnect resets the flag.
                    if (!phoneInfoSent) { phoneInfoSent = true; send(Protocol.phoneInfo(Build.MODEL)); }
                }
                case "info" -> {
                    note("Camera model: " + Protocol.description(properties, "model-name") + " | Firmware: " + Protocol.description(properties, "model-version"));
                    // Hotspot SSID and password come only from this message; openLive refuses
                    // until both exist.
                    cameraWifiMac = Protocol.description(properties, "wifi-direct-mac");
                    cameraSsid = Protocol.description(properties, "softap-ssid");
                    cameraPassword = Protocol.description(properties, "softap-psword");
                }
                case "device-desc-url" -> {
                    try {
                        // The service-description URL is the precondition for photo capture, video
                        // commands and video-service setup; a parse failure clears it so those
                        // stay blocked.
                        photoDescriptionUrl = CameraPhoto.local(Protocol.description(properties, "url")).toString();
                        note("Photo: camera service-description URL available.");
                    } catch (Exception e) {
                        photoDescriptionUrl = "";
                        note("Photo: invalid service-description URL.");
                    }
                    try {
                        String host = new java.net.URL(Protocol.description(properties, "url")).getHost();
                        if (host.matches("[0-9.]+")) { descriptionHost = host; note("Camera supplied its local video address."); startDecoder(); }
                    } catch (Exception e) { note("Camera sent an unrecognized device description address."); }
                }
                case "config-info" -> {
                    JSONObject functions = properties.optJSONObject("functions");
                    JSONObject items = functions == null ? null : functions.optJSONObject("items");
                    // The value under key "7" of functions.items is taken as the confirmed camera
                    // mode.
                    JSONObject item = items == null ? null : items.optJSONObject("7");
                    if (item != null) { mode = item.optString("value", ""); setStatus("Camera ready. Confirmed mode: " + mode); }
                }
                case "cmd-req" -> {
                    JSONObject action = properties.optJSONObject("action");
                    JSONObject values = action == null ? null : action.optJSONObject("items");
                    if (values != null) {
                        String value = Protocol.description(values, "mode");
                        // Both key casings are accepted for the reported mode.
                        if (value.isEmpty()) value = Protocol.description(values, "Mode");
                        if (!value.isEmpty()) { mode = value; setStatus("Camera reports mode: " + mode); }
                    }
                }
                case "cmd-rsp" -> {
                    // A cmd-rsp is matched to whichever command kind is pending.
                    if (pendingCommand == 1) {
                        // Only r-code "100" with a requested mode updates mode; the request is
                        // finished either way.
                        if ("100".equals(Protocol.description(properties, "r-code")) && !pendingMode.isEmpty()) { mode = pendingMode; setStatus("Camera acknowledged " + mode + " mode."); }
                        pendingMode = ""; finishCommand();
                    } else if (pendingCommand == 3) {
                        JSONObject result = properties.optJSONObject("result");
                        String description = result == null ? "" : result.optString("description");
                        // Other replies that arrive while live view is pending are skipped without
                        // finishing the command; break leaves the switch and updateControls still
                        // runs.
                        if (!"liveview".equals(description)) { note("Waiting for the live-view command response."); break; }
                        finishCommand();
                        // PreviewStart.accepts decides from the r-code, enum and description;
                        // wantPreview must also still be set, since the user may have stopped live
                        // view meanwhile.
                        if (PreviewStart.accepts(Protocol.description(properties, "r-code"), result.optString("enum"), description) && wantPreview) {
                            note("Live-view command accepted. Joining the camera hotspot.");
                            // Joining the hotspot leads to PreviewWifi's ready or lost event,
                            // which drives the decoder from here.
                            previewWifi.accessPoint(cameraSsid, cameraPassword);
                        } else {
                            stopLive();
                            setPreviewStatus("Camera declined live view. Restart the camera, reconnect, then try once.");
                            note("Live-view command declined; no Wi-Fi connection started.");
                        }
                        updateControls();
                        break;
                    }
                    else {
                        // With no command pending, a fresh status request brings mode and
                        // recording state up to date.
                        note("Mode command response received. Controls use the mode reported by the camera.");
                        send(Protocol.requestStatus());
                    }
                }
                case "remote-shot-rsp", "shot-rst" -> {
                    if (pendingCommand == 2) finishCommand();
                    String code = Protocol.description(properties, "r-code");
                    // r-code "100" means acknowledged; any other code is shown verbatim.
                    setStatus("100".equals(code) ? "Camera acknowledged the capture command. Verify on its screen." : "Camera capture response: " + code + ". Check diagnostics and the camera screen.");
                    send(Protocol.requestStatus());
                }
            }
            updateControls();
        } catch (JSONException e) {
            note("Unrecognized camera message; length=" + json.length());
        }
    }

    /**
     * Marks one command as in flight and arms a 12-second timeout, replacing any earlier one. On
     * timeout the busy state is cleared, and a pending live-view request also stops live view.
     */
    private void startCommand(int kind) {
        busy = true;
        pendingCommand = kind;
        updateControls();
        if (commandTimeout != null) ui.removeCallbacks(commandTimeout);
        commandTimeout = () -> {
            if (pendingCommand == 3) stopLive();
            busy = false;
            pendingCommand = 0;
            updateControls();
            setStatus("No command acknowledgement yet. Check the camera before retrying.");
        };
        ui.postDelayed(commandTimeout, 12000);
    }

    /**
     * Clears the pending command without updating the controls; receive calls updateControls after
     * its switch.
     */
    private void finishCommand() {
        busy = false;
        pendingCommand = 0;
        if (commandTimeout != null) ui.removeCallbacks(commandTimeout);
    }

    /**
     * Ignored when disconnected or busy; the requested mode is applied only on acknowledgement.
     */
    private void changeMode(String target) {
        if (!connected || busy) return;
        pendingMode = target;
        startCommand(1);
        send(Protocol.mode(target));
    }

    /**
     * A photo runs over the camera Wi-Fi with the preview network and the service-description URL,
     * so live view must be up first; record and stop go to videoCapture.
     */
    private void capture(String action) {
        if (!connected || busy) return;
        if (action.equals("capture")) {
            if (!wifiReady || previewNetwork == null || photoDescriptionUrl.isEmpty()) {
                setStatus("For photo capture, open live camera view first and wait for the picture, then tap Take photo.");
                return;
            }
            busy = true;
            updateControls();
            setStatus("Taking photo over camera Wi-Fi...");
            int session = generation;
            String description = photoDescriptionUrl;
            Network network = previewNetwork;
            // The token goes into both the local and the field, so the completion can tell whether
            // it is still the current operation.
            AtomicBoolean cancelled = operationCancelled = new AtomicBoolean();
            new Thread(() -> {
                String message;
                try {
                    PhotoHttp http = new PhotoHttp(network, description);
                    // Progress lines go to the log only while the connection session is unchanged;
                    // cancelled::get lets disconnect stop the capture.
                    message = CameraPhoto.take(description, http, cancelled::get, progress -> ui.post(() -> { if (session == generation) note(progress); }));
                } catch (Exception e) {
                    message = "Photo capture unconfirmed: " + e.getMessage() + ". Check the camera before retrying.";
                }
                String finished = message;
                ui.post(() -> {
                    // The result is applied only if neither a disconnect nor a newer operation has
                    // replaced this token.
                    if (session == generation && operationCancelled == cancelled) {
                        operationCancelled = null;
                        busy = false;
                        setStatus(finished);
                        updateControls();
                    }
                });
            }, "camera-photo").start();
            return;
        }
        videoCapture(action.equals("record"));
    }

    /**
     * Bridge through which CameraVideo, running on a background thread, switches the preview. Each
     * step runs on the main thread and is awaited on a latch with a timeout, so a stalled step
     * becomes an IOException instead of an endless wait.
     */
    private CameraVideo.Preview videoBridge(int session, AtomicBoolean cancelled) {
        return new CameraVideo.Preview() {
            @Override public void expectStopTransition() throws Exception {
                CountDownLatch done = new CountDownLatch(1);
                ui.post(() -> {
                    try { if (session == generation && livePreview != null) livePreview.expectStopTransition(); }
                    finally { done.countDown(); }
                });
                // Waits up to 3 seconds for the main thread to pass the notice to the current
                // decoder.
                if (!done.await(3, TimeUnit.SECONDS)) throw new IOException("Preview transition notification timed out");
            }
            @Override public void close() throws Exception { change(null, false); }
            @Override public void switchTo(URI url) throws Exception { change(url, false); }
            @Override public void prepareRecording(URI url) throws Exception { change(url, true); }

            // Two phases: stop the current decoder and wait until it has stopped, then point the
            // preview at url, or reset the display when url is null, and wait until the new stream
            // opens.
            private void change(URI url, boolean recording) throws Exception {
                CountDownLatch stopped = new CountDownLatch(1);
                AtomicReference<LivePreview> old = new AtomicReference<>();
                ui.post(() -> { try {
                    // A stale or cancelled step still counts the latch down in finally; old stays
                    // null, so no stop is awaited.
                    if (session != generation || cancelled.get() || destroyed) return;
                    note("Preview handoff: closing previous stream before replacement.");
                    old.set(livePreview);
                    stopDecoder();
                    wantPreview = false;
                } finally { stopped.countDown(); } });
                if (!stopped.await(3, TimeUnit.SECONDS)) throw new IOException("Preview close timed out");
                // awaitStopped returning false means the old decoder is still open, so the switch
                // is abandoned.
                if (old.get() != null && !old.get().awaitStopped()) throw new IOException("Previous decoder did not close");

                CountDownLatch switched = new CountDownLatch(1);
                AtomicReference<LivePreview> started = new AtomicReference<>();
                ui.post(() -> { try {
                    if (session != generation || cancelled.get() || destroyed) return;
                    note("Preview handoff: previous decoder closed; " + (url == null ? "resetting display" : "opening replacement stream"));
                    videoPreviewUrl = url;
                    previewForRecording = recording;
                    wantPreview = url != null;
                    // With no url the TextureView is rebuilt, giving the next preview a clean
                    // surface.
                    if (url == null) { replacePreviewView(); setPreviewStatus("Restoring preview after recording..."); }
                    if (url != null) { getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); startDecoder(); started.set(livePreview); }
                } finally { switched.countDown(); } });
                if (!switched.await(3, TimeUnit.SECONDS) || session != generation || cancelled.get()) throw new IOException("Preview switch cancelled");
                // startDecoder returns early while the surface is not yet available, so the start
                // is retried every 100 ms, up to 30 times (about 3 seconds).
                if (url != null && started.get() == null) for (int i = 0; i < 30 && started.get() == null && !cancelled.get(); i++) {
                    Thread.sleep(100);
                    CountDownLatch attempted = new CountDownLatch(1);
                    ui.post(() -> { try { if (session == generation && !cancelled.get()) { startDecoder(); started.set(livePreview); } } finally { attempted.countDown(); } });
                    if (!attempted.await(1, TimeUnit.SECONDS)) break;
                }
                // A recording stream only needs a connection; a normal preview must report ready.
                // On failure, the decoder started here is stopped only if it is still the current
                // one.
                if (url != null && (started.get() == null || (recording ? !started.get().awaitConnection() : !started.get().awaitReady())))
                { ui.post(() -> { if (session == generation && livePreview == started.get()) { stopDecoder(); wantPreview = false; updateControls(); } }); throw new IOException("Selected preview stream did not open"); }
            }
        };
    }

    /**
     * Closes the preview and lets CameraVideo.recover reopen it over the existing video service,
     * on a background thread with the same token rules as capture. A null message means success,
     * and the status is then left as is.
     */
    private void recoverVideoPreview() {
        if (!videoServiceReady || videoService == null) { setStatus("Open Live Camera View and wait for video service setup first."); return; }
        busy = true;
        updateControls();
        int session = generation;
        String description = photoDescriptionUrl;
        VideoServiceTransport transport = videoService;
        AtomicBoolean cancelled = operationCancelled = new AtomicBoolean();
        new Thread(() -> {
            String message = null;
            try {
                videoBridge(session, cancelled).close();
                CameraVideo.recover(description, transport, cancelled::get, value -> ui.post(() -> { if (session == generation) note(value); }), videoBridge(session, cancelled));
            }
            catch (Exception e) { message = "Preview recovery failed: " + e.getMessage(); }
            String finished = message;
            ui.post(() -> {
                if (session == generation && operationCancelled == cancelled) {
                    operationCancelled = null;
                    busy = false;
                    if (finished != null) setStatus(finished);
                    updateControls();
                }
            });
        }, "camera-preview-recovery").start();
    }

    /**
     * Starts or stops recording over the camera Wi-Fi. A stop first asks Bluetooth for a fresh
     * record state, and if the camera is already idle no Wi-Fi stop is sent.
     */
    private void videoCapture(boolean start) {
        if (!videoServiceReady || videoService == null) {
            setStatus("Open Live Camera View and wait for video service setup first.");
            return;
        }
        if (!wifiReady || previewNetwork == null || photoDescriptionUrl.isEmpty()) {
            setStatus("For recording, open live camera view first and wait for the picture. If already recording, use the camera shutter to stop.");
            return;
        }
        // A stop allows one more automatic preview recovery.
        if (!start) previewRecoveryRetried = false;
        videoRecoveryNeeded = true;
        busy = true;
        updateControls();
        setStatus(start ? "Starting Video; waiting for camera confirmation..." : "Stopping video over camera Wi-Fi...");
        int session = generation;
        String description = photoDescriptionUrl;
        VideoServiceTransport transport = videoService;
        AtomicBoolean cancelled = operationCancelled = new AtomicBoolean();
        // Only a stop creates the collector; receive fills it from the next widget-info-rsp.
        FreshRecordingStatus bluetoothStatus = start ? null : new FreshRecordingStatus();
        if (bluetoothStatus != null) {
            pendingVideoStopStatus = bluetoothStatus;
            note("Video: requesting fresh Bluetooth recording status before idle stop.");
            send(Protocol.requestStatus());
        }
        new Thread(() -> {
            String message;
            boolean success = false;
            boolean proven = false;
            try {
                // For a start, bluetoothStatus is null and this is false; for a stop, it waits up
                // to 3 seconds for an idle answer.
                boolean bluetoothIdle = bluetoothStatus != null && bluetoothStatus.awaitIdle(3, TimeUnit.SECONDS);
                if (cancelled.get()) throw new IOException("Video operation cancelled");
                CameraVideo.Result result;
                if (bluetoothIdle) {
                    result = new CameraVideo.Result(false, "Camera confirmed idle over Bluetooth. No Wi-Fi status query or StopRecord sent; preview left running.");
                } else {
                    if (bluetoothStatus != null) ui.post(() -> { if (session == generation) note("Video: Bluetooth did not confirm idle; retaining recording stop path."); });
                    result = CameraVideo.record(start, description, transport, cancelled::get,
                            progress -> ui.post(() -> { if (session == generation) note(progress); }), videoBridge(session, cancelled));
                }
                message = result.message;
                proven = result.recording;
                success = true;
            } catch (Exception e) { message = "Video command unconfirmed: " + e.getMessage() + ". Check the camera; use its shutter to stop if needed."; }
            boolean done = success;
            boolean active = proven;
            String finished = message;
            ui.post(() -> {
                if (session == generation && operationCancelled == cancelled) {
                    if (pendingVideoStopStatus == bluetoothStatus) pendingVideoStopStatus = null;
                    operationCancelled = null;
                    busy = false;
                    // Success with proven recording gives "recording", success without it gives
                    // "false", and an exception gives "unknown".
                    recording = done ? active ? "recording" : "false" : "unknown";
                    setStatus(finished);
                    updateControls();
                }
            });
        }, "camera-video").start();
    }

    /**
     * Recomputes every button from the connection, busy, mode and recording state. ready needs a
     * connection, a camera reply and no command in flight. Stop and refresh depend only on the
     * connection, so a recording can be stopped while another command is pending.
     */
    private void updateControls() {
        if (scan != null) scan.setEnabled(!busy && !scanning);
        if (devices != null) for (int i = 0; i < devices.getChildCount(); i++) devices.getChildAt(i).setEnabled(!busy && !connected);
        boolean ready = connected && cameraResponded && !busy;
        boolean active = cameraRecording();
        photoMode.setEnabled(ready && !active);
        videoMode.setEnabled(ready && !active);
        photo.setEnabled(ready && mode.equals("Photo") && !active);
        record.setEnabled(ready && mode.equals("Video") && !active);
        stop.setEnabled(connected);
        refresh.setEnabled(connected);
        // Live view can be opened only when ready and not already requested.
        liveButton.setEnabled(ready && !wantPreview);
    }

    /**
     * Requests coarse and fine location together; the answer comes back under LOCATION, which
     * retries openLive.
     */
    private boolean previewPermission() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
            return false;
        }
        return true;
    }

    /**
     * Opens live view. If Wi-Fi is already joined it restarts the decoder, or runs a recovery
     * after a video command. Otherwise it sends the live-view command and waits for the camera to
     * accept it before joining the hotspot.
     */
    private void openLive() {
        if (!connected) { setStatus("Connect the camera before opening live view."); return; }
        if (wantPreview) { note("Live-view connection is already active. Wait for the Wi-Fi prompt."); return; }
        if (busy) { setStatus("Wait for the camera command to finish."); return; }
        if (!previewPermission()) return;
        // WPA passphrases are at least 8 characters, so a shorter password means the credentials
        // are not usable yet.
        if (cameraSsid.isEmpty() || cameraPassword.length() < 8) {
            setPreviewStatus("Camera hotspot details have not arrived. Reconnect the camera before retrying.");
            return;
        }
        if (wifiReady && videoRecoveryNeeded) { recoverVideoPreview(); return; }
        if (wifiReady) {
            wantPreview = true;
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateControls();
            startDecoder();
        } else {
            // stopLive clears wantPreview, so it is set again afterwards; the old description host
            // is dropped so a new one must arrive.
            descriptionHost = "";
            stopLive();
            wantPreview = true;
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setPreviewStatus("Waiting for the camera to accept live view...");
            // Kind 3 pairs the reply with the cmd-rsp branch and arms the 12-second timeout, which
            // stops live view if the camera never answers.
            startCommand(3);
            send(Protocol.liveView());
        }
    }

    private void openHotspot() {
        openLive();
    }

    /**
     * Does nothing unless a preview is wanted, Wi-Fi is up, the TextureView surface exists and no
     * decoder is running. Once the network and description URL are known, the video service is
     * prepared first and this method re-enters when setup is done.
     */
    private void startDecoder() {
        if (!wantPreview || !wifiReady || !previewView.isAvailable() || livePreview != null) return;
        if (previewNetwork == null || photoDescriptionUrl.isEmpty() || videoServiceReady) {
            // A LinkedHashSet keeps insertion order and drops duplicates, so when descriptionHost
            // equals wifiHost it is tried once and first.
            java.util.LinkedHashSet<String> endpoints = new java.util.LinkedHashSet<>();
            if (!descriptionHost.isEmpty()) endpoints.add(descriptionHost);
            if (!wifiHost.isEmpty()) endpoints.add(wifiHost);
            // The fixed fallback addresses depend on whether a Wi-Fi Network object exists.
            if (previewNetwork == null) { endpoints.add("192.168.49.1"); endpoints.add("192.168.49.10"); }
            else endpoints.add("192.168.107.1");
            previewSurface = new Surface(previewView.getSurfaceTexture());
            // A new decoder session; watchPreview and the events below are bound to it.
            int session = ++previewGeneration;
            previewProgress.reset(SystemClock.elapsedRealtime());
            watchPreview(session);
            livePreview = new LivePreview(new LivePreview.Events() {
                @Override public void status(String message) {
                    ui.post(() -> {
                        if (session != previewGeneration || destroyed) return;
                        if (!message.startsWith("Decoder output") && !message.startsWith("Camera stream HTTP")) setPreviewStatus(message);
                        note(message);
                    });
                }

                @Override public void ended() {
                    ui.post(() -> {
                        if (session != previewGeneration || destroyed) return;
                        stopDecoder();
                        wantPreview = false;
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        updateControls();
                        note("Preview ended. Open live camera view can refresh the camera state and stream.");
                    });
                }
                @Override public void dimensions(int width, int height) {
                    ui.post(() -> {
                        if (session != previewGeneration) return;
                        int available = previewView.getWidth();
                        // The height follows the stream's aspect ratio with a 100 dp floor; for
                        // example a 1080 px wide view and a 1920x960 stream give 1080*960/1920 =
                        // 540 px.
                        if (available > 0) { previewView.getLayoutParams().height = Math.max(dp(100), available * height / width); previewView.requestLayout(); }
                        note("Live stream dimensions: " + width + "x" + height);
                    });
                }
            });
            // A stream chosen by a video command replaces every candidate host.
            if (videoPreviewUrl != null) { endpoints.clear(); endpoints.add(videoPreviewUrl.getHost()); livePreview.select(videoPreviewUrl); }
            if (previewForRecording) livePreview.forRecordingStartup();
            setPreviewStatus("Opening camera video stream...");
            livePreview.start(new ArrayList<>(endpoints), previewNetwork, previewSurface);
            return;
        }
        // A service setup is already running; it restarts the decoder when done.
        if (videoService != null) return;
        VideoServiceTransport transport;
        try {
            // The HTTP client is built on the preview network's socket factory, so service calls
            // go over the camera Wi-Fi rather than the default network.
            transport = new VideoServiceTransport(new VideoHttp(previewNetwork.getSocketFactory(), photoDescriptionUrl,
                    line -> ui.post(() -> note(line))), line -> ui.post(() -> note(line)));
        } catch (Exception e) { setStatus("Video service setup failed: " + e.getMessage()); return; }
        videoService = transport;
        setPreviewStatus("Preparing camera services before opening live view...");
        Network network = previewNetwork;
        String description = photoDescriptionUrl;
        new Thread(() -> {
            String failure = null;
            // Constructing the Session performs the service discovery; the cancel supplier always
            // returns false, so only the checks after completion can discard the result.
            try { new CameraVideo.Session(description, transport, () -> false, line -> ui.post(() -> note(line))); }
            catch (Exception e) { failure = e.getMessage(); }
            String error = failure;
            ui.post(() -> {
                // The result is dropped if the activity is gone, another transport has replaced
                // this one, or the Wi-Fi network has changed.
                if (destroyed || videoService != transport || !Objects.equals(network, previewNetwork)) return;
                if (error != null) {
                    videoService = null;
                    wantPreview = false;
                    setStatus("Video service setup failed: " + error);
                    updateControls();
                    return;
                }
                videoServiceReady = true;
                note("Video services prepared before preview; video commands will reuse discovery.");
                // videoServiceReady is now true, so this call takes the decoder branch.
                startDecoder();
            });
        }, "camera-video-service-setup").start();
    }

    /**
     * Bumps previewGeneration first so late events from the old decoder are ignored. The Surface
     * is released on a separate thread only after the decoder has stopped, so the main thread
     * never blocks on it.
     */
    private void stopDecoder() {
        previewGeneration++;
        LivePreview preview = livePreview;
        Surface surface = previewSurface;
        livePreview = null;
        previewSurface = null;
        if (preview != null) {
            preview.stop();
            new Thread(() -> {
                try { preview.awaitStopped(); }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                finally { if (surface != null) surface.release(); }
            }, "preview-surface-release").start();
        } else if (surface != null) surface.release();
    }

    /**
     * Ends live view and leaves the camera Wi-Fi, dropping the network, video service and host.
     * The null checks skip UI updates when those views are absent.
     */
    private void stopLive() {
        // A pending live-view request is finished so busy is cleared.
        if (pendingCommand == 3) finishCommand();
        wantPreview = false;
        wifiReady = false;
        stopDecoder();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        previewNetwork = null;
        videoService = null;
        videoServiceReady = false;
        wifiHost = "";
        if (previewWifi != null) previewWifi.stop();
        if (previewStatus != null) setPreviewStatus("Live camera view stopped");
        if (liveButton != null) updateControls();
    }

    /**
     * Full reset. Waiting threads are released and cancelled first, live view and credentials are
     * cleared, generation is bumped so every captured callback drops its work, and then the agent
     * is shut down.
     */
    private void disconnect() {
        if (pendingVideoStopStatus != null) {
            pendingVideoStopStatus.accept("unknown");
            pendingVideoStopStatus = null;
        }
        if (operationCancelled != null) {
            operationCancelled.set(true);
            operationCancelled = null;
        }
        photoDescriptionUrl = "";
        videoPreviewUrl = null;
        previewForRecording = false;
        videoRecoveryNeeded = false;
        stopLive();
        cameraWifiMac = "";
        cameraSsid = "";
        cameraPassword = "";
        descriptionHost = "";
        generation++;
        cameraResponded = false;
        connected = false;
        busy = false;
        mode = "";
        pendingMode = "";
        recording = "unknown";
        phoneInfoSent = false;
        pendingCommand = 0;
        if (connectionTimeout != null) {
            ui.removeCallbacks(connectionTimeout);
        }
        if (commandTimeout != null) {
            ui.removeCallbacks(commandTimeout);
        }
        CameraAgent current = agent;
        agent = null;
        address = "";
        // The field is cleared before shutdown, so send already sees no agent.
        if (current != null) current.shutdown();
        photoCapacity.reset();
        cameraStatus.setText("Camera Not Connected");
        status.setText("Disconnected");
        updateControls();
    }

    private File reportFile() {
        return new File(getFilesDir(), "last-diagnostics.txt");
    }

    /**
     * reportIO is a single thread, so writes land in call order; clearing with "" after a pending
     * write leaves the file empty.
     */
    private void persistReport(String report) {
        reportIO.execute(() -> {
            try {
                java.nio.file.Files.write(reportFile().toPath(),
                        report.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        });
    }

    /**
     * Menu positions 0 to 3 map to start, stop, review and clear, in the order of the items array.
     */
    private void showDiagnostics() {
        String status = diagnosticLog.enabled() ? "ON for this session" : "OFF";
        new AlertDialog.Builder(this).setTitle("Diagnostics: " + status)
                .setItems(new String[]{"Start New Capture", "Stop Capture", "Review And Share", "Clear Saved Report"}, (d, value) -> {
                    if (value == 0) {
                        // The first log line records device make, model, Android release, API
                        // level and memory page size.
                        diagnosticLog.start("Gear 360 Camera App By AppMaker 2026 | 2026.2 | " + Build.MANUFACTURER + " " + Build.MODEL
                                + " | Android " + Build.VERSION.RELEASE
                                + " API " + Build.VERSION.SDK_INT + " | page bytes=" + Os.sysconf(OsConstants._SC_PAGESIZE));
                        diagnosticsButton.setText("Diagnostics");
                        // Saved at once, so a report file exists even before any event is logged.
                        saveReport.run();
                        new AlertDialog.Builder(this).setTitle("Diagnostics Enabled")
                                .setMessage("Repeat the action that caused the problem. Then return to Diagnostics, stop capture, and review your report. Capture turns off when the app restarts. Logs include device details and app events, not photos or videos. Nothing is sent automatically.")
                                .setPositiveButton("OK", null).show();
                    } else if (value == 1) {
                        diagnosticLog.stop();
                        diagnosticsButton.setText("Diagnostics");
                        ui.removeCallbacks(saveReport);
                        saveReport.run();
                        Toast.makeText(this, "Capture stopped. Your report is saved.", Toast.LENGTH_SHORT).show();
                    } else if (value == 2) {
                        reviewReport();
                    } else {
                        diagnosticLog.clear();
                        diagnosticsButton.setText("Diagnostics");
                        ui.removeCallbacks(saveReport);
                        // An empty file makes a later review report that nothing has been
                        // captured.
                        persistReport("");
                        Toast.makeText(this, "Saved report cleared.", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Close", null).show();
    }

    /**
     * Refuses while a command or recording is active. It stops capture, uses the in-memory log or
     * else the saved file read on reportIO, saves it again and shows it for sharing.
     */
    private void reviewReport() {
        if (busy || cameraRecording()) {
            setStatus("Finish the camera action and stop recording before sharing a report.");
            return;
        }
        diagnosticLog.stop();
        diagnosticsButton.setText("Diagnostics");
        ui.removeCallbacks(saveReport);
        String captured = diagnosticLog.snapshot();
        reportIO.execute(() -> {
            String value = captured;
            try {
                if (value.isEmpty() && reportFile().isFile()) {
                    value = new String(java.nio.file.Files.readAllBytes(reportFile().toPath()),
                            java.nio.charset.StandardCharsets.UTF_8);
                }
            } catch (IOException ignored) {}
            String report = value;
            ui.post(() -> {
                if (destroyed) return;
                if (report.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle("No Report Yet")
                            .setMessage("Start New Capture, repeat the problem, then return here.")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                persistReport(report);
                ScrollView scroll = new ScrollView(this);
                TextView content = new TextView(this);
                content.setText(report);
                content.setTextSize(12);
                content.setTextIsSelectable(true);
                content.setPadding(dp(16), dp(12), dp(16), dp(12));
                scroll.addView(content);
                LinearLayout form = new LinearLayout(this);
                form.setOrientation(LinearLayout.VERTICAL);
                // The scrolling report area is 320 dp tall or 40% of the screen height, whichever
                // is smaller.
                form.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(dp(320),
                        (int) (getResources().getDisplayMetrics().heightPixels * 0.4f))));
                new AlertDialog.Builder(this).setTitle("Review Diagnostic Report")
                        .setMessage("Send to " + SUPPORT_EMAIL + ". Review the captured details before sharing.")
                        .setView(form)
                        .setPositiveButton("Share Report", (d, w) -> shareReport(report))
                        .setNegativeButton("Close", null).show();
            });
        });
    }

    /**
     * Writes a copy under cache/reports with a random name, so earlier shares are not overwritten,
     * and shares it as a content URI under the package's ".support" authority. The ClipData and
     * the read-grant flag let the receiving app open the attachment.
     */
    private void shareReport(String report) {
        reportIO.execute(() -> {
            try {
                File directory = new File(getCacheDir(), "reports");
                directory.mkdirs();
                File file = new File(directory,
                        "gear360-report-" + UUID.randomUUID() + ".txt");
                java.nio.file.Files.write(file.toPath(),
                        report.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                Uri uri = Uri.parse("content://" + getPackageName() + ".support/" + file.getName());
                ui.post(() -> {
                    if (destroyed) return;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
                    share.putExtra(Intent.EXTRA_SUBJECT, "Gear 360 Camera App - Diagnostic Report");
                    share.putExtra(Intent.EXTRA_TEXT, "To: " + SUPPORT_EMAIL + "\n\nPlease describe what you tapped, what happened, and what the camera lights did. Phone model and app events are in the attached report.\n\nAttachment: " + file.getName());
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setClipData(ClipData.newRawUri("Diagnostic report", uri));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(share, "Send Diagnostic Report"));
                    } catch (ActivityNotFoundException e) {
                        new AlertDialog.Builder(this)
                                .setMessage("No sharing app is available. Install an email app, then share the saved report again.")
                                .setPositiveButton("OK", null).show();
                    }
                });
            } catch (IOException e) {
                ui.post(() -> Toast.makeText(this, "Could not prepare the report. Try again.", Toast.LENGTH_LONG).show());
            }
        });
    }

    private void openManual() {
        if (busy || cameraRecording()) {
            setStatus("Finish the camera action and stop recording before opening the manual.");
            return;
        }
        startActivity(new Intent(this, ManualActivity.class));
    }

    /**
     * Scanning stops whenever the activity leaves the foreground.
     */
    @Override protected void onPause() {stopScan(); super.onPause();}

    /**
     * Flushes a running diagnostics capture and stops the decoder; onStart restarts it.
     */
    @Override protected void onStop() {
        if (diagnosticLog.enabled()) {
            ui.removeCallbacks(saveReport);
            saveReport.run();
        }
        stopDecoder();
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        // startDecoder does nothing unless live view is still wanted and the Wi-Fi is up.
        if (previewView != null) startDecoder();
    }

    /**
     * disconnect runs before destroyed is set. After that, posted callbacks return early, pending
     * ones are removed, the worker quits after work already queued, and reportIO stops accepting
     * new tasks.
     */
    @Override protected void onDestroy() {
        disconnect();
        destroyed = true;
        if (previewWifi != null) previewWifi.release();
        ui.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        worker.post(thread::quitSafely);
        reportIO.shutdown();
        super.onDestroy();
    }

    private static final String SUPPORT_EMAIL = "support@mail.example";

    /**
     * Lets the user pick any file, since the APK's MIME type varies between providers; request
     * code 704 is matched in onActivityResult.
     */
    private void pickManager() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { startActivityForResult(request, 704); }
        catch (ActivityNotFoundException e) { status.setText("Open a file manager on this phone to select an APK."); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other requests, a cancelled picker and an empty result.
        if (code != 704 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Only content URIs are accepted; they are read through the ContentResolver.
        if (!"content".equals(uri.getScheme())) return;
        setupButton.setEnabled(false);
        status.setText("Checking your Gear 360 Manager APK...");
        // The APK is read and installed on the worker thread; the button stays disabled until it
        // fails or is hidden on success.
        worker.post(() -> {
            try (java.io.InputStream apk = getContentResolver().openInputStream(uri)) {
                CameraSetup.install(apk);
                ui.post(() -> {
                    if (!destroyed) {
                        setupButton.setVisibility(View.GONE);
                        status.setText("Setup complete. Tap Find My Gear 360.");
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (!destroyed) {
                        setupButton.setEnabled(true);
                        status.setText("Cannot import this file. Choose the original Samsung Gear 360 Manager 1.5.00.1 APK.");
                    }
                });
            }
        });
    }
}
