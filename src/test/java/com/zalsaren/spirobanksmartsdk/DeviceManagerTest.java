/*
 * Exercises DeviceManager's public calls against StandInSpirometer objects, recording each
 * callback as a string in events so that one list shows both order and count. setUp installs an
 * SM-protocol device with Bluetooth version 3.3 and application version 3.2, and connect() waits
 * until deviceConnected hands over the Device. The tests cover discovery preconditions, name
 * filtering, saving the last device, switching links, and a software update that either completes
 * or errors.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;

import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceManager's public calls against a stand-in spirometer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object per test, so events and connected start empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private Device connected;
    private DeviceManager manager;
    private StandInSpirometer spirometer;

    @Before
    public void setUp() {
        Host.prepare();
        manager = DeviceManager.getInstance(app);
        // The callback is set again in every setUp, replacing the one the instance held from an
        // earlier test.
        manager.setDeviceManagerCallback(new DeviceManagerCallback() {
            // Discovered devices are logged by advertised name and other events by a word, so the
            // name list and the precondition results share one list.
            @Override public void deviceDiscovered(DeviceInfo info) { events.add(info.getAdvertisementDataName()); }
            @Override public void bluetoothIsPoweredOff() { events.add("off"); }
            @Override public void accessFineLocationPermissionRequired() { events.add("permission"); }
            @Override public void locationEnabledRequired() { events.add("location"); }
            @Override public void deviceConnected(Device device) { connected = device; }
            @Override public void deviceDisconnected(Device device) { events.add("disconnected"); }
            @Override public void deviceConnectionFailed(DeviceInfo info) { events.add("failed " + info.getAddress()); }
        });
        spirometer = new StandInSpirometer("SM-0051234567", "C0:10:20:30:40:50").install();
        spirometer.setBluetoothVersion("3.3");
        spirometer.setApplicationVersion("3.2");
    }

    private Device connect() {
        // Clearing connected first makes pumpUntil wait for a new deviceConnected, not one from an
        // earlier connect.
        connected = null;
        manager.connect(app, new DeviceInfo(spirometer.getAddress(), spirometer.getName()));
        assertTrue(Host.pumpUntil(() -> connected != null, 20000));
        return connected;
    }

    /** a supported device once, others dropped; each missing precondition reaches its callback. */
    @Test
    public void discoveryReportsSupportedDevicesOnce() {
        StandInSpirometer headset = new StandInSpirometer("Headset", "C0:10:20:30:40:51").install();
        assertTrue(manager.startDiscovery(app));
        // The supported device advertises twice and the headset once, yet only one entry is
        // expected.
        for (StandInSpirometer device : Arrays.asList(spirometer, headset, spirometer)) Host.advertise(device);
        manager.stopDiscovery();
        // Location, permission and Bluetooth are turned off one after another, each keeping the
        // earlier ones off. The expected "location", "permission", "off" shows one callback per
        // call, with Bluetooth checked before permission and permission before location.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertFalse(manager.startDiscovery(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(manager.startDiscovery(app));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(manager.startDiscovery(app));
        // The callbacks may be posted, so the pump delivers them before the list is compared.
        Host.pump(100);
        assertEquals(Arrays.asList("SM-0051234567", "location", "permission", "off"), events);
    }

    @Test
    public void scanKeepsOnlySupportedNames() {
        List<String> names = new ArrayList<>();
        for (String model : "SM-001 SM-002 SM-005 SM*005 SM-009 SO-004 SO*004 SO-008 SC-004 SX-006 SX*006 SX-010 SE*007 SE-007 SE-011 MC-100".split(" ")) {
            // Each of the 16 prefixes gets a seven-digit suffix; the test expects exactly these 16
            // to be reported, in order.
            names.add(model + "1234567");
        }
        // These six names, among them empty and null, must all be rejected.
        names.addAll(Arrays.asList("SM-0031234", "xSM-0051234", "sm-0051234", "Spiro BOOT", "", null));
        assertTrue(manager.startDiscovery(app));
        for (int i = 0; i < names.size(); i++) {
            // The index becomes the last address byte, so each name sits on a distinct device.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C0:10:20:30:41:%02X", i));
            shadowOf(device).setName(names.get(i));
            // parseDevice is called directly, skipping advertising, so only the name decides.
            manager.parseDevice(device);
        }
        Host.pump(100);
        assertEquals(names.subList(0, 16), events);
    }

    /** connect saves the device as the last connected one; disconnect drops it. */
    @Test
    public void connectSavesLastDeviceAndDisconnectDropsIt() {
        assertNull(manager.getLastConnectedDeviceInfo(app));
        Device device = connect();
        assertSame(device, manager.getDeviceConnected());
        // The values set in setUp come back as software version 3.2 and Bluetooth version 3.3.
        assertEquals("3.2 3.3", device.getSoftwareVersion() + " " + device.getBluetoothVersion());
        DeviceInfo last = manager.getLastConnectedDeviceInfo(app);
        assertEquals("C0:10:20:30:40:50 SPIROBANK SMART 234567 5 SM-0051234567",
                last.getAddress() + " " + last + " " + last.getProtocol() + " " + last.getAdvertisementDataName());
        manager.disconnect();
        // disconnect completes later, so the test waits for the callback before checking
        // getDeviceConnected.
        assertTrue(Host.pumpUntil(() -> events.contains("disconnected"), 5000));
        assertNull(manager.getDeviceConnected());
    }

    /** Connecting to another device drops the link first; the new attempt still times out when it stalls. */
    @Test
    public void connectingWhileConnectedStillTimesOutTheNewAttempt() {
        connect();
        StandInSpirometer silent = new StandInSpirometer("SM-0051234568", "C0:10:20:30:40:52").install();
        silent.setSilent(true);
        // connect waits for the old link to go down, so it is called off the main thread
        new Thread(() -> manager.connect(app, new DeviceInfo(silent.getAddress(), silent.getName()))).start();
        // The event list is the failure message; a silent device must end in
        // deviceConnectionFailed within 60000 ms.
        assertTrue(events.toString(), Host.pumpUntil(() -> events.contains("failed C0:10:20:30:40:52"), 60000));
        // The old link's disconnect must come first, before the new attempt's failure.
        assertEquals("disconnected", events.get(0));
    }

    /** SDK side: the image goes over with progress, and the device comes back with its version. */
    @Test
    public void softwareUpdateRunsToCompletionWithProgress() {
        Device device = connect();
        List<String> progress = new ArrayList<>();
        // A status and value such as "UpdateInProgress 50.0" is stored as one string.
        device.addDeviceUpdateCallback((value, status, error) -> progress.add(status + " " + value));
        device.startSoftwareUpdateProcedure(app, image());
        // The update ends with the device dropping the link.
        assertTrue(Host.pumpUntil(() -> events.contains("disconnected"), 60000));
        assertTrue(progress.contains("UpdateInProgress 50.0"));
        assertEquals("UpdateComplete 100.0", progress.get(progress.size() - 1));
        // Reconnecting must report 3.3, taken from the VERSION line the image carries.
        assertEquals("3.3", connect().getSoftwareVersion());
        manager.disconnect();
    }

    /** SDK side: a device lost mid-update ends in UpdateError, also for a callback that removes itself. */
    @Test
    public void updateErrorReachesEachCallback() {
        Device device = connect();
        List<String> seen = new ArrayList<>();
        device.addDeviceUpdateCallback(new DeviceUpdateCallback() {
            @Override
            public void softwareUpdateProgress(float value, Device.UpdateStatus status, String error) {
                // The seen.isEmpty check makes the restart happen only once, the first time
                // progress reaches 20.
                if (value >= 20 && seen.isEmpty()) { // the device is lost
                    seen.add("restart");
                    spirometer.restart(StandInSpirometer.Mode.APPLICATION);
                }
                if (status == Device.UpdateStatus.UpdateError) {
                    // Removing itself inside the error callback must not keep the second callback
                    // from hearing the same error.
                    device.removeDeviceUpdateCallback(this);
                    seen.add(error);
                }
            }
        });
        device.addDeviceUpdateCallback((value, status, error) -> {
            if (status == Device.UpdateStatus.UpdateError) seen.add(status + " " + error);
        });
        device.startSoftwareUpdateProcedure(app, image());
        // Three entries are expected: the restart, the first callback's error text, and the second
        // callback's status with the text.
        assertTrue(Host.pumpUntil(() -> seen.size() == 3, 30000));
        assertEquals(Arrays.asList("restart", "Communication timed out", "UpdateError Communication timed out"), seen);
        // The interrupted update leaves the old version 3.2 in place.
        assertEquals("3.2", spirometer.getApplicationVersion());
    }

    private static byte[] image() {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        // "VERSION=3.3\n" is exactly 12 bytes, overwriting the start of the i * 31 pattern.
        System.arraycopy("VERSION=3.3\n".getBytes(), 0, image, 0, 12);
        return image;
    }
}
