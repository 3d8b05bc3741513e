/*
 * Serialises GATT work for a single link. connect stores the two handlers and opens the link, and
 * a connected state starts service discovery. The public request methods append to a FIFO that
 * processNext drains only while no request is running. Every GATT callback is moved to the main
 * looper and dropped unless its BluetoothGatt is still mGatt, so the queue, mCurrentRequest and
 * mRefreshDone are changed on the main thread once events arrive. A read, write or
 * descriptor-write callback finishes the running request through completeRequest, which posts the
 * release behind the result message. refresh(true) marks the following discovery as the one after
 * a cache refresh.
 */
package com.zalsaren.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that owns the GATT link to one device. GATT requests run one at a time from a
 * queue. Discovery (2), disconnection (3) and bond events (16 none, 17 bonding, 18 bonded) go to the
 * connection handler; read, notification and write results go to the result handler.
 */
public class BtSmartService extends Service {

    private static final String TAG = "BtSmartService";

    /**
     * Messages to the result handler, with the keys of their bundle.
     */
    public static final int MESSAGE_CHARACTERISTIC_READ = 20;
    public static final int MESSAGE_CHARACTERISTIC_CHANGED = 21;
    public static final int MESSAGE_CHARACTERISTIC_WRITE = 22;
    /**
     * Every result bundle carries all four keys; EXTRA_VALUE holds null when the callback had no
     * value, and EXTRA_STATUS is the raw GATT status of the callback.
     */
    public static final String EXTRA_SERVICE = "SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC = "CHARACTERISTIC_UUID";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_STATUS = "STATUS";

    /**
     * The UUIDs of the OTA update protocol, of the Device Information and of the GATT service.
     */
    public enum BtSmartUuid {
        /**
         * Each constant parses its string once when the enum is initialised; UUID.fromString
         * throws IllegalArgumentException on a malformed string, which would make the whole enum
         * fail to load.
         */
        OTAU_BOOTLOADER_SERVICE("00001010-d102-11e1-9b23-00025b00a5a5"),
        OTAU_CSR_OTA_VERSION("00001011-d102-11e1-9b23-00025b00a5a5"),
        OTAU_CURRENT_APPLICATION("00001013-d102-11e1-9b23-00025b00a5a5"),
        OTAU_DATA_TRANSFER("00001014-d102-11e1-9b23-00025b00a5a5"),
        OTAU_TRANSFER_CONTROL("00001015-d102-11e1-9b23-00025b00a5a5"),
        OTAU_APPLICATION_SERVICE("00001016-d102-11e1-9b23-00025b00a5a5"),
        OTAU_APPLICATION_READCSKEY("00001017-d102-11e1-9b23-00025b00a5a5"),
        OTAU_APPLICATION_READCSBLOCK("00001018-d102-11e1-9b23-00025b00a5a5"),
        OTAU_BOOTLOADER_SOFTWARE_VERSION("00001019-d102-11e1-9b23-00025b00a5a5"),
        GATT_SERVICE("00001801-0000-1000-8000-00805f9b34fb"),
        SERVICE_CHANGED("00002a05-0000-1000-8000-00805f9b34fb"),
        DEVICE_INFORMATION_SERVICE("0000180a-0000-1000-8000-00805f9b34fb"),
        FIRMWARE_REVISION("00002a26-0000-1000-8000-00805f9b34fb"),
        SOFTWARE_REVISION("00002a28-0000-1000-8000-00805f9b34fb"),
        CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb");

        private final UUID mUuid;

        BtSmartUuid(String uuid) {
            mUuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return mUuid;
        }
    }

    /**
     * Kinds of queued request; startRequest treats any type other than read and write as a
     * notification request.
     */
    private static final int REQUEST_READ = 0;
    private static final int REQUEST_WRITE = 1;
    private static final int REQUEST_NOTIFICATION = 2;

    /**
     * A queue entry holds only UUIDs: the characteristic is looked up when the request starts, not
     * when it is queued, so a request can name a service that discovery has not yet found. value
     * is used only by writes and is the array reference the caller passed.
     */
    private static class Request {
        final int type;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        Request(int type, UUID service, UUID characteristic, byte[] value) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * Lets a client bound in the same process reach this service object and call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BtSmartService getService() {
            return BtSmartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * GATT events and request releases are posted here, so the queue state is handled on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests not yet started, oldest first; processNext is the only remover of single entries
     * and clearRequests empties it.
     */
    private final LinkedList<Request> mQueue = new LinkedList<Request>();
    /**
     * The request handed to the stack and not yet released; while it is non-null processNext
     * starts nothing. completeRequest compares it by identity, not by content.
     */
    private Request mCurrentRequest = null;
    /**
     * The link of the latest connect; onMainThread ignores callbacks whose BluetoothGatt is any
     * other object.
     */
    private BluetoothGatt mGatt = null;
    private BluetoothDevice mDevice = null;
    private Handler mConnectionHandler = null;
    private Handler mResultHandler = null;
    // The next discovery follows a refresh of the attribute cache
    private boolean mRefreshDone = false;

    /**
     * Registered for the service's whole life. A broadcast is dropped when no device is set, when
     * it carries no device, or when the address differs from mDevice. A missing bond-state extra
     * falls back to BOND_NONE and so sends 16.
     */
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (mDevice == null || device == null || !mDevice.getAddress().equals(device.getAddress())) return;
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                sendConnectionMessage(18, null);
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                sendConnectionMessage(17, null);
            } else {
                sendConnectionMessage(16, null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregisterReceiver in onDestroy; the filter lets through only bond-state
        // changes.
        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBondReceiver);
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Opens a link to the device. Its events go to connectionHandler and the request results to
     * resultHandler.
     */
    public void connect(BluetoothDevice device, boolean autoConnect, Handler connectionHandler, Handler resultHandler) {
        // Closing the previous link first drops its queue and nulls mGatt, so late callbacks of
        // that link no longer match and are ignored.
        disconnect();
        mDevice = device;
        mConnectionHandler = connectionHandler;
        mResultHandler = resultHandler;
        // From Android 6 the LE transport is asked for explicitly; older versions use the
        // three-argument call and its default transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(this, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(this, autoConnect, mGattCallback);
        }
    }

    /**
     * Closes the link and drops the requests not yet run. No disconnection message follows.
     */
    public void disconnect() {
        clearRequests();
        // Reset so the first discovery of a new link is not reported as following a refresh.
        mRefreshDone = false;
        if (mGatt != null) {
            // close follows disconnect to release the client; once mGatt is null, any callback of
            // this link fails the check in onMainThread.
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Drops the requests not yet run.
     */
    public void clearRequests() {
        mQueue.clear();
        // Setting mCurrentRequest to null lets the next added request start at once, without
        // waiting for a callback of the dropped one.
        mCurrentRequest = null;
    }

    /**
     * Each request method queues and may start the request immediately on the calling thread; the
     * outcome arrives later as a result message.
     */
    public void requestRead(UUID service, UUID characteristic) {
        addRequest(new Request(REQUEST_READ, service, characteristic, null));
    }

    public void requestWrite(UUID service, UUID characteristic, byte[] value) {
        addRequest(new Request(REQUEST_WRITE, service, characteristic, value));
    }

    /**
     * Turns on notifications, or indications when the characteristic indicates.
     */
    public void requestNotification(UUID service, UUID characteristic) {
        addRequest(new Request(REQUEST_NOTIFICATION, service, characteristic, null));
    }

    /**
     * Clears the link's attribute cache (BluetoothGatt.refresh, a hidden method) and, when asked,
     * discovers the services again.
     */
    public void refresh(boolean discover) {
        // Without a link nothing happens; with discover false only the cache is cleared.
        if (mGatt == null) return;
        try {
            // Called by reflection because refresh is not public API; any failure, including the
            // method being absent, is logged and the optional discovery still runs.
            mGatt.getClass().getMethod("refresh").invoke(mGatt);
        } catch (Exception e) {
            Log.w(TAG, "refresh failed", e);
        }
        if (discover) {
            // Queued requests are dropped because their characteristics may change, and
            // mRefreshDone marks the next successful discovery as the one after this refresh.
            clearRequests();
            mRefreshDone = true;
            mGatt.discoverServices();
        }
    }

    private void addRequest(Request request) {
        mQueue.add(request);
        processNext();
    }

    // Starts the next request when none is running. A request whose characteristic the link does
    // not have is dropped.
    private void processNext() {
        // Ends once a request is running, the queue is empty or no link exists. A request whose
        // target is missing or whose start call returns false is logged and skipped, and no result
        // message is ever sent for it.
        while (mCurrentRequest == null && mGatt != null && !mQueue.isEmpty()) {
            Request request = mQueue.poll();
            BluetoothGattService service = mGatt.getService(request.service);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.characteristic);
            if (characteristic == null) {
                Log.w(TAG, "no characteristic " + request.characteristic);
                continue;
            }
            // Marked running before the start call; a false return undoes it so the loop tries the
            // next entry.
            mCurrentRequest = request;
            if (!startRequest(request, characteristic)) {
                Log.w(TAG, "request not started " + request.characteristic);
                mCurrentRequest = null;
            }
        }
    }

    /**
     * Returns whether the stack accepted the call; the outcome comes later in a callback.
     */
    private boolean startRequest(Request request, BluetoothGattCharacteristic characteristic) {
        switch (request.type) {
            case REQUEST_READ:
                return mGatt.readCharacteristic(characteristic);
            case REQUEST_WRITE:
                // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite
                // follows and releases the queue.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(request.value);
                return mGatt.writeCharacteristic(characteristic);
            default:
                // Local routing of notifications is turned on first and its result is not checked;
                // without a client configuration descriptor the request counts as not started.
                mGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
                if (descriptor == null) return false;
                // When both are supported, indication wins.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                return mGatt.writeDescriptor(descriptor);
        }
    }

    // Ends the running request. Its result is sent first; the request counts as running until the
    // result handler has run, so that a result may still change the queue before the next starts.
    private void completeRequest(int what, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Captured now so the posted release clears mCurrentRequest only if no other request has
        // taken its place, for example after clearRequests and a new request.
        final Request request = mCurrentRequest;
        // A negative what, used for descriptor writes, releases the queue without sending a
        // result.
        if (what >= 0) sendResult(what, characteristic, value, status);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentRequest == request) {
                    mCurrentRequest = null;
                    processNext();
                }
            }
        });
    }

    private void sendResult(int what, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Without a result handler the result is dropped, but completeRequest still releases the
        // queue.
        if (mResultHandler == null) return;
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_SERVICE, new ParcelUuid(characteristic.getService().getUuid()));
        data.putParcelable(EXTRA_CHARACTERISTIC, new ParcelUuid(characteristic.getUuid()));
        data.putByteArray(EXTRA_VALUE, value);
        data.putInt(EXTRA_STATUS, status);
        Message message = mResultHandler.obtainMessage(what);
        message.setData(data);
        message.sendToTarget();
    }

    private void sendConnectionMessage(int what, Bundle data) {
        // Before the first connect no handler is set, so bond changes are dropped too.
        if (mConnectionHandler == null) return;
        Message message = mConnectionHandler.obtainMessage(what);
        if (data != null) message.setData(data);
        message.sendToTarget();
    }

    // Services found: every service UUID, the characteristics of the OTA service (application or
    // bootloader) and the refresh flags
    private void sendServicesDiscovered(boolean refreshAttribute) {
        // Only the first OTA service in the stack's list contributes characteristics; when neither
        // OTA service exists CHARAUUID_ARRAY is null.
        List<BluetoothGattService> services = mGatt.getServices();
        ParcelUuid[] serviceUuids = new ParcelUuid[services.size()];
        ParcelUuid[] characteristicUuids = null;
        for (int i = 0; i < services.size(); i++) {
            BluetoothGattService service = services.get(i);
            serviceUuids[i] = new ParcelUuid(service.getUuid());
            if (characteristicUuids == null
                    && (service.getUuid().equals(BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid())
                    || service.getUuid().equals(BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()))) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                characteristicUuids = new ParcelUuid[characteristics.size()];
                for (int j = 0; j < characteristics.size(); j++) {
                    characteristicUuids[j] = new ParcelUuid(characteristics.get(j).getUuid());
                }
            }
        }
        Bundle data = new Bundle();
        data.putParcelableArray("SERVUUID_ARRAY", serviceUuids);
        data.putParcelableArray("CHARAUUID_ARRAY", characteristicUuids);
        data.putBoolean("REFRESH_ATTRIBUTE", refreshAttribute);
        // DONE is true only for a normal discovery after refresh(true). Example: refresh(true)
        // sets mRefreshDone; a Service Changed message sent before discovery carries
        // REFRESH_ATTRIBUTE true, DONE false and keeps the flag; the discovery then carries DONE
        // true and clears it.
        data.putBoolean("REFRESH_ATTRIBUTE_DONE", mRefreshDone && !refreshAttribute);
        if (!refreshAttribute) mRefreshDone = false;
        sendConnectionMessage(2, data);
    }

    // GATT calls back on a binder thread: each event is handled on the main thread, in order, and
    // only while it belongs to the current link.
    private void onMainThread(final BluetoothGatt gatt, final Runnable event) {
        // On the main thread the event runs at once, otherwise it is posted. Either way the mGatt
        // check is made when the event runs, so events queued before a disconnect or reconnect are
        // dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (gatt == mGatt) event.run();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) event.run();
                }
            });
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    // The status argument is not read, and states other than connected and
                    // disconnected are ignored.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery starts on every connection, so the first discovered message
                        // needs no request from the client.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The link object is not closed here; a later connect or disconnect closes
                        // it.
                        clearRequests();
                        sendConnectionMessage(3, null);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    // A failed discovery sends nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) sendServicesDiscovered(false);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    completeRequest(MESSAGE_CHARACTERISTIC_READ, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The form without a value, used by stacks before Android 13, reads the value from the
            // characteristic and takes the same path.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    // A write callback with nothing running is ignored; the value reported is the
                    // one the request sent, not one read back.
                    if (mCurrentRequest == null) return;
                    completeRequest(MESSAGE_CHARACTERISTIC_WRITE, characteristic, mCurrentRequest.value, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    // writeDescriptor is called only by notification requests, so only the queue
                    // is released and no result is reported.
                    completeRequest(-1, null, null, 0);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            onMainThread(gatt, new Runnable() {
                @Override
                public void run() {
                    // A Service Changed indication asks for a refresh of the attribute cache
                    if (characteristic.getUuid().equals(BtSmartUuid.SERVICE_CHANGED.getUuid())) {
                        sendServicesDiscovered(true);
                    } else {
                        // Notifications bypass the queue: they neither wait for nor release a
                        // request, and they always report GATT_SUCCESS.
                        sendResult(MESSAGE_CHARACTERISTIC_CHANGED, characteristic, value, BluetoothGatt.GATT_SUCCESS);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Pre-Android-13 form, delegating with the characteristic's stored value.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
