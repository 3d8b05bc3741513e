/*
 * Drives an OTA update as a set of public steps, each turned into a read, write or notification
 * request on the bound BtSmartService. Answers come back through mResultHandler, which dispatches
 * by characteristic UUID to listener callbacks, while connection events go to the
 * ConnectionHandler made at construction. A single instance lives in sInstance, and progress is
 * kept in its fields together with the static State setters. CS key answers are matched to
 * requests through a FIFO of tags that readCSKeys fills and data-transfer answers drain. The image
 * is streamed one chunk per confirmed write until transfer complete is written.
 */
package com.zalsaren.fixspiro.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.zalsaren.HexUtility;
import com.zalsaren.btsmart.BtSmartService;
import com.zalsaren.btsmart.BtSmartService.BtSmartUuid;
import com.zalsaren.fixspiro.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs the Bluetooth-module (OTA) update of one device over BtSmartService: versions, CS blocks and
 * CS keys, the restart into the bootloader, host validation and the image transfer. Each result
 * and each OtaState it sets reaches the listener.
 */
public class OtaUpdateManager {

    private static final String TAG = "OtaUpdateManager";

    /**
     * A user key file on external storage. When it exists it is read instead of the bundled one.
     */
    public static final String USER_KEYS_CONFIGURATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/userkey.xml";

    /**
     * Bytes per data-transfer write: a 1000-byte image goes out as 50 writes before transfer
     * complete is written.
     */
    private static final int IMAGE_CHUNK_SIZE = 20;
    // The secret shared with the bootloader for host validation
    private static final byte[] SHARED_SECRET = new byte[16];
    /**
     * Bytes written to the current application and transfer control characteristics;
     * onCharacteristicWrite compares the first byte of the sent value with them to choose the
     * state.
     */
    private static final byte OTA_MODE = 0;
    private static final byte TRANSFER_IN_PROGRESS = 2;
    private static final byte TRANSFER_COMPLETE = 4;

    private static final UUID APPLICATION_SERVICE = BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid();
    private static final UUID BOOTLOADER_SERVICE = BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid();

    /**
     * Set by initialize; getInstance returns null until then, and a second initialize replaces the
     * instance and binds again.
     */
    private static OtaUpdateManager sInstance = null;

    private final Context mContext;
    private final ConnectionHandler mConnectionHandler;
    private BtSmartService mService = null;
    /**
     * Whether bindService was accepted; destroy unbinds only then.
     */
    private boolean mBound = false;
    private BluetoothDevice mDevice = null;
    private IOtaMessageListener mListener = null;

    /**
     * Of these flags, only mCsBlockSupported, mCsrOtaVersion and mReadCskeyFromBootloader change
     * which requests this class sends; the others are only stored for callers.
     */
    private boolean mIsMeshDevice = false;
    private boolean mHostValidation = false;
    private boolean mCsBlockSupported = false;
    private boolean mCsrOtaVersion = false;
    private boolean mReadCskeyFromBootloader = false;
    private boolean mBootloaderSoftwareVersionSupported = false;
    private boolean mRefreshAttributesDone = false;

    /**
     * Key layout set by a caller. While null, setImageData falls back to the bundled database and
     * readNextCsBlock sends no key reads.
     */
    private ArrayList<CskeyItem> mCskeyList = null;
    /**
     * Keys with their values; setImageData writes them after the per-id values, so at the same
     * offset they win.
     */
    private final ArrayList<CskeyItem> mMergedCskeyList = new ArrayList<CskeyItem>();
    // Tags of the CS key requests not answered yet, oldest first
    private final LinkedList<Integer> mCsKeyTags = new LinkedList<Integer>();
    /**
     * True from a CS block request until its answer; it blocks further block reads and lets a
     * data-transfer notification be taken as the block.
     */
    private boolean mCsBlockReadPending = false;

    private byte[] mImage = null;
    /**
     * Bytes confirmed so far; mImageChunkLength is the size of the chunk in flight, zero when
     * none.
     */
    private int mImageSent = 0;
    private int mImageChunkLength = 0;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding is asynchronous: until this runs, mService is null and every request method,
            // connect included, does nothing.
            mService = ((BtSmartService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    // Results of the requests and notifications, from BtSmartService
    private final Handler mResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            UUID service = ((ParcelUuid) data.getParcelable(BtSmartService.EXTRA_SERVICE)).getUuid();
            UUID characteristic = ((ParcelUuid) data.getParcelable(BtSmartService.EXTRA_CHARACTERISTIC)).getUuid();
            byte[] value = data.getByteArray(BtSmartService.EXTRA_VALUE);
            // success needs both GATT_SUCCESS and a value; a failed write reaches no callback
            // below.
            boolean success = data.getInt(BtSmartService.EXTRA_STATUS) == BluetoothGatt.GATT_SUCCESS && value != null;
            // Results with no listener are discarded, so the callbacks below may use mListener
            // without a null check.
            if (mListener == null) return;
            switch (msg.what) {
                case BtSmartService.MESSAGE_CHARACTERISTIC_READ:
                    onCharacteristicRead(service, characteristic, value, success);
                    break;
                case BtSmartService.MESSAGE_CHARACTERISTIC_CHANGED:
                    onCharacteristicChanged(characteristic, value);
                    break;
                case BtSmartService.MESSAGE_CHARACTERISTIC_WRITE:
                    if (success) onCharacteristicWrite(service, characteristic, value);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets the shared State before binding; BIND_AUTO_CREATE starts BtSmartService if it is not
     * running.
     */
    private OtaUpdateManager(Context context) {
        mContext = context.getApplicationContext();
        mConnectionHandler = new ConnectionHandler(TAG);
        State.setState(State.ConnectionState.STATE_DISCONNECTED);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        mBound = context.bindService(new Intent(context, BtSmartService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Makes the manager and binds BtSmartService. Must run on the main thread.
     */
    public static void initialize(Context context) {
        sInstance = new OtaUpdateManager(context);
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    /**
     * Closes the link and unbinds BtSmartService.
     */
    public void destroy(Context context) {
        // Runs while mService is still set, so the link is closed before unbinding.
        disconnect();
        if (mBound) {
            context.unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    public IOtaMessageListener getListener() {
        return mListener;
    }

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mDevice = device;
        mListener = listener;
        connect(false);
    }

    /**
     * Connects to the same device again.
     */
    public void connect() {
        connect(false);
    }

    public void connect(boolean autoConnect) {
        // Does nothing until the service is bound and a device is known. Then per-link progress is
        // reset: pending key tags, a pending block read and any image, and block reading restarts
        // at the build id.
        if (mService == null || mDevice == null) return;
        mCsKeyTags.clear();
        mCsBlockReadPending = false;
        mImage = null;
        mImageChunkLength = 0;
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        State.setState(State.ConnectionState.STATE_CONNECTING);
        mService.connect(mDevice, autoConnect, mConnectionHandler, mResultHandler);
    }

    /**
     * Closes the link. The OtaState stays as it is.
     */
    public void disconnect() {
        // Only the link is closed; mImage, the key tags and the block-read flag keep their values
        // until the next connect.
        if (mService != null) mService.disconnect();
        State.setState(State.ConnectionState.STATE_DISCONNECTED);
    }

    public boolean isBonded() {
        return mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean getIsMeshDevice() {
        return mIsMeshDevice;
    }

    public void setIsMeshDevice(boolean isMeshDevice) {
        mIsMeshDevice = isMeshDevice;
    }

    public boolean getHostValidation() {
        return mHostValidation;
    }

    public void setHostValidation(boolean hostValidation) {
        mHostValidation = hostValidation;
    }

    public boolean getCsBlockSupported() {
        return mCsBlockSupported;
    }

    public void setCsBlockSupported(boolean csBlockSupported) {
        mCsBlockSupported = csBlockSupported;
    }

    /**
     * The application service has the OTA version characteristic.
     */
    public void setCsrOtaVersion(boolean csrOtaVersion) {
        mCsrOtaVersion = csrOtaVersion;
    }

    public boolean getReadCskeyFromBootloader() {
        return mReadCskeyFromBootloader;
    }

    public void setReadCskeyFromBootloader(boolean readCskeyFromBootloader) {
        mReadCskeyFromBootloader = readCskeyFromBootloader;
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        return mBootloaderSoftwareVersionSupported;
    }

    public void setReadBootloaderSoftwareVersion(boolean supported) {
        mBootloaderSoftwareVersionSupported = supported;
    }

    public boolean getRefreshAttributesDone() {
        return mRefreshAttributesDone;
    }

    public void setRefreshAttributesDone(boolean refreshAttributesDone) {
        mRefreshAttributesDone = refreshAttributesDone;
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> cskeyList) {
        mCskeyList = cskeyList;
    }

    /**
     * A key with its value, written into the image by setImageData.
     */
    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeyList.add(item);
    }

    /**
     * Application version (Device Information 0x2A28): onApplicationVersionUpdate.
     */
    public void getSoftwareVersion() {
        read(BtSmartUuid.DEVICE_INFORMATION_SERVICE, BtSmartUuid.SOFTWARE_REVISION);
    }

    /**
     * Bluetooth firmware version (0x2A26): onCsrFirmwareVersionUpdate, then the OTA version
     * (onCsrOtaVersionUpdate) when the application service has it.
     */
    public void getCsrFirmwareVersion() {
        read(BtSmartUuid.DEVICE_INFORMATION_SERVICE, BtSmartUuid.FIRMWARE_REVISION);
        // Both reads are queued; the service runs them one after the other, so their results
        // arrive in this order.
        if (mCsrOtaVersion) read(APPLICATION_SERVICE, BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid());
    }

    /**
     * Reads the current application in application mode; the read needs an encrypted link. Its
     * result is onOtauEnabled.
     */
    public void readAuthenticatedCharacteristicInApp() {
        read(APPLICATION_SERVICE, BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid());
    }

    /**
     * Reads the current application in the bootloader, which makes the link encrypted.
     */
    public void readAuthenticatedCharacteristic() {
        read(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid());
    }

    public void registerServiceChangedIndication() {
        notification(BtSmartUuid.GATT_SERVICE.getUuid(), BtSmartUuid.SERVICE_CHANGED.getUuid());
    }

    public void registerDataTransferNotification(UUID service) {
        notification(service, BtSmartUuid.OTAU_DATA_TRANSFER.getUuid());
    }

    public void registerBootloaderTransferControlNotification() {
        notification(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid());
    }

    /**
     * Asks the application for a CS key; the answer comes as a data transfer notification and
     * reaches the callback of the key that tag names.
     */
    public void readCSKeys(int tag, int keyId) {
        // The tag is queued before the write; any data-transfer answer that arrives next is
        // matched to the oldest tag.
        mCsKeyTags.add(tag);
        write(APPLICATION_SERVICE, BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid(), new byte[]{(byte) keyId});
    }

    /**
     * Asks the bootloader for a CS key; the next data transfer read gives it.
     */
    public void readCSKeysFromBootloaderService(int tag, int keyId) {
        mCsKeyTags.add(tag);
        write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid(), new byte[]{(byte) keyId});
    }

    /**
     * Reads the bootloader's data transfer characteristic: the key asked for, or else the
     * host-validation challenge.
     */
    public void readDataTransferCharacteristic() {
        // An empty tag queue means this read answers no key, so it counts as the challenge read
        // and the state is set before the request.
        if (mCsKeyTags.isEmpty()) setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
        read(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_DATA_TRANSFER.getUuid());
    }

    public void readBootloadVersion() {
        read(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid());
    }

    public void readBootloaderSoftwareVersion() {
        read(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid());
    }

    public void readTransferControlStatus() {
        read(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid());
    }

    /**
     * Reads the CS block of the current ReadCsBlockState: the build id, then each key at its offset
     * and length in the key list. At most one read is outstanding, and none once the device is
     * asked to restart.
     */
    public void readNextCsBlock() {
        if (!mCsBlockSupported || mCsBlockReadPending || State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE) return;
        // The build id is read as two bytes at offset zero.
        int offset = 0;
        int length = 2;
        State.ReadCsBlockState readCsBlockState = State.getReadCsBlockState();
        if (readCsBlockState == State.ReadCsBlockState.READ_CS_BLOCK_DONE) return;
        if (readCsBlockState != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            // A key missing from the list, or no list at all, sends nothing and leaves the state
            // as it is.
            CskeyItem key = findCskey(mCskeyList, csBlockKeyId(readCsBlockState));
            if (key == null) return;
            offset = key.offset;
            length = key.length;
        }
        // Set before the write, so the data-transfer notification that answers it is taken as the
        // block.
        mCsBlockReadPending = true;
        // Offset as two little-endian bytes, then the length as one: offset 0x0123 and length 6
        // send {0x23, 0x01, 0x06}. Offsets above 0xFFFF and lengths above 255 keep only their low
        // bits.
        write(APPLICATION_SERVICE, BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid(),
                new byte[]{(byte) offset, (byte) (offset >> 8), (byte) length});
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState readCsBlockState = State.getReadCsBlockState();
        if (readCsBlockState != State.ReadCsBlockState.READ_CS_BLOCK_DONE) {
            // Steps to the next constant in declaration order and stops at READ_CS_BLOCK_DONE, so
            // reordering the enum changes the read sequence.
            State.setReadCsBlockState(State.ReadCsBlockState.values()[readCsBlockState.ordinal() + 1]);
        }
    }

    /**
     * Restarts the device into its bootloader: STATE_OTA_SET_MODE once written.
     */
    public void enableOTAMode() {
        write(APPLICATION_SERVICE, BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid(), new byte[]{OTA_MODE});
    }

    /**
     * Selects the application slot the bootloader writes.
     */
    public void setApplicationOnChip(int application) {
        // The cast keeps only the low eight bits of application.
        write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid(), new byte[]{(byte) application});
    }

    /**
     * Starts the transfer: STATE_OTA_SET_TRANSFER_CTRL once written.
     */
    public void setTransferControlInProgress() {
        write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid(), new byte[]{TRANSFER_IN_PROGRESS});
    }

    /**
     * Clears the link's attribute cache and discovers the services again.
     */
    public void refreshAttribute() {
        if (mService != null) mService.refresh(true);
    }

    /**
     * Asks the link to refresh its attribute cache.
     */
    public void sendRefreshCharacteristicCommand() {
        if (mService != null) mService.refresh(false);
    }

    /**
     * Keeps a copy of the image with each known key written at its offset in the key list (the
     * bundled key database when no list was read). Returns false when the image is too short for a
     * key.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        // The caller's array is copied, so it stays unchanged and a failed merge leaves mImage as
        // it was.
        byte[] merged = Arrays.copyOf(image, image.length);
        try {
            for (CskeyItem key : cskeysForMerge()) {
                byte[] value = null;
                // Key ids 1, 2, 17 and 18 take the address, encryption root, identity root and
                // crystal trim. A null string or a trim of -1 leaves that key as the image has it.
                // The address "AA:BB:CC:DD:EE:FF" loses its colons and becomes six bytes, AA
                // first.
                if (key.id == 1 && btAddress != null) {
                    value = HexUtility.hexStringToByteArray(btAddress.replace(":", ""));
                } else if (key.id == 2 && encryptionRoot != null) {
                    value = HexUtility.hexStringToByteArray(encryptionRoot);
                } else if (key.id == 17 && identityRoot != null) {
                    value = HexUtility.hexStringToByteArray(identityRoot);
                } else if (key.id == 18 && crystalTrim != -1) {
                    // Little endian: a trim of 0x1234 becomes {0x34, 0x12}.
                    value = new byte[]{(byte) crystalTrim, (byte) (crystalTrim >> 8)};
                }
                if (value != null) writeKey(merged, key, value);
            }
            // Merged items go last, so where offsets overlap they overwrite the per-id values.
            for (CskeyItem item : mMergedCskeyList) {
                writeKey(merged, item, item.value);
            }
        } catch (IncorrectImageException e) {
            Log.e(TAG, "image too short for the CS keys", e);
            return false;
        }
        mImage = merged;
        // Sending restarts at the first byte of the new image.
        mImageSent = 0;
        return true;
    }

    /**
     * Sends the next 20 bytes of the image; each written chunk reports progress and sends the next.
     * After the last one it writes transfer complete: STATE_OTA_SET_TRANSFER_COMPLETE once written.
     */
    public void sendNextImageChunk() {
        if (mImage == null) return;
        if (mImageSent < mImage.length) {
            // A 45-byte image goes out as 20, 20 and 5 bytes; mImageChunkLength keeps the size in
            // flight so the write callback can advance mImageSent.
            mImageChunkLength = Math.min(IMAGE_CHUNK_SIZE, mImage.length - mImageSent);
            write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_DATA_TRANSFER.getUuid(),
                    Arrays.copyOfRange(mImage, mImageSent, mImageSent + mImageChunkLength));
        } else {
            // mImage is cleared before the complete write, so a further call sends nothing.
            mImage = null;
            write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid(), new byte[]{TRANSFER_COMPLETE});
        }
    }

    private void writeKey(byte[] image, CskeyItem key, byte[] value) throws IncorrectImageException {
        // The whole declared key length must fit, even when the value is shorter. Only the smaller
        // of the two lengths is copied, so a longer value is cut to the key and a shorter one
        // leaves the rest of the slot unchanged.
        if (key.offset + key.length > image.length) {
            throw new IncorrectImageException("no room for CS key " + key.id + " at " + key.offset);
        }
        System.arraycopy(value, 0, image, key.offset, Math.min(value.length, key.length));
    }

    private ArrayList<CskeyItem> cskeysForMerge() {
        // A key list set by a caller wins. Otherwise the bundled raw resource is parsed on every
        // call for build id 0, and any failure gives an empty list, so no per-id value is written.
        if (mCskeyList != null) return mCskeyList;
        try {
            InputStream is = mContext.getResources().openRawResource(R.raw.cskey_db);
            // The cast holds because parse builds an ArrayList.
            ArrayList<CskeyItem> keys = (ArrayList<CskeyItem>) new CsKeyXmlParser().parse(is, 0);
            is.close();
            return keys;
        } catch (Exception e) {
            Log.e(TAG, "cskey_db not read", e);
            return new ArrayList<CskeyItem>();
        }
    }

    /**
     * The first key with the id wins; a null list finds nothing.
     */
    private static CskeyItem findCskey(ArrayList<CskeyItem> keys, int id) {
        if (keys == null) return null;
        for (CskeyItem key : keys) {
            if (key.id == id) return key;
        }
        return null;
    }

    /**
     * Any state not named here maps to 18; readNextCsBlock returns before calling this in the
     * build-id and done states.
     */
    private static int csBlockKeyId(State.ReadCsBlockState readCsBlockState) {
        switch (readCsBlockState) {
            case READ_CS_BLOCK_BLUETOOTH_ADDRESS:
                return 1;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                return 2;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                return 17;
            default:
                return 18;
        }
    }

    /**
     * The shared State is updated before the listener hears of the change.
     */
    private void setOtaState(State.OtaState otaState) {
        State.setOtaState(otaState);
        if (mListener != null) mListener.onOtaStateUpdate(otaState);
    }

    private void read(BtSmartUuid service, BtSmartUuid characteristic) {
        read(service.getUuid(), characteristic.getUuid());
    }

    /**
     * Without a bound service the request is silently dropped; write and notification behave the
     * same.
     */
    private void read(UUID service, UUID characteristic) {
        if (mService != null) mService.requestRead(service, characteristic);
    }

    private void write(UUID service, UUID characteristic, byte[] value) {
        if (mService != null) mService.requestWrite(service, characteristic, value);
    }

    private void notification(UUID service, UUID characteristic) {
        if (mService != null) mService.requestNotification(service, characteristic);
    }

    private void onCharacteristicRead(UUID service, UUID characteristic, byte[] value, boolean success) {
        // Only a read from the application service is reported; a bootloader read of this
        // characteristic reaches no callback.
        if (characteristic.equals(BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid())) {
            if (service.equals(APPLICATION_SERVICE)) mListener.onOtauEnabled(success);
        } else if (characteristic.equals(BtSmartUuid.OTAU_DATA_TRANSFER.getUuid())) {
            // A data-transfer read uses up the oldest tag even when it failed, keeping later
            // answers lined up with their requests; with no tag the value is the challenge.
            Integer tag = mCsKeyTags.poll();
            if (!success) return;
            if (tag != null) {
                onCsKey(tag, value);
            } else {
                answerChallenge(value);
            }
        } else if (!success) {
            Log.w(TAG, "read failed " + characteristic);
        } else if (characteristic.equals(BtSmartUuid.SOFTWARE_REVISION.getUuid())) {
            // new String decodes with the platform default charset.
            mListener.onApplicationVersionUpdate(new String(value));
        } else if (characteristic.equals(BtSmartUuid.FIRMWARE_REVISION.getUuid())) {
            mListener.onCsrFirmwareVersionUpdate(new String(value));
        } else if (characteristic.equals(BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid())) {
            if (service.equals(APPLICATION_SERVICE)) {
                // The version is the first byte as an unsigned number: 0x06 gives "6".
                mListener.onCsrOtaVersionUpdate(String.valueOf(value[0] & 0xFF));
            } else {
                mListener.onBootloaderVersionUpdate(String.valueOf(value[0] & 0xFF));
            }
        } else if (characteristic.equals(BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid())) {
            mListener.onSoftwareVersionUpdate(new String(value));
        } else if (characteristic.equals(BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid())) {
            // The status is the first byte, unsigned.
            mListener.onOtaTransferControlStatus((short) (value[0] & 0xFF));
        }
    }

    private void onCharacteristicChanged(UUID characteristic, byte[] value) {
        if (value == null) return;
        if (characteristic.equals(BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid())) {
            mListener.onOtaTransferControlStatus((short) (value[0] & 0xFF));
        } else if (characteristic.equals(BtSmartUuid.OTAU_DATA_TRANSFER.getUuid())) {
            // Key answers take precedence over a pending block read, since both arrive as
            // data-transfer notifications.
            if (!mCsKeyTags.isEmpty()) {
                onCsKey(mCsKeyTags.poll(), value);
            } else if (mCsBlockReadPending) {
                onCsBlock(value);
            }
        }
    }

    private void onCharacteristicWrite(UUID service, UUID characteristic, byte[] value) {
        // value is the sent array, because BtSmartService reports a write with the request's own
        // value.
        if (characteristic.equals(BtSmartUuid.OTAU_CURRENT_APPLICATION.getUuid())
                && service.equals(APPLICATION_SERVICE) && value[0] == OTA_MODE) {
            // The device restarts into its bootloader: what is still queued is for the old link
            if (mService != null) mService.clearRequests();
            setOtaState(State.OtaState.STATE_OTA_SET_MODE);
        } else if (characteristic.equals(BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid())) {
            if (value[0] == TRANSFER_IN_PROGRESS) {
                setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
            } else if (value[0] == TRANSFER_COMPLETE) {
                setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
            }
        } else if (characteristic.equals(BtSmartUuid.OTAU_DATA_TRANSFER.getUuid()) && mImageChunkLength > 0) {
            // Guarded by mImageChunkLength, so the challenge answer, also written to data
            // transfer, is not counted as a chunk. Progress is an integer percentage: 40 of 45
            // bytes gives 88.
            mImageSent += mImageChunkLength;
            mImageChunkLength = 0;
            mListener.onOtaProgressUpdate(mImageSent * 100 / mImage.length, mImageSent, mImage.length);
            sendNextImageChunk();
        }
    }

    // A CS block answer: the key's own callback, then the block itself
    private void onCsBlock(byte[] value) {
        // Cleared before the callbacks, so a listener may ask for the next block from inside them.
        mCsBlockReadPending = false;
        setOtaState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
        // The block state is not advanced here; callers use setNextReadCsBlockState before the
        // next read. In the build-id state only onCsBlockData is called.
        switch (State.getReadCsBlockState()) {
            case READ_CS_BLOCK_BLUETOOTH_ADDRESS:
                mListener.onBtAddressUpdate(formatAddress(value));
                break;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                mListener.onEncryptionRootUpdate(HexUtility.bytesToHex(value));
                break;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                mListener.onIdentityRootUpdate(HexUtility.bytesToHex(value));
                break;
            case READ_CS_BLOCK_CRYSTAL_TRIM:
                mListener.onCrystalTrimUpdate(crystalTrim(value));
                break;
            default:
                break;
        }
        mListener.onCsBlockData(value);
    }

    // A CS key answer, to the callback of the key its request tag names
    private void onCsKey(int tag, byte[] value) {
        // Tags 3 to 6 and 21 to 24 share callbacks, and other tags are ignored; answerChallenge
        // uses 21 to 24.
        switch (tag) {
            case 3:
            case 21:
                mListener.onBtAddressUpdate(formatAddress(value));
                break;
            case 4:
            case 22:
                mListener.onEncryptionRootUpdate(HexUtility.bytesToHex(value));
                break;
            case 5:
            case 23:
                mListener.onIdentityRootUpdate(HexUtility.bytesToHex(value));
                break;
            case 6:
            case 24:
                mListener.onCrystalTrimUpdate(crystalTrim(value));
                break;
            default:
                break;
        }
    }

    // Answers the host-validation challenge, then carries on as a bootloader without validation
    private void answerChallenge(byte[] challenge) {
        // Each byte is XORed with the secret byte at index i modulo the secret's length, so a
        // challenge longer than the secret reuses it from the start.
        byte[] answer = new byte[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            answer[i] = (byte) (challenge[i] ^ SHARED_SECRET[i % SHARED_SECRET.length]);
        }
        // These requests run through the service queue in this order, so the transfer control
        // notification is registered only after the answer write has finished.
        write(BOOTLOADER_SERVICE, BtSmartUuid.OTAU_DATA_TRANSFER.getUuid(), answer);
        registerBootloaderTransferControlNotification();
        readBootloadVersion();
        if (mReadCskeyFromBootloader) {
            // Each key request is followed by its read, so tags 21 to 24 are answered in order by
            // the four data-transfer reads, and none of those reads counts as a challenge.
            readCSKeysFromBootloaderService(21, 1);
            readDataTransferCharacteristic();
            readCSKeysFromBootloaderService(22, 2);
            readDataTransferCharacteristic();
            readCSKeysFromBootloaderService(23, 17);
            readDataTransferCharacteristic();
            readCSKeysFromBootloaderService(24, 18);
            readDataTransferCharacteristic();
        }
        // Called as soon as the requests are queued, before any of them has run.
        mListener.onOtauStarted();
    }

    // "AA:BB:CC:DD:EE:FF" from the address bytes in that order
    private static String formatAddress(byte[] value) {
        // An empty array gives an empty string.
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) address.append(':');
            address.append(String.format("%02X", value[i] & 0xFF));
        }
        return address.toString();
    }

    // Two bytes, little endian
    private static int crystalTrim(byte[] value) {
        // Needs at least two bytes: {0x34, 0x12} gives 0x1234.
        return (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
    }
}
