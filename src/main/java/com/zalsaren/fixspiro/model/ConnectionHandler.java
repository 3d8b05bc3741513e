/*
 * Routes Bluetooth events to the OTA update logic through the OtaUpdateManager singleton and its
 * listener. A services-discovered message is classified by checkServices as application,
 * bootloader or refresh mode; the matching handler then issues the reads, notification
 * registrations and key requests for that mode. The flags that checkServices writes on the manager
 * steer those handlers. Disconnects drive reconnection according to the shared OTA state in State,
 * and bond events are forwarded to the listener unchanged. Every path looks up the singleton
 * afresh, so a missing manager or listener turns calls into no-ops, except in checkServices.
 */
package com.zalsaren.fixspiro.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.zalsaren.btsmart.BtSmartService;
import com.zalsaren.btsmart.BtSmartService.BtSmartUuid;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler {

    private static final byte UNKNOWN_SERVICE_MODE = 0;
    private static final byte APPLICATION_SERVICE_MODE = 1;
    private static final byte BOOTLOADER_SERVICE_MODE = 2;
    private static final byte REFRESH_SERVICE_MODE = 3;

    /**
     * Holds a second handler built on the same looper; nothing in this class posts to it.
     */
    private ConnectionHandler mHandler = null;

    private ConnectionHandler initConnectionHandler(Looper looper) {
        mHandler = new ConnectionHandler(looper);
        return mHandler;
    }

    private ConnectionHandler(Looper looper) {
        super(looper);
    }

    /**
     * The implicit Handler super constructor binds this object to the calling thread's looper, so
     * it must be created on a thread that has one; the TAG argument is not used.
     */
    protected ConnectionHandler(String TAG) {
        initConnectionHandler(Looper.myLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Starts as UNKNOWN so that any mode checkServices cannot classify falls into the
        // invalid-state branch.
        byte modeType = UNKNOWN_SERVICE_MODE;
        // The singleton is fetched on each message rather than cached, so a manager set up after
        // this handler is still seen.
        final WeakReference<OtaUpdateManager> mOtaUpdater = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        IOtaMessageListener mOtaListener = null;
        if (mOtaUpdater.get() != null) {
            mOtaListener = mOtaUpdater.get().getListener();
        }
        switch (msg.what) {
            // Services discovered
            case 2:
                modeType = checkServices(msg);
                if (modeType == APPLICATION_SERVICE_MODE) {
                    // Handler for Application mode
                    Log.d("Connectionhander", "in application mode");
                    handleApplicationService();
                } else if (modeType == BOOTLOADER_SERVICE_MODE) {
                    // Handler for Bootloader mode
                    Log.d("Connectionhander", "in bootloader mode");
                    handleBootloaderService();
                } else if (modeType == REFRESH_SERVICE_MODE) {
                    Log.d("Connectionhander", "Refresh Service mode");
                } else {
                    State.setState(State.ConnectionState.STATE_INVALID);
                    Log.d("Connectionhander", "in unknown mode");
                    // The listener gets -1 here, 2 once a known service mode is handled, and 3 on
                    // disconnect.
                    if (mOtaListener != null) {
                        mOtaListener.onConnectionStateUpdate(-1);
                    }
                }
                break;
            // Device disconnected
            case 3:
                if (mOtaUpdater.get() != null) {
                    // The manager is always told to disconnect first; a reconnect follows only in
                    // the two OTA states below.
                    mOtaUpdater.get().disconnect();
                    if (State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE) {
                        // In STATE_OTA_SET_MODE the device is reconnected at once with the plain
                        // connect call.
                        mOtaUpdater.get().connect();
                    } else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE) {
                        // After a finished transfer, only mesh devices are reconnected, through
                        // connect(true); others stay disconnected.
                        if (mOtaUpdater.get().getIsMeshDevice()) {
                            mOtaUpdater.get().connect(true);
                        }
                    }
                }
                if (mOtaListener != null) {
                    mOtaListener.onConnectionStateUpdate(3);
                }
                break;
            // Bond state events
            case 16:
                if (mOtaListener != null) {
                    mOtaListener.onBondStateUpdate(16);
                }
                break;
            case 17:
                if (mOtaListener != null) {
                    mOtaListener.onBondStateUpdate(17);
                }
                break;
            case 18:
                if (mOtaListener != null) {
                    mOtaListener.onBondStateUpdate(18);
                }
                break;
            default:
                break;
        }
    }

    private void handleApplicationService() {
        final WeakReference<OtaUpdateManager> mOtaUpdater = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        IOtaMessageListener mOtaListener = null;
        if (mOtaUpdater.get() != null) {
            mOtaListener = mOtaUpdater.get().getListener();
        }
        // The connection is marked connected and OTA idle before either branch, so even the
        // refresh path leaves these states set.
        State.setState(State.ConnectionState.STATE_CONNECTED);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        if (mOtaUpdater.get() != null) {
            // When a refresh has just completed, only versions and the authenticated
            // characteristic are re-read; the state becomes REFRESH_ATTRIBUTES and the method
            // returns without notifying the listener or registering notifications.
            if (mOtaUpdater.get().getRefreshAttributesDone()) {
                mOtaUpdater.get().setRefreshAttributesDone(false);
                mOtaUpdater.get().getSoftwareVersion();
                mOtaUpdater.get().getCsrFirmwareVersion();
                mOtaUpdater.get().readAuthenticatedCharacteristicInApp();
                State.setOtaState(State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES);
                return;
            }

            if (mOtaListener != null) {
                mOtaListener.onConnectionStateUpdate(2);
            }
            mOtaUpdater.get().getSoftwareVersion();
            mOtaUpdater.get().getCsrFirmwareVersion();
            mOtaUpdater.get().readAuthenticatedCharacteristicInApp();
            // Notifications are registered before any key reads, so replies that arrive as
            // notifications are not missed.
            mOtaUpdater.get().registerServiceChangedIndication();
            mOtaUpdater.get().registerDataTransferNotification(BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid());
            // Without CS block support, four keys are read one by one with fixed argument pairs,
            // (3,1), (4,2), (5,17) and (6,18), and OTA mode is enabled afterwards; with support,
            // the block read starts instead.
            if (!mOtaUpdater.get().getCsBlockSupported()) {
                mOtaUpdater.get().readCSKeys(3, 1);
                mOtaUpdater.get().readCSKeys(4, 2);
                mOtaUpdater.get().readCSKeys(5, 17);
                mOtaUpdater.get().readCSKeys(6, 18);
                mOtaUpdater.get().enableOTAMode();
            } else {
                mOtaUpdater.get().readNextCsBlock();
            }
        }
    }

    private void handleBootloaderService() {

        final WeakReference<OtaUpdateManager> mOtaUpdater = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        IOtaMessageListener mOtaListener = null;
        if (mOtaUpdater.get() != null) {
            mOtaListener = mOtaUpdater.get().getListener();
        }
        // The listener learns the device is up before any bootloader reads are issued.
        if (mOtaListener != null) {
            mOtaListener.onConnectionStateUpdate(2);
        }

        if (mOtaUpdater.get() != null) {
            if (!(mOtaUpdater.get().getBootloaderSoftwareVersionSupported())) {
                // Under host validation only the data transfer characteristic is read here; the
                // version and key reads in the else branch are skipped.
                if (mOtaUpdater.get().getHostValidation()) {
                    mOtaUpdater.get().readDataTransferCharacteristic();
                } else {
                    mOtaUpdater.get().registerBootloaderTransferControlNotification();
                    mOtaUpdater.get().readBootloadVersion();
                    if (mOtaUpdater.get().getReadCskeyFromBootloader()) {
                        // Each key request is followed by a data transfer read, so the four
                        // requests and reads alternate in this fixed order.
                        mOtaUpdater.get().readCSKeysFromBootloaderService(21, 1);
                        mOtaUpdater.get().readDataTransferCharacteristic();
                        mOtaUpdater.get().readCSKeysFromBootloaderService(22, 2);
                        mOtaUpdater.get().readDataTransferCharacteristic();
                        mOtaUpdater.get().readCSKeysFromBootloaderService(23, 17);
                        mOtaUpdater.get().readDataTransferCharacteristic();
                        mOtaUpdater.get().readCSKeysFromBootloaderService(24, 18);
                        mOtaUpdater.get().readDataTransferCharacteristic();
                    }
                    // onOtauStarted is raised only on this legacy path, after the version and
                    // optional key reads are queued.
                    if (mOtaListener != null) {
                        mOtaListener.onOtauStarted();
                    }
                }
            } else {
                // When the bootloader reports its software version, the authenticated
                // characteristic is read only if the device is not bonded, and then the transfer
                // control status is read.
                if (!mOtaUpdater.get().isBonded()) {
                    mOtaUpdater.get().readAuthenticatedCharacteristic();
                }
                mOtaUpdater.get().readTransferControlStatus();
            }
        }
    }

    /**
     * Assumes the singleton exists, since it is dereferenced without a check, and that
     * SERVUUID_ARRAY is present whenever no refresh is requested.
     */
    private byte checkServices(Message msg) {
        final WeakReference<OtaUpdateManager> mOtaUpdater = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        Bundle resp = msg.getData();
        ParcelUuid[] parcelUuids = (ParcelUuid[]) resp.getParcelableArray("SERVUUID_ARRAY");
        boolean readAttribute = resp.getBoolean("REFRESH_ATTRIBUTE");
        boolean readAttributeDone = resp.getBoolean("REFRESH_ATTRIBUTE_DONE");
        byte serviceMode = UNKNOWN_SERVICE_MODE;
        // These three flags are cleared before scanning so that values from an earlier connection
        // do not carry over; setCsrOtaVersion is not reset here.
        mOtaUpdater.get().setCsBlockSupported(false);
        mOtaUpdater.get().setReadCskeyFromBootloader(false);
        mOtaUpdater.get().setReadBootloaderSoftwareVersion(false);
        mOtaUpdater.get().setRefreshAttributesDone(readAttributeDone);
        // A refresh request takes precedence: the service list is not examined at all.
        if (readAttribute) {
            mOtaUpdater.get().refreshAttribute();
            serviceMode = REFRESH_SERVICE_MODE;
        } else {
            // The first matching service in array order decides the mode; for example, if the
            // bootloader service is listed before the application service, the result is
            // BOOTLOADER.
            for (ParcelUuid parcelUuid : parcelUuids) {
                if (parcelUuid.getUuid().compareTo(BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0) {
                    serviceMode = APPLICATION_SERVICE_MODE;
                    // Characteristic UUIDs are only examined once a matching service is found, and
                    // a missing array leaves the flags cleared.
                    ParcelUuid[] charservUuids = (ParcelUuid[]) resp.getParcelableArray("CHARAUUID_ARRAY");
                    if (charservUuids != null) {
                        for (ParcelUuid charUuid : charservUuids) {
                            if (charUuid.getUuid().compareTo(BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid()) == 0) {
                                mOtaUpdater.get().setCsBlockSupported(true);
                            }
                            if (charUuid.getUuid().compareTo(BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid()) == 0) {
                                mOtaUpdater.get().setCsrOtaVersion(true);
                            }
                        }
                    }
                    break;
                }
                if (parcelUuid.getUuid().compareTo(BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0) {
                    serviceMode = BOOTLOADER_SERVICE_MODE;
                    // In bootloader mode, the CS-key characteristic enables key reads from the
                    // bootloader, and the version characteristic enables the version-based path in
                    // handleBootloaderService.
                    ParcelUuid[] charservUuids = (ParcelUuid[]) resp.getParcelableArray("CHARAUUID_ARRAY");
                    if (charservUuids != null) {
                        for (ParcelUuid charUuid : charservUuids) {
                            if (charUuid.getUuid().compareTo(BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid()) == 0) {
                                mOtaUpdater.get().setReadCskeyFromBootloader(true);
                            }
                            if (charUuid.getUuid().compareTo(BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid()) == 0) {
                                mOtaUpdater.get().setReadBootloaderSoftwareVersion(true);
                            }
                        }
                    }
                    break;
                }
            }

        }
        // If no listed service matches, the result stays UNKNOWN, and handleMessage marks the
        // state invalid.
        return serviceMode;
    }
}
