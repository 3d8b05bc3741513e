package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;

import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceManager's public calls against stand-in spirometers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private static final String ADDRESS = "C0:10:20:30:40:50";
    private static final String NAME = "SM-0051234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<DeviceInfo> discovered = new ArrayList<>();
    private Device connected;
    private DeviceManager manager;

    private final DeviceManagerCallback callback = new DeviceManagerCallback() {
        @Override public void deviceDiscovered(DeviceInfo deviceInfo) { discovered.add(deviceInfo); }
        @Override public void bluetoothIsPoweredOff() { events.add("bluetoothOff"); }
        @Override public void accessFineLocationPermissionRequired() { events.add("permission"); }
        @Override public void locationEnabledRequired() { events.add("location"); }
        @Override public void deviceConnected(Device device) { connected = device; }
        @Override public void deviceDisconnected(Device device) { events.add("disconnected"); }
    };

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // One class loader serves every test: forget the adapter and link of an earlier test.
        for (String name : new String[]{"bluetoothManager", "mBluetoothAdapter", "mBluetoothGatt"}) {
            Field field = DeviceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        manager = DeviceManager.getInstance(app);
        manager.disconnect();
        manager.setDeviceManagerCallback(callback);
    }

    @After
    public void tearDown() {
        manager.clearDeviceManagerCallbacks();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private StandInSpirometer standIn(String name, String address) {
        StandInSpirometer device = new StandInSpirometer(name, address).install();
        device.setModelNumber("G1");
        device.setBluetoothVersion("3.3");
        device.setApplicationVersion("3.2");
        return device;
    }

    private Device connect(StandInSpirometer device) {
        connected = null;
        manager.connect(app, new DeviceInfo(device.getAddress(), device.getName()));
        assertTrue(Host.pumpUntil(() -> connected != null, 20000));
        return connected;
    }

    /** J11: each supported device once, others dropped; each missing precondition reaches its callback. */
    @Test
    public void discoveryReportsSupportedDevicesOnceAndMissingPreconditions() {
        StandInSpirometer spirometer = standIn(NAME, ADDRESS);
        StandInSpirometer headset = standIn("Headset", "C0:10:20:30:40:51");
        assertTrue(manager.startDiscovery(app));
        for (int i = 0; i < 2; i++) {
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, spirometer.advertisement());
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, headset.advertisement());
            }
        }
        Host.pump(100);
        assertEquals(1, discovered.size());
        assertEquals(ADDRESS, discovered.get(0).getAddress());
        assertEquals("SPIROBANK SMART", discovered.get(0).getName());
        manager.stopDiscovery();
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(manager.startDiscovery(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(manager.startDiscovery(app));
        shadowOf(adapter()).setEnabled(false);
        assertFalse(manager.startDiscovery(app));
        Host.pump(100);
        assertEquals(Arrays.asList("location", "permission", "bluetoothOff"), events);
    }

    @Test
    public void scanKeepsOnlySupportedNames() {
        String[] supported = {"SM-001", "SM-002", "SM-005", "SM*005", "SM-009", "SO-004", "SO*004", "SO-008",
                "SC-004", "SX-006", "SX*006", "SX-010", "SE*007", "SE-007", "SE-011", "MC-100"};
        String[] others = {"Headset", "SM-003", "SO-005", "xSM-005", "sm-005", "Spiro BOOT", "", null};
        List<String> names = new ArrayList<>();
        for (String prefix : supported) names.add(prefix + "1234567");
        names.addAll(Arrays.asList(others));
        assertTrue(manager.startDiscovery(app));
        for (int i = 0; i < names.size(); i++) {
            BluetoothDevice device = adapter().getRemoteDevice(String.format("C0:10:20:30:41:%02X", i));
            shadowOf(device).setName(names.get(i));
            manager.parseDevice(device);
        }
        Host.pump(100);
        List<String> found = new ArrayList<>();
        for (DeviceInfo info : discovered) found.add(info.getAdvertisementDataName());
        assertEquals(names.subList(0, supported.length), found);
        manager.stopDiscovery();
    }

    /** J12: connect saves the device as the last connected one; disconnect drops it. */
    @Test
    public void connectSavesLastDeviceAndDisconnectDropsIt() {
        StandInSpirometer spirometer = standIn(NAME, ADDRESS);
        assertNull(manager.getLastConnectedDeviceInfo(app));
        Device device = connect(spirometer);
        assertSame(device, manager.getDeviceConnected());
        assertEquals("3.2", device.getSoftwareVersion());
        assertEquals("3.3", device.getBluetoothVersion());
        DeviceInfo last = manager.getLastConnectedDeviceInfo(app);
        assertEquals(ADDRESS, last.getAddress());
        assertEquals("SPIROBANK SMART 234567", last.toString());
        assertEquals("5", last.getProtocol());
        assertEquals(NAME, last.getAdvertisementDataName());

        manager.disconnect();
        assertTrue(Host.pumpUntil(() -> events.contains("disconnected"), 5000));
        assertNull(manager.getDeviceConnected());
    }

    /** J4, SDK side: the image goes over in pages with progress; the device restarts with its version. */
    @Test
    public void softwareUpdateRunsToCompletionWithProgress() {
        StandInSpirometer spirometer = standIn(NAME, ADDRESS);
        Device device = connect(spirometer);
        List<Float> progress = new ArrayList<>();
        List<Device.UpdateStatus> statuses = new ArrayList<>();
        device.addDeviceUpdateCallback((value, status, error) -> {
            progress.add(value);
            statuses.add(status);
        });
        device.startSoftwareUpdateProcedure(app, image("3.3"));
        assertTrue(Host.pumpUntil(() -> statuses.contains(Device.UpdateStatus.UpdateComplete), 60000));

        assertEquals(Device.UpdateStatus.UpdateComplete, statuses.get(statuses.size() - 1));
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        assertTrue(progress.contains(50f));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
            if (i < progress.size() - 1) assertEquals(Device.UpdateStatus.UpdateInProgress, statuses.get(i));
        }
        assertTrue(Host.pumpUntil(() -> events.contains("disconnected"), 5000));
        assertEquals("3.3", connect(spirometer).getSoftwareVersion());
        manager.disconnect();
        Host.pumpUntil(() -> manager.getDeviceConnected() == null, 5000);
    }

    /** J4, SDK side: a device lost mid-update ends in UpdateError, also for a callback that removes itself. */
    @Test
    public void updateErrorReachesEachCallback() {
        StandInSpirometer spirometer = standIn(NAME, ADDRESS);
        Device device = connect(spirometer);
        List<String> errors = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        device.addDeviceUpdateCallback(new DeviceUpdateCallback() {
            @Override
            public void softwareUpdateProgress(float value, Device.UpdateStatus status, String error) {
                progress.add(value);
                if (status == Device.UpdateStatus.UpdateError) device.removeDeviceUpdateCallback(this);
            }
        });
        device.addDeviceUpdateCallback((value, status, error) -> {
            if (status == Device.UpdateStatus.UpdateError) errors.add(error);
        });
        device.startSoftwareUpdateProcedure(app, image("3.3"));
        assertTrue(Host.pumpUntil(() -> !progress.isEmpty() && progress.get(progress.size() - 1) >= 20f, 30000));
        spirometer.restart(StandInSpirometer.Mode.APPLICATION);
        assertTrue(Host.pumpUntil(() -> !errors.isEmpty(), 30000));
        assertEquals(Arrays.asList("Communication timed out"), errors);
        assertEquals("3.2", spirometer.getApplicationVersion());
    }

    private static byte[] image(String version) {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        byte[] header = ("VERSION=" + version + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, image, 0, header.length);
        return image;
    }
}
