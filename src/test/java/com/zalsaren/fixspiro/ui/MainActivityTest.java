package com.zalsaren.fixspiro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaren.fixspiro.R;
import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context gives access to the Bluetooth system service and to the adapter's
     * shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.prepare();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * True once MainActivity has started the scan screen for a result, as Host.scanRequest then
     * returns that request.
     */
    private static boolean scanScreenRequested(MainActivity main) {
        return Host.scanRequest(main) != null;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Hands the device's advertisement to every registered LE scan callback; iterating over a copy
     * keeps the loop valid if a callback stops the scan while it is being called.
     */
    private ScanResult advertise(StandInSpirometer device) {
        ScanResult result = device.advertisement();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return result;
    }

    private static void tap(DeviceScanActivity scan, int position) {
        ListView list = scan.findViewById(R.id.scan_list);
        // performItemClick needs the row view, so it is built from the list's adapter at the same
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void launchShowsTitleAndEveryViewAndOpensTheScanScreen() {
        MainActivity main = Host.startApp().get();

        // The title carries the app name and version, and launching alone is enough to request the
        // scan screen.
        assertEquals("FixSpiro 2.2.2", main.getTitle().toString());
        for (int id : new int[]{R.id.download_progress, R.id.progress_indicator, R.id.data_value, R.id.csr_version_value,
                R.id.app_version, R.id.selected_ble_device, R.id.targetDevice, R.id.infoMessage, R.id.device_address,
                R.id.webview}) {
            assertNotNull(main.findViewById(id));
        }
        assertTrue(scanScreenRequested(main));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(adapter()).setEnabled(false);
        MainActivity main = Host.startApp().get();

        boolean asked = false;
        ShadowActivity.IntentForResult request;
        // Drains every pending request for a result, since the enable request need not be the
        // first one started.
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            asked |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction());
        }
        assertTrue(asked);
    }

    @Test
    public void locationPermissionIsAskedAndRefusalAlertsWhileGrantOpensTheScanScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Host.startApp().get();
        // With location denied, the app asks for it with request code 1 and holds the scan screen
        // back until it is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertFalse(scanScreenRequested(main));

        // A refusal shows the location-authorization alert and still opens no scan screen.
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.AuthorizzationLocationAlertTitle), shadowOf(alert).getTitle().toString());
        assertFalse(scanScreenRequested(main));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scanScreenRequested(main));
    }

    @Test
    public void scanScreenListsEachDeviceOnceAndReturnsTheTappedOneWithItsModelNumber() {
        StandInSpirometer first = Host.standIn("SM-0051234567", "00:80:25:00:00:01", "G1", "3.3");
        StandInSpirometer second = Host.standIn("SO-0041234567", "00:80:25:00:00:02", "S1", "3.7");
        second.setMesh(true);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        advertise(first);
        advertise(second);
        // The first device advertises twice yet fills one row, so the list holds one row per
        // device: two in all.
        advertise(first);
        assertEquals(2, ((ListView) scan.findViewById(R.id.scan_list)).getCount());

        BluetoothDevice remote = advertise(second).getDevice();
        // Row 1 is the second device, as rows follow the order in which devices first advertised.
        tap(scan, 1);
        // Tapping a row stops the scan before the model number is read.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(Host.pumpUntil(scan::isFinishing, 10000));
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("00:80:25:00:00:02", ((BluetoothDevice) result.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
        assertTrue(result.getBooleanExtra(DeviceScanActivity.MESH_DEVICE, false));
        assertEquals("S1", result.getStringExtra(DeviceScanActivity.MODEL_NUMBER));
        // The connection opened to read the model number is closed once the result is returned.
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void bootNameReturnsAtOnceWithAnEmptyModelNumberAndNoConnection() {
        // A name ending in "boot" finishes the scan screen at once with an empty model number and
        // opens no GATT connection.
        StandInSpirometer boot = Host.standIn("SpirobankSmartOXI boot", "00:80:25:00:00:03", "", "");
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        BluetoothDevice remote = advertise(boot).getDevice();
        tap(scan, 0);

        assertTrue(scan.isFinishing());
        assertEquals("", shadowOf(scan).getResultIntent().getStringExtra(DeviceScanActivity.MODEL_NUMBER));
        assertTrue(shadowOf(remote).getBluetoothGatts().isEmpty());
    }

    @Test
    public void backingOutOfTheScanScreenKeepsTheLastResultAndAResultWithoutDeviceClearsIt() {
        StandInSpirometer device = Host.standIn("SX-0061234567", "00:80:25:00:00:04", "S2", "4.2");
        MainActivity main = Host.startApp().get();
        // A device reporting version 4.2 has nothing to update, so the status settles on the
        // already-updated text.
        Host.choose(main, device);
        Host.pump(10000);
        assertEquals(main.getString(R.string.already_updated), text(main, R.id.data_value));

        main.setTarget(null);
        ShadowActivity.IntentForResult request = Host.scanRequest(main);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, request.intent).setup().get();
        // Backing out sets no result intent, and MainActivity keeps the last device and status.
        scan.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        assertNull(shadowOf(scan).getResultIntent());
        assertEquals(main.getString(R.string.already_updated), text(main, R.id.data_value));
        assertEquals("SX-0061234567", text(main, R.id.selected_ble_device));

        // A cancelled result carrying no device clears the selected device name and address.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("", text(main, R.id.selected_ble_device));
        assertEquals("", text(main, R.id.device_address));
    }

    @Test
    public void scanMenuWhileBusyAsksFirstAndYesRescansWhileBackMovesTheTaskToTheBack() {
        StandInSpirometer silent = Host.standIn("SM-0051234567", "00:80:25:00:00:05", "G1", "3.2");
        MainActivity main = Host.startApp().get();
        Host.choose(main, silent);
        // A silent device stops answering, so the update stays busy and the scan menu has to ask
        // first.
        silent.setSilent(true);
        Host.pump(1000);

        // Back sends the task to the background without finishing the activity, so a running
        // update is not torn down.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        assertTrue(shadowOf(main).clickMenuItem(R.id.start_scan));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sure_to_continue), shadowOf(confirm).getMessage().toString());
        assertFalse(scanScreenRequested(main));
        // Only the positive answer of the confirmation opens the scan screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(10);
        assertTrue(scanScreenRequested(main));
    }

    @Test
    public void scanResultsAreRoutedByNameAndModelNumber() {
        // Each row gives a name, a model number and the text that must appear in the GATT
        // callback's class name; the same "SO" prefix goes to DeviceManager with S3 but to
        // BtSmartService with S1, so the model number takes part in the choice.
        String[][] cases = {
                {"SX-0061234567", "S2", "DeviceManager"},
                {"SO-0041234567", "S3", "DeviceManager"},
                {"SE-0071234567", "G3", "DeviceManager"},
                {"SO-0041234567", "S1", "BtSmartService"},
                {"SM-0051234567", "G1", "BtSmartService"},
                {"Spiro BOOT", "", "BtSmartService"},
                {"NEW DEVICE", "G1", "BtSmartService"},
        };
        for (String[] routing : cases) {
            // Prepared again for each case so earlier devices and requests do not carry over.
            Host.prepare();
            StandInSpirometer device = Host.standIn(routing[0], "00:80:25:00:01:00", routing[1], "1.0");
            device.setSilent(true);
            MainActivity main = Host.startApp().get();
            ShadowActivity.IntentForResult request = Host.scanRequest(main);
            BluetoothDevice remote = adapter().getRemoteDevice(device.getAddress());
            Intent result = new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                    .putExtra(DeviceScanActivity.MODEL_NUMBER, routing[1]);
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
            Host.pump(100);

            // The last GATT opened for the device is the one the chosen route created.
            BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(shadowOf(remote).getBluetoothGatts().size() - 1);
            assertTrue(routing[0] + " " + routing[1],
                    shadowOf(gatt).getGattCallback().getClass().getName().contains(routing[2]));
        }
        Host.prepare();
        MainActivity main = Host.startApp().get();
        ShadowActivity.IntentForResult request = Host.scanRequest(main);
        BluetoothDevice boot = adapter().getRemoteDevice(Host.standIn("SmartoneOXI boot", "00:80:25:00:02:00", "", "").getAddress());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, boot).putExtra(DeviceScanActivity.MODEL_NUMBER, ""));
        // A name ending in "OXI boot" with an empty model number starts DfuService instead of
        // opening a GATT connection.
        assertEquals("com.zalsaren.fixspiro.DfuService",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void addressAfterBootIsTheLastByteMinusOne() {
        MainActivity main = Host.startApp().get();

        // Only the last byte changes: 0x10 minus one gives 0x0F, and 0x00 wraps around to 0xFF
        // instead of borrowing from the byte before it.
        assertEquals("AA:BB:CC:DD:EE:0F", main.getAddressAfterBoot("AA:BB:CC:DD:EE:10"));
        assertEquals("AA:BB:CC:DD:EE:FF", main.getAddressAfterBoot("AA:BB:CC:DD:EE:00"));
    }

    @Test
    public void onlyStatus133RetriesTheModelNumberConnectionAndAtMostFiveTimes() {
        StandInSpirometer silent = Host.standIn("SM-0051234567", "00:80:25:00:00:06", "G1", "3.3");
        silent.setSilent(true);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        BluetoothDevice remote = advertise(silent).getDevice();
        tap(scan, 0);
        assertEquals(1, shadowOf(remote).getBluetoothGatts().size());

        // A disconnect with status 8 is not retried, so the GATT count stays at one.
        shadowOf(remote).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        Host.pump(1000);
        assertEquals(1, shadowOf(remote).getBluetoothGatts().size());

        // Eight disconnects with status 133 lead to five retries and six GATTs in all; the
        // remaining three are not retried, the first GATT is closed, and the scan screen stays
        // open.
        for (int i = 0; i < 8; i++) {
            shadowOf(remote).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            Host.pump(600);
        }
        assertEquals(6, shadowOf(remote).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
        assertFalse(scan.isFinishing());
    }
}
