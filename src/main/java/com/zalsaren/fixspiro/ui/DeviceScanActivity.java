/*
 * Turns a device chosen from scan results into a RESULT_OK result carrying the device and its
 * model number. Devices whose names match a boot-mode pattern are returned at once with an empty
 * model number. Other devices are connected over GATT: the callback discovers services, reads the
 * model-number characteristic, closes the link and finishes. deviceToConnect and isMeshDevice are
 * stored first so that retries and the result intent can use them.
 */
package com.zalsaren.fixspiro.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

import com.zalsaren.fixspiro.AsyncUtility;
import com.zalsaren.fixspiro.FixSpiroConstants;

public class DeviceScanActivity extends ScanResultsActivity {
    private boolean isMeshDevice;
    private BluetoothDevice deviceToConnect;
    final static String MESH_DEVICE = "MESH_DEVICE";
    final static String MODEL_NUMBER = "MODEL_NUMBER";

    private final static String UUID_ServiceInfo = "0000180a-0000-1000-8000-00805f9b34fb";
    private final static String UUID_ModelNumber = "00002a24-0000-1000-8000-00805f9b34fb";

    @Override
    protected void connectBluetooth(BluetoothDevice device) {
        connectBluetooth(device, false);
    }

    @Override
    protected void connectBluetooth(BluetoothDevice device, boolean isMeshDevice) {
        deviceToConnect = device;
        this.isMeshDevice = isMeshDevice;

        // Each of these three checks returns without connecting, so boot-mode devices never get a
        // model number read.
        if (device.getName().matches(FixSpiroConstants.REGEX_BOOT_SPIROBANK_SMART)) {
            returnToMainActivity("");
            return;
        }

        if (device.getName().matches(FixSpiroConstants.REGEX_BOOT_SMART_ONE)) {
            returnToMainActivity("");
            return;
        }

        if (device.getName().matches(FixSpiroConstants.REGEX_BOOT_SPIROBANK_SMART_CSR)) {
            returnToMainActivity("");
            return;
        }

        connectToDevice();
    }

    private void connectToDevice() {
        // From API 23 the LE transport is requested explicitly; earlier releases only have the
        // overload without a transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceToConnect.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            deviceToConnect.connectGatt(this, false, gattCallback);
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Belongs to the callback field, so it counts status-133 retries across every connection
        // this activity makes and is never reset.
        private int disconnectCount = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a disconnect with status 133 is retried: the old client is closed and
                // connectToDevice runs again after 500 ms, at most five times (counts 0 to 4). Any
                // other disconnect, or a sixth 133, returns no result.
                if (status == 133) {
                    if (disconnectCount < 5) {
                        Log.d("DeviceScanActivity", "Retrying connection status 133");

                        disconnectCount++;
                        gatt.close();
                        AsyncUtility.doAfterDelay(500, () -> connectToDevice());
                    } else {
                        Log.e("DeviceScanActivity", "Maximum retries reached with status 133");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                // A read is requested for each matching characteristic; the value arrives
                // asynchronously in onCharacteristicRead.
                for (BluetoothGattService service : services) {
                    if (service.getUuid().toString().equals(UUID_ServiceInfo)) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (UUID_ModelNumber.equals(characteristic.getUuid().toString())) {
                                gatt.readCharacteristic(characteristic);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().toString().equals(UUID_ModelNumber)) {
                // getStringValue(0) decodes the characteristic value as a string starting at its
                // first byte.
                String modelNumber = characteristic.getStringValue(0);
                // Disconnects and closes the client before returning so the GATT link does not
                // outlive the activity.
                gatt.disconnect();
                gatt.close();
                returnToMainActivity(modelNumber);
            }
        }
    };

    /**
     * Puts the device, the mesh flag and the model number (empty for boot-mode devices) under the
     * keys above; finish then hands the intent back to the caller.
     */
    private void returnToMainActivity(String modelNumber) {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceToConnect);
        resultIntent.putExtra(MESH_DEVICE, isMeshDevice);
        resultIntent.putExtra(MODEL_NUMBER, modelNumber);

        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
