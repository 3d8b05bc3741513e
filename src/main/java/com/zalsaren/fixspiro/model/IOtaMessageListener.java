/*
 * Callback contract through which the OTA update code reports versions, connection and bond
 * events, key data, transfer progress and state changes to its client.
 */
package com.zalsaren.fixspiro.model;

public interface IOtaMessageListener {

    void onApplicationVersionUpdate(String version);

    void onBondStateUpdate(int bondEvent);

    void onBootloaderVersionUpdate(String version);

    void onBtAddressUpdate(String btAddress);

    /**
     * ConnectionHandler passes -1 for an unrecognised service mode, 2 when a known mode is
     * handled, and 3 on disconnect.
     */
    void onConnectionStateUpdate(int event);

    void onCrystalTrimUpdate(int trimvalue);

    void onCsBlockData(byte[] csBlockData);

    void onCsrFirmwareVersionUpdate(String version);

    void onCsrOtaVersionUpdate(String version);

    void onEncryptionRootUpdate(String value);

    void onIdentityRootUpdate(String value);

    void onOtaMessageUpdate(int event);

    void onOtaProgressUpdate(int progress, int bytesWritten, int totalBytes);

    void onOtaStateUpdate(State.OtaState state);

    void onOtaTransferControlStatus(short transferstatus);

    void onOtauEnabled(boolean result);

    void onOtauStarted();

    void onSoftwareVersionUpdate(String version);

}
