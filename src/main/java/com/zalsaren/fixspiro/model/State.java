package com.zalsaren.fixspiro.model;

/**
 * The connection, OTA and CS block read states of the Bluetooth-module update, shared by the OTA
 * classes and the activity.
 */
public class State {

    public enum ConnectionState {
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_INVALID
    }

    public enum OtaState {
        STATE_OTA_IDLE,
        STATE_OTA_REFRESH_ATTRIBUTES,
        STATE_OTA_READ_CS_BLOCK,
        STATE_OTA_SET_MODE,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_SET_TRANSFER_COMPLETE
    }

    /**
     * The build id first, then one state per CS key in the order they are read, then done.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID,
        READ_CS_BLOCK_BLUETOOTH_ADDRESS,
        READ_CS_BLOCK_ENCRYPTION_ROOT,
        READ_CS_BLOCK_IDENTITY_ROOT,
        READ_CS_BLOCK_CRYSTAL_TRIM,
        READ_CS_BLOCK_DONE
    }

    private static ConnectionState sState = ConnectionState.STATE_DISCONNECTED;
    private static OtaState sOtaState = OtaState.STATE_OTA_IDLE;
    private static ReadCsBlockState sReadCsBlockState = ReadCsBlockState.READ_CS_BLOCK_BUILD_ID;

    public static ConnectionState getState() {
        return sState;
    }

    public static void setState(ConnectionState state) {
        sState = state;
    }

    public static OtaState getOtaState() {
        return sOtaState;
    }

    public static void setOtaState(OtaState otaState) {
        sOtaState = otaState;
    }

    public static ReadCsBlockState getReadCsBlockState() {
        return sReadCsBlockState;
    }

    public static void setReadCsBlockState(ReadCsBlockState readCsBlockState) {
        sReadCsBlockState = readCsBlockState;
    }
}
