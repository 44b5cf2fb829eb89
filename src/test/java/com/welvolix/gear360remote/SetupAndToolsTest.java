/*
 * Taps the launch screen's setup and tool buttons under Robolectric and checks what each one
 * starts: document pickers, a settings intent, dialogs and the manual screen. Each test gets a
 * fresh Harness. nextActivity takes the last started intent off the activity's shadow, so each
 * intent can be read only once, and waitForDialog polls until the newest AlertDialog has the given
 * title. Several tests drive the activity through Harness.set, Harness.get and Harness.call using
 * member names as strings, so renaming those members breaks the tests rather than the build.
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The setup, device and support jobs of the launch screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupAndToolsTest {
    private Harness app;

    @Before public void launch() {
        app = new Harness();
    }

    private Intent nextActivity() {
        // getNextStartedActivity removes the intent it returns, unlike peekNextStartedActivity,
        // which the diagnostics test uses while waiting.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private void waitForDialog(String title) throws Exception {
        // Checks both that a dialog exists and that its title matches, because an earlier dialog
        // may still be the latest one.
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
    }

    @Test public void importRefusesAFileThatIsNotTheManagerApk() throws Exception {
        app.tap("Import Gear 360 Manager APK");
        Intent picker = nextActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://com.example.documents/document/manager.apk");
        // The picked URI only yields a short text, so it cannot be a valid APK.
        shadowOf(app.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("not an apk".getBytes(StandardCharsets.UTF_8)));
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // The wait ends when the import button is enabled again, and only then is the status read.
        app.waitFor(() -> app.button("Import Gear 360 Manager APK").isEnabled(), 5000);
        assertEquals("Cannot import this file. Choose the original Samsung Gear 360 Manager 1.5.00.1 APK.", app.text("status"));
        assertFalse(CameraSetup.ready());
    }

    @Test public void findListsOnlyNewCamerasAndConnectWaitsForSetup() throws Exception {
        app.tap("Find My Gear 360");
        // In this state the first tap only opens the document picker, so scanning is switched on
        // directly to let ACTION_FOUND broadcasts through.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextActivity().getAction());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Harness.set(app.activity, "scanning", true);
        // Three broadcasts: the camera, a device named Headphones, and the camera again with the
        // same address.
        for (String[] found : new String[][]{{"AA:BB:CC:DD:EE:01", "Gear 360 (ABCD)"}, {"AA:BB:CC:DD:EE:02", "Headphones"}, {"AA:BB:CC:DD:EE:01", "Gear 360 (ABCD)"}}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(found[0]);
            shadowOf(device).setName(found[1]);
            app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.idle();
        // One row remains: the repeated address is dropped and the other device is left out.
        assertEquals(1, ((android.view.ViewGroup) Harness.get(app.activity, "devices")).getChildCount());
        assertNull(app.button("Connect: Headphones"));
        app.tap("Connect: Gear 360 (ABCD)");
        // Connect, like Find, opens the document picker here.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextActivity().getAction());
    }

    @Test public void phoneAddressIsCheckedAndSaved() throws Exception {
        app.tap("Phone Bluetooth Address");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // This address is refused: the field gets an error and the dialog stays open.
        input.setText("02:00:00:00:00:00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getError());
        assertTrue(dialog.isShowing());
        // Surrounding spaces and lower-case hex are accepted; the saved value is trimmed and
        // upper-cased in the activity's private preferences.
        input.setText(" 1a:2b:3c:4d:5e:6f ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1A:2B:3C:4D:5E:6F", app.activity.getPreferences(Activity.MODE_PRIVATE).getString("phoneBluetoothAddress", ""));
    }

    @Test public void bluetoothSettingsOpen() throws Exception {
        app.tap("Bluetooth Settings");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
    }

    @Test public void manualShowsThePagesOfTheBundledPdf() throws Exception {
        app.tap("User's Manual");
        Intent manual = nextActivity();
        assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
        // ManualActivity is built from the intent the tap started, so it gets the same extras.
        ManualActivity screen = Robolectric.buildActivity(ManualActivity.class, manual).setup().get();
        TextView label = (TextView) Harness.get(screen, "label");
        ImageView image = (ImageView) Harness.get(screen, "image");
        Button next = (Button) Harness.get(screen, "next");
        // Each page change is checked by waiting on the image's content description before the
        // label is read; the bundled PDF has two pages.
        app.waitFor(() -> "User's Manual Page 1".contentEquals(String.valueOf(image.getContentDescription())), 5000);
        assertEquals("User's Manual | Page 1 Of 2", label.getText().toString());
        next.performClick();
        app.waitFor(() -> "User's Manual Page 2".contentEquals(String.valueOf(image.getContentDescription())), 5000);
        assertEquals("User's Manual | Page 2 Of 2", label.getText().toString());
        // On the last page Next is disabled, while Prev still goes back to page 1.
        assertFalse(next.isEnabled());
        ((Button) Harness.get(screen, "prev")).performClick();
        app.waitFor(() -> "User's Manual Page 1".contentEquals(String.valueOf(image.getContentDescription())), 5000);
        assertEquals("User's Manual | Page 1 Of 2", label.getText().toString());
    }

    @Test public void diagnosticsReportIsCapturedAndSharedThroughTheSupportProvider() throws Exception {
        app.tap("Diagnostics");
        // Menu item 0 comes before the messages fed through the activity's receive method; only
        // what is received afterwards is expected in the report.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.idle();
        Harness.call(app.activity, "receive", 0xcc, "{\"properties\":{\"msgId\":\"info\",\"softap-ssid\":\"AP-Gear 360(ABCD)\",\"softap-psword\":\"secret123\"}}");
        // The hotspot password appears in the info message and again in a note field, so the check
        // below covers both places.
        Harness.call(app.activity, "receive", 0xcc, "{\"properties\":{\"msgId\":\"date-time-req\",\"note\":\"secret123\"}}");
        app.tap("Diagnostics");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitForDialog("Review Diagnostic Report");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 5000);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does, and its
        // stream URI must use the app's support authority.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri report = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.welvolix.gear360remote.support", report.getAuthority());
        String text;
        try (InputStream in = app.activity.getContentResolver().openInputStream(report)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The report keeps the message id, shows the note field as [note], and contains the
        // password nowhere.
        assertTrue(text, text.contains("Received date-time-req [note]"));
        assertFalse(text.contains("secret123"));
        try {
            // A fixed file name asked for directly is refused with FileNotFoundException; only the
            // URI handed out by sharing is served.
            app.activity.getContentResolver().openInputStream(Uri.parse("content://com.welvolix.gear360remote.support/last-diagnostics.txt"));
            fail("only shared reports are served");
        } catch (FileNotFoundException expected) {
        }

        app.tap("Diagnostics");
        // After item 3, item 2 gives the No Report Yet dialog instead of the review.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        app.tap("Diagnostics");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitForDialog("No Report Yet");
    }
}
