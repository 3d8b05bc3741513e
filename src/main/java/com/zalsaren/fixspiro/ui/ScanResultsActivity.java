/*
 * Scans for Bluetooth LE devices from onResume until onPause or a row tap, filling the list from
 * the scan callback. The devices, meshFlags and adapter rows grow together in the same order, so a
 * tapped row's position picks both the device and its mesh flag. Subclasses supply
 * connectBluetooth; only the two-argument form is called here.
 */
package com.zalsaren.fixspiro.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalsaren.fixspiro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the named Bluetooth LE devices in range while shown, each once. A tap stops the scan and
 * hands the device to connectBluetooth. Leaving without a choice returns no data.
 */
public abstract class ScanResultsActivity extends Activity {
    /**
     * Service that a mesh device lists in its advertisement.
     */
    private static final ParcelUuid MESH_SERVICE = ParcelUuid.fromString("0000fef1-0000-1000-8000-00805f9b34fb");

    /**
     * Each index matches the same index in meshFlags and the adapter's rows, since onScanResult
     * appends to all three together.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<Boolean> meshFlags = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    protected abstract void connectBluetooth(BluetoothDevice device);

    protected abstract void connectBluetooth(BluetoothDevice device, boolean isMeshDevice);

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device seen again in later results is dropped, so each appears once; unnamed
            // devices are never listed.
            if (device.getName() == null || devices.contains(device)) return;
            ScanRecord record = result.getScanRecord();
            // A result may carry no scan record or no service list; either case leaves the device
            // flagged as not mesh.
            List<ParcelUuid> services = record == null ? null : record.getServiceUuids();
            devices.add(device);
            // Appended before the row is added, so the flag exists by the time the row can be
            // tapped.
            meshFlags.add(services != null && services.contains(MESH_SERVICE));
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_results);
        // Built in onCreate, which runs before onResume starts the scan, so the callback always
        // finds an adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.scan_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Stopped first, so no new rows arrive after a device is chosen.
            stopScan();
            connectBluetooth(devices.get(position), meshFlags.get(position));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on each resume: the scanner is null while Bluetooth is off.
        scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // With no scanner nothing is listed until a later resume finds Bluetooth on.
        if (scanner != null) scanner.startScan(scanCallback);
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    private void stopScan() {
        // The null check covers a resume that ran while Bluetooth was off.
        if (scanner != null) scanner.stopScan(scanCallback);
    }
}
