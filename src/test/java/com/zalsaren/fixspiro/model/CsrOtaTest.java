package com.zalsaren.fixspiro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsaren.fixspiro.R;
import com.zalsaren.fixspiro.ui.DeviceScanActivity;
import com.zalsaren.fixspiro.ui.MainActivity;
import com.zalsaren.stubs.CsrOtaPeer;
import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The Bluetooth-module update through MainActivity, OtaUpdateManager and a stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CsrOtaTest {

    @Before
    public void setUp() {
        // Resets the shared test host so each test starts with no installed devices or pending
        // activity requests.
        Host.prepare();
    }

    @After
    public void tearDown() {
        // The key-file tests write these two files; deleting both after every test keeps the
        // bundled defaults in force for the other tests.
        new File(OtaUpdateManager.USER_KEYS_CONFIGURATION).delete();
        new File(CsKeyXmlParser.CSKEY_XML_FILE).delete();
    }

    private static StandInSpirometer device(String name, String bluetoothVersion) {
        StandInSpirometer device = new StandInSpirometer(name, "00:1A:7D:DA:71:13");
        device.setModelNumber("G1");
        device.setBluetoothVersion(bluetoothVersion);
        device.setApplicationVersion("3.3");
        device.setCsBlockSupported(true);
        return device.install();
    }

    /** Starts the app, chooses the device and runs until the screen shows the message. */
    private static MainActivity run(StandInSpirometer device, int message) {
        // Fails unless the status text matches within 60000 ms of looper time; the extra 500 ms
        // lets updates that follow the message arrive before the caller asserts.
        MainActivity main = Host.startApp().get();
        assertTrue(Host.choose(main, device));
        String expected = main.getString(message);
        assertTrue(Host.pumpUntil(() -> text(main, R.id.data_value).equals(expected), 60000));
        Host.pump(500);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void write(String path, String text) throws IOException {
        // Creates the parent directory first, since the configured key-file path may point into a
        // directory that does not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }

    @Test
    public void bluetoothModuleBelow33_getsMergedImageWithProgress_withAndWithoutCsBlock() {
        // Runs the same update twice, with and without the CS block, and expects the same outcome
        // both times.
        for (boolean csBlock : new boolean[]{true, false}) {
            StandInSpirometer device = device("SM-0051234567", "3.2");
            device.setCsBlockSupported(csBlock);
            MainActivity main = run(device, R.string.update_completed);

            // The device takes only an image carrying its own keys, and then runs its version
            assertEquals("3.3", device.getBluetoothVersion());
            assertEquals(StandInSpirometer.Mode.APPLICATION, device.getMode());
            assertEquals(100, ((ProgressBar) main.findViewById(R.id.download_progress)).getProgress());
            // The screen still shows the version read before the update, 3.2, even though the
            // device now reports 3.3.
            assertEquals("3.2", text(main, R.id.csr_version_value));
            assertEquals(device.getAddress(), text(main, R.id.device_address));
        }
    }

    @Test
    public void currentVersions_showAlreadyUpdated() {
        // A Bluetooth version of 3.3 equals the image's version, so no transfer happens and the
        // device stays in application mode.
        StandInSpirometer device = device("SM-0051234567", "3.3");
        MainActivity main = run(device, R.string.already_updated);

        assertEquals("3.3", text(main, R.id.csr_version_value));
        assertEquals("3.3", text(main, R.id.app_version));
        assertEquals(StandInSpirometer.Mode.APPLICATION, device.getMode());
    }

    @Test
    public void newDevice_getsRefreshAndScanOpensAgain() {
        // An empty model number with this name makes the app refresh the device's attributes once
        // and then request the scan screen again, instead of running an update.
        StandInSpirometer device = device("NEW DEVICE", "3.3");
        device.setModelNumber("");
        MainActivity main = Host.startApp().get();
        assertTrue(Host.choose(main, device));

        assertTrue(Host.pumpUntil(() -> CsrOtaPeer.of(device).getRefreshCount() == 1, 30000));
        Host.pump(500);
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void userKeyFileWinsOverBundled_andConfirmation2RunsHostValidation() throws IOException {
        // A bootloader without the software-version characteristic that waits for validation
        StandInSpirometer device = device("SM-0051234567", "3.2");
        CsrOtaPeer.of(device).setBootloaderSoftwareVersion(null);
        CsrOtaPeer.of(device).setHostValidation(true);

        // Bundled userkey: confirmation 1, no validation, so the bootloader refuses the image
        run(device, R.string.update_completed);
        // The screen reports completion, but the device refused the image, so it keeps 3.2 and
        // stays in its bootloader.
        assertEquals("3.2", device.getBluetoothVersion());
        assertEquals(StandInSpirometer.Mode.CSR_BOOTLOADER, device.getMode());

        device.restart(StandInSpirometer.Mode.APPLICATION);
        // The user file overrides the bundled one; its userkey1 of 2 selects the confirmation that
        // answers the host-validation challenge, so the second run reaches 3.3.
        write(OtaUpdateManager.USER_KEYS_CONFIGURATION,
                "<userkeys><item key=\"userkey0\" value=\"1\"/><item key=\"userkey1\" value=\"2\"/></userkeys>");
        run(device, R.string.update_completed);
        assertEquals("3.3", device.getBluetoothVersion());
    }

    @Test
    public void cskeyFileIsReadForTheDeviceBuildId() throws IOException {
        // This build keeps its Bluetooth address elsewhere; only the file knows where
        StandInSpirometer device = device("SM-0051234567", "3.2");
        // Build 9 keeps its Bluetooth address at offset 100, not at 16 as the bundled database has
        // it for build 0, so the image only carries the right address when the file's entry for
        // build 9 is used.
        CsrOtaPeer.of(device).setBuildId(9);
        CsrOtaPeer.of(device).setKeyOffset(1, 100);
        write(CsKeyXmlParser.CSKEY_XML_FILE, "<cskeys><build id=\"0\"/><build id=\"9\">"
                + "<key name=\"BLUETOOTH_ADDRESS\" id=\"1\" offset=\"100\" length=\"6\"/>"
                + "<key name=\"ENCRYPTION_ROOT\" id=\"2\" offset=\"22\" length=\"16\"/>"
                + "<key name=\"IDENTITY_ROOT\" id=\"17\" offset=\"38\" length=\"16\"/>"
                + "<key name=\"CRYSTAL_TRIM\" id=\"18\" offset=\"54\" length=\"2\"/></build></cskeys>");

        run(device, R.string.update_completed);
        assertEquals("3.3", device.getBluetoothVersion());
    }

    @Test
    public void keyPastTheImageEnd_showsTheErrorAndFreesTheScan() throws IOException {
        StandInSpirometer device = device("SM-0051234567", "3.2");
        CsrOtaPeer.of(device).setBuildId(9);
        // An offset of 2000 lies past the image end, so merging fails before any transfer and the
        // device keeps 3.2.
        write(CsKeyXmlParser.CSKEY_XML_FILE, "<cskeys><build id=\"0\"/><build id=\"9\">"
                + "<key name=\"BLUETOOTH_ADDRESS\" id=\"1\" offset=\"2000\" length=\"6\"/></build></cskeys>");

        MainActivity main = run(device, R.string.error_message);
        assertEquals("3.2", device.getBluetoothVersion());
        // After the error the scan menu opens the scan screen directly, with no confirmation
        // dialog in the way.
        assertTrue(shadowOf(main).clickMenuItem(R.id.start_scan));
        assertEquals(DeviceScanActivity.class.getName(), Host.scanRequest(main).intent.getComponent().getClassName());
    }
}
