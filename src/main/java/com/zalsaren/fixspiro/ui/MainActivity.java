/*
 * Drives firmware updates of spirometer devices over Bluetooth LE from one screen. The user picks
 * a device through DeviceScanActivity, and onActivityResult chooses a path from the advertised
 * name and the model number. For CSR-based devices, OtaUpdateManager connects and reports back
 * through the IOtaMessageListener methods. When the Bluetooth firmware is older than
 * CSR_FIRMWARE_VERSION, the CS keys read from the device are merged into the bundled image and
 * sent, and afterwards the application firmware is sent through the DeviceManager SDK if its
 * version is too old. Devices matched by the FixSpiroConstants name and model patterns, and
 * boot-named devices, are updated with Nordic DFU instead. Steps are chained through Handler
 * runnables with fixed delays and retry counters, sharing enableScan, appUpdateStatus, needUpdate
 * and strProgress.
 */
package com.zalsaren.fixspiro.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsaren.fixspiro.AsyncUtility;
import com.zalsaren.fixspiro.DfuService;
import com.zalsaren.fixspiro.FixSpiroConstants;
import com.zalsaren.fixspiro.R;
import com.zalsaren.fixspiro.model.CsKeyXmlParser;
import com.zalsaren.fixspiro.model.CskeyItem;
import com.zalsaren.fixspiro.model.IOtaMessageListener;
import com.zalsaren.fixspiro.model.OtaUpdateManager;
import com.zalsaren.fixspiro.model.State;
import com.zalsaren.fixspiro.model.UserKeyConfiguration;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;
import com.zalsaren.spirobanksmartsdk.DeviceUpdateCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements IOtaMessageListener so that OtaUpdateManager.connect(mBleDevice, this) delivers
 * connection, state, version and CS block events to the callbacks below, which advance the CSR
 * update one step at a time.
 */
public class MainActivity extends Activity implements IOtaMessageListener {

    // Activity request codes
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for DeviceScanActivity; onActivityResult reacts to this code alone and ignores
     * every other request code.
     */
    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
    /**
     * Connection state value that onConnectionStateUpdate handles as unknown, showing an error and
     * resetting mCSVersion.
     */
    private final static int MESSAGE_UNKNOWN = -1;
    /**
     * Zero means no CS build id has been accepted yet; onCsBlockData takes any build id while
     * mCSVersion still holds this value.
     */
    private final static int DEFAULT_CS_VERSION = 0;
    /**
     * Exclusive upper bound for a CS build id, so LoadCskeysFromXmlFileTask accepts only ids 1 to
     * 99.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;

    /**
     * Raw resource with the CSR Bluetooth image that MergeCsKeysToImage reads and merges the
     * device's own CS key values into.
     */
    private final static int CSR_FIRMWARE_IMAGE = R.raw.mir_fw_update_update_33;
    /**
     * onCsrFirmwareVersionUpdate sets needUpdate when the reported Bluetooth firmware parses below
     * this, e.g. "3.2" gives 3.2 < 3.3 and an update, while "3.3" compares equal and needs none.
     */
    private final static float CSR_FIRMWARE_VERSION = 3.3f;

    /**
     * Image and target version for SO-004 and SO*004 names: onApplicationVersionUpdate flags
     * needSmartoneUpdate below 3.7, and runDownloadDeviceApplication then sends this image through
     * the SDK.
     */
    private final static int SO_004_FIRMWARE_IMAGE = R.raw.smart_one_3_7_encrypt;
    private final static float SO_004_FIRMWARE_VERSION = 3.7f;

    /**
     * Image and target version for SM-005 and SM*005 names: a reported application version below
     * 3.3 flags needSpirobankUpdate and this image is sent through the SDK.
     */
    private final static int SM_005_FIRMWARE_IMAGE = R.raw.spirobank_smart_33_encrypt;
    private final static float SM_005_FIRMWARE_VERSION = 3.3f;

    /**
     * DFU zip for the Spirobank side of the Nordic flow. It is sent directly to names matching
     * REGEX_BOOT_SPIROBANK_SMART, and to checked devices whose software version, read from its
     * first three characters, is below 4.5.
     */
    private final static int SE_007_FIRMWARE_IMAGE = R.raw.spirobankoxi_45_600_1_gx_1;
    private final static float SE_007_FIRMWARE_VERSION = 4.5f;

    /**
     * DFU zip for the Smartone side of the Nordic flow, sent directly to names matching
     * REGEX_BOOT_SMART_ONE, or after the version check finds a software version below 4.2.
     */
    private final static int SX_006_FIRMWARE_IMAGE = R.raw.smartoneoxi_42_600_1_sx_1;
    private final static float SX_006_FIRMWARE_VERSION = 4.2f;

    private TextView mCsrVersion;
    private TextView mAppVersion;
    /**
     * Single status line written by showMessageLog; each call replaces the previous text rather
     * than appending to it.
     */
    private TextView mDataField;
    /**
     * Looked up in onActivityResult rather than onCreate, so onBtAddressUpdate depends on a device
     * having been selected before the OTA connection reports an address.
     */
    private TextView mBtAddressTextView;
    private TextView mSelectedBleDevice;
    private TextView mTargetDeviceName;
    private TextView mProgressIndicator;
    private ProgressBar mProgressBar;
    private TextView mInfoMessage;
    /**
     * Shows status_working.gif, status_done.png or status_error.png from the app assets to signal
     * whether an update is running, finished or failed.
     */
    private WebView webView;




    /**
     * Device chosen in DeviceScanActivity; its advertised name is matched against patterns
     * throughout the class to pick each update step, so those branches read it after a selection.
     */
    private BluetoothDevice mBleDevice = null;
    /**
     * Values reported by the OTA callbacks and passed to setImageData when the image is merged;
     * startOta clears them so a retry never reuses values from an earlier connection.
     */
    private String mIdentityRoot;
    private String mEncryptionRoot;
    private String mBtAddress;
    /**
     * -1 means no crystal trim has arrived on this connection; startDownloading refuses to merge
     * while it, or mBtAddress, is still unset.
     */
    private int mCrystalTrim = -1;


    /**
     * Loaded in onResume from the user file if it exists, otherwise from the bundled default; it
     * decides host validation and the application id chosen before transfer.
     */
    private UserKeyConfiguration mUserConfig;
    private Context myContext;
    /**
     * True when the Bluetooth firmware is older than CSR_FIRMWARE_VERSION. It selects Bluetooth
     * OTA over the application update in rCheckVersions, gates enableOTAMode in onOtauEnabled, and
     * stops STATE_OTA_READ_CS_BLOCK from scheduling a version check.
     */
    private boolean needUpdate = false;
    /**
     * Which application firmware the device still needs; the Oxi values mark the Nordic DFU paths,
     * the other two the SDK image paths.
     */
    private enum AppUpdateStatus {Updated, needSpirobankUpdate, needSmartoneUpdate, needSmartoneOxiUpdate, needSpirobankOxiUpdate};
    /**
     * Set by onApplicationVersionUpdate for CSR devices and by onActivityResult for Nordic
     * devices; resetFlagsAndData puts it back to Updated before each new selection.
     */
    private AppUpdateStatus appUpdateStatus = AppUpdateStatus.Updated;

    /**
     * Attempts of the SDK application update; rStartAppUpdate gives up once the count exceeds 2,
     * so three connection attempts are made (counts 0, 1 and 2).
     */
    private int startAppUpdateRetries = 0;
    /**
     * Attempts of the CSR OTA connection; startOta gives up once the count exceeds 5, so at most
     * six connects are made (counts 0 to 5).
     */
    private int startOtaRetries = 0;

    /**
     * Guards STATE_OTA_READ_CS_BLOCK so that only one rCheckVersions is scheduled per connection;
     * startOta and resetFlagsAndData clear it.
     */
    private boolean checkIsRunning = false;

    /**
     * True while idle. When false an update is running: the scan menu asks for confirmation before
     * dropping connections, and Back moves the task to the background instead of closing the
     * activity.
     */
    private boolean enableScan = true;

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes drops both the OTA and the SDK connection before rescanning, so the next
                    // selection starts with nothing connected; No leaves the running update
                    // untouched.
                    OtaUpdateManager.getInstance().disconnect();
                    if(deviceManager != null) {
                        deviceManager.disconnect();
                    }
                    scanDevices();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };


    /**
     * A no-argument Handler binds to the looper of the thread constructing the activity, the main
     * thread, so these runnables run there and may touch views.
     */
    Handler hCheckStartOta = new Handler();
    /**
     * Timeout body for a CSR OTA connection that has not reached the CS block read in time; it
     * counts the retry and calls startOta again.
     */
    Runnable runCheckStartOta = new Runnable() {
        @Override
        public void run() {
            startOtaRetries++;
            String s="";
            // Appends one dot per retry, e.g. the third retry shows the connecting text followed
            // by "...".
            for(int i=1;i<=startOtaRetries;i++) s = s + ".";
            showMessageLog(getString(R.string.connecting) + s);
            Log.d("startOta", String.valueOf(startOtaRetries));
            // startOta cancels this runnable, posts it again as the next timeout, and stops the
            // chain once startOtaRetries exceeds 5.
            startOta();
        }
    };

    /**
     * Connects with the Spirobank SDK for the application update; it is reposted by
     * runCheckDeviceConnection on timeout and after an update error.
     */
    Handler hStartAppUpdate = new Handler();
    Runnable rStartAppUpdate = new Runnable() {
        @Override
        public void run() {

            // Cancels any pending timeout first so that two attempts never run their timers at the
            // same time.
            handleCheckDeviceConnection.removeCallbacks(runCheckDeviceConnection);
            // Counts 0, 1 and 2 are tried; the run that sees 3 reports a connection error and
            // re-enables scanning.
            if(startAppUpdateRetries > 2){
                //ERROR OCCURRED
                showMessageLog(getString(R.string.connection_error));
                webView.loadUrl("file:///android_asset/status_error.png");
                enableScan = true;
                return;
            }

            DeviceInfo dInfo = null;

            // Type and number passed depend on the name prefix; "[*]" matches a literal asterisk,
            // so SM*005 names are told apart from SM-005 ones. The fourth argument is the name
            // from index 7 onward.
            if(mBleDevice.getName().matches("SM-005.*"))
                dInfo = new DeviceInfo(mBleDevice.getAddress(), FixSpiroConstants.SPIROBANK_SMART, "5", mBleDevice.getName().substring(7), mBleDevice.getName());

            if(mBleDevice.getName().matches("SM[*]005.*"))
                dInfo = new DeviceInfo(mBleDevice.getAddress(), FixSpiroConstants.SPIROBANK_SMART_STAR, "5", mBleDevice.getName().substring(7), mBleDevice.getName());

            if(mBleDevice.getName().matches("SO-004.*"))
                dInfo = new DeviceInfo(mBleDevice.getAddress(), FixSpiroConstants.SMART_ONE, "4", mBleDevice.getName().substring(7), mBleDevice.getName());

            if(mBleDevice.getName().matches("SO[*]004.*"))
                dInfo = new DeviceInfo(mBleDevice.getAddress(), "SMART*ONE*", "4", mBleDevice.getName().substring(7), mBleDevice.getName());

            // With an unrecognised name this returns without connecting. No timeout is rearmed,
            // and enableScan keeps its value.
            if(dInfo == null) return;
            // From here an update is in progress, so scanning requires confirmation and Back only
            // hides the app.
            enableScan = false;

            webView.loadUrl("file:///android_asset/status_working.gif");

            // The callback is set before connecting so that deviceConnected reaches
            // deviceManagerCallback, which starts the download.
            deviceManager = DeviceManager.getInstance(myContext);
            deviceManager.setDeviceManagerCallback(deviceManagerCallback);
            String s="";
            // The loop runs from 0, so even the first attempt shows one dot, e.g. retry count 2
            // shows three.
            for(int i=0;i<=startAppUpdateRetries;i++) s = s + ".";
            showMessageLog(getString(R.string.connecting) + s);




            // The result arrives asynchronously in deviceManagerCallback.deviceConnected; the
            // timeout below covers the case where it never arrives.
            deviceManager.connect(myContext, dInfo);




            // Retry the connection if it has not succeeded in time
            handleCheckDeviceConnection.postDelayed(runCheckDeviceConnection, 40000);
        }
    };




    /**
     * Build id of the last CS block accepted; onConnectionStateUpdate resets it on each handled
     * connection state.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;


    /**
     * Shared by the application update, the Nordic check and the final check; each flow installs
     * its own callback on this manager before connecting.
     */
    private DeviceManager deviceManager;
    /**
     * Set when the SDK connects; runDownloadDeviceApplication sends the image to it and
     * deviceCallback reports its progress.
     */
    private Device currDevice;

    /**
     * Callback for the application update started by rStartAppUpdate; only deviceConnected takes
     * action, the other events are ignored.
     */
    DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback() {




        @Override
        public void bluetoothIsPoweredOff() {

        }

        @Override
        public void bluetoothLowEnergyNotSupported() {

        }

        @Override
        public void accessFineLocationPermissionRequired() {

        }

        @Override
        public void locationEnabledRequired() {

        }

        @Override
        public void deviceDiscovered(DeviceInfo deviceInfo) {

        }


        @Override
        public void deviceConnectionFailed(DeviceInfo deviceInfo) {

        }

        @Override
        public void deviceConnected(Device device) {
            // The connection succeeded, so the 40-second retry timer is stopped.
            handleCheckDeviceConnection.removeCallbacks(runCheckDeviceConnection);
            currDevice = device;
            // deviceCallback is registered before runDownloadDeviceApplication starts the update
            // procedure, so it receives the progress events.
            currDevice.addDeviceUpdateCallback(deviceCallback);

            // Image reading and sending run in a runnable on the main handler rather than inside
            // this SDK callback.
            handleDownloadDeviceApplication.post(runDownloadDeviceApplication);

        }

        @Override
        public void deviceDisconnected(Device device) {

        }
    };


    /**
     * Progress text and percentage handed from the SDK, DFU and Nordic callbacks to
     * runSoftwareUpdateProgress; each poster writes them right before posting, and the runnable
     * reads whatever was written last.
     */
    private String strProgress;
    private float floatProgress;
    /**
     * Receives application update progress from the connected SDK device.
     */
    DeviceUpdateCallback deviceCallback = new DeviceUpdateCallback() {
        @Override
        public void softwareUpdateProgress(float progress, Device.UpdateStatus status, String error) {
            // The text begins with status.toString(), which runSoftwareUpdateProgress matches
            // against the "UpdateComplete" and "UpdateError" prefixes; e.g. progress 50 gives
            // "<status> 50.0% <error>".
            strProgress = status.toString() + " " + Float.toString(progress) + "% " + error;
            floatProgress = progress;
            handleSoftwareUpdateProgress.post(runSoftwareUpdateProgress);
            // After the final status the callback is removed from this device, so it stops
            // reporting once the update has ended.
            if(status == Device.UpdateStatus.UpdateComplete || status == Device.UpdateStatus.UpdateError) {
                currDevice.removeDeviceUpdateCallback(deviceCallback);
            }
        }
    };



    Handler handleSoftwareUpdateProgress = new Handler();
    /**
     * Common handler for update results from both the SDK and DFU paths: completion reconnects for
     * a final version check, and an error disconnects and schedules a retry through
     * runCheckDeviceConnection.
     */
    Runnable runSoftwareUpdateProgress = new Runnable() {
        @Override
        public void run() {

            //final callback to check app version after update is complete
            if(strProgress.matches("UpdateComplete.*")) {
                // Waits 2 seconds on the handler's thread before reconnecting to the updated
                // device.
                try {
                    synchronized (this) {
                        wait(2000);
                    }
                } catch (Exception e) {
                }
                deviceManager = DeviceManager.getInstance(myContext);
                // Switching to the final-check callback makes the next deviceConnected show the
                // versions and finish the flow instead of starting another download.
                deviceManager.setDeviceManagerCallback(deviceManagerCallbackFinalCheck);

                // By default the reconnect targets the selected device itself.
                DeviceInfo dInfo = new DeviceInfo(mBleDevice);

                // For boot-named devices the reconnect targets the address from
                // getAddressAfterBoot, e.g. one ending in 10 becomes 0F, with fixed fields instead
                // of the selected device's.
                if(mBleDevice.getName().matches(FixSpiroConstants.REGEX_BOOT_SPIROBANK_SMART))
                    dInfo = new DeviceInfo(getAddressAfterBoot(mBleDevice.getAddress()),"","7","000000",mBleDevice.getName());
                if(mBleDevice.getName().matches(FixSpiroConstants.REGEX_BOOT_SMART_ONE))
                    dInfo = new DeviceInfo(getAddressAfterBoot(mBleDevice.getAddress()),"","6","000000",mBleDevice.getName());

                deviceManager.connect(myContext, dInfo);
            }



            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    mProgressIndicator.setText(Float.toString(floatProgress) + "%");
                    mProgressBar.setProgress((int) floatProgress);
                    showMessageLog(getResources().getString(R.string.updating_software));
                    if(strProgress.matches("UpdateComplete.*")) showMessageLog(getResources().getString(R.string.chkCurrVersion));
                    if(strProgress.matches("UpdateError.*")) {
                        // On error the SDK link is dropped and runCheckDeviceConnection runs in 2
                        // seconds, counting one attempt and rerunning rStartAppUpdate until its
                        // retry limit is hit.
                        if(deviceManager != null) deviceManager.disconnect();
                        handleCheckDeviceConnection.postDelayed(runCheckDeviceConnection, 2000);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressIndicator.setVisibility(View.VISIBLE);
                        showMessageLog(getString(R.string.updating_software_error));
                    }
                }
            });

        }
    };


    /**
     * Timeout and retry for the application update: each run counts one attempt and restarts
     * rStartAppUpdate.
     */
    Handler handleCheckDeviceConnection = new Handler();
    Runnable runCheckDeviceConnection = new Runnable() {
        @Override
        public void run() {
            startAppUpdateRetries++;
            hStartAppUpdate.post(rStartAppUpdate);
        }
    };

    Handler handleDownloadDeviceApplication = new Handler();
    /**
     * Picks the application image for appUpdateStatus, reads it, and starts the SDK update
     * procedure on currDevice.
     */
    Runnable runDownloadDeviceApplication = new Runnable() {
        @Override
        public void run() {

            // currDevice is null when no SDK connection was made, and the flow ends with an error.
            if(currDevice == null) {
                showMessageLog(getString(R.string.error_message));
                webView.loadUrl("file:///android_asset/status_error.png");
                enableScan = true;
                return;
            }

            InputStream firmwareImage = null;
            switch(appUpdateStatus){
                // The device is already current, so the flow ends without sending anything.
                case Updated:
                    webView.loadUrl("file:///android_asset/status_done.png");
                    enableScan = true;
                    showMessageLog(getString(R.string.noAppUpdateNeeded));
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressIndicator.setVisibility(View.INVISIBLE);
                    mInfoMessage.setVisibility(View.GONE);
                    return;
                case needSpirobankUpdate:
                    firmwareImage = getResources().openRawResource(SM_005_FIRMWARE_IMAGE);
                    break;
                case needSmartoneUpdate:
                    firmwareImage = getResources().openRawResource(SO_004_FIRMWARE_IMAGE);
                    break;
            }

            // Read the firmware image for the software update
            byte[] data;
            // The stream is closed by try-with-resources, and the whole resource is read in one
            // call into a buffer sized by available().
            try (InputStream image = firmwareImage){
                data = new byte[firmwareImage.available()];
                firmwareImage.read(data);
            }catch (Exception e){
                // Any failure to open or read the image ends the flow with the exception message
                // shown.
                webView.loadUrl("file:///android_asset/status_error.png");
                enableScan = true;
                showMessageLog(getString(R.string.error_message) + " " + e.getMessage() );
                return;
            }
            //PRE SEND ACTION
            showMessageLog(getString(R.string.start_software_update)) ;
            showOtaProgressbar();
            // Progress then arrives through deviceCallback into runSoftwareUpdateProgress.
            currDevice.startSoftwareUpdateProcedure(MainActivity.this,data);


        }
    };




    Handler hCheckVersions = new Handler();
    /**
     * Scheduled 2 seconds after the CS block read starts, and picks Bluetooth OTA, the application
     * update, or done. needUpdate may have turned true during that delay through
     * onCsrFirmwareVersionUpdate.
     */
    Runnable rCheckVersions = new Runnable() {
        @Override
        public void run() {
            Log.d("rCheckVersions", "CALLED");

            if (needUpdate) // Bluetooth firmware update is needed
            {
                OtaUpdateManager.getInstance().disconnect();
                startOtaRetries = 0;
                // The OTA connection restarts from a clean count; because needUpdate is now set,
                // the next CS block read schedules no check and onOtauEnabled turns on OTA mode.
                hCheckStartOta.postDelayed(runCheckStartOta,2000);
            } else {

                // For these names a refresh command is sent, the link dropped and the user
                // returned to the scan list, with no update started.
                if(mBleDevice.getName().matches("NEW DEVICE|MIR NEW DEVICE")){
                    OtaUpdateManager.getInstance().sendRefreshCharacteristicCommand();
                    OtaUpdateManager.getInstance().disconnect();
                    scanDevices();
                    return;
                }

                OtaUpdateManager.getInstance().disconnect();

                // appUpdateStatus holds the application version check made on this connection by
                // onApplicationVersionUpdate.
                if(appUpdateStatus != AppUpdateStatus.Updated){
                    startAppUpdateRetries = 0;
                    showMessageLog(getString(R.string.ready_to_start_software_update));
                    hStartAppUpdate.postDelayed(rStartAppUpdate, 2000);
                }
                else{
                    webView.loadUrl("file:///android_asset/status_done.png");
                    enableScan = true;
                    showMessageLog(getResources().getString(R.string.already_updated));
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressIndicator.setVisibility(View.INVISIBLE);
                    mInfoMessage.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Clears per-device state before a new selection, so versions, flags and retry counts from a
     * previous device do not leak into the next flow.
     */
    private void resetFlagsAndData(){
        needUpdate = false;
        appUpdateStatus = AppUpdateStatus.Updated;
        startAppUpdateRetries = 0;
        mAppVersion.setText("");
        mCsrVersion.setText("");

        mSelectedBleDevice.setText("");
        mTargetDeviceName.setText("");
        mInfoMessage.setText("");

        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressIndicator.setText("0%");
        mProgressIndicator.setVisibility(View.INVISIBLE);
        mInfoMessage.setVisibility(View.VISIBLE);
        enableScan = true;
        checkIsRunning = false;
    }

    /**
     * Describes the device for the info message, falling back to the raw advertised name when
     * DeviceInfo's text contains "null".
     */
    private String getInfoMessage(BluetoothDevice device){
        DeviceInfo dInfo = new DeviceInfo(device);
        String tmp = dInfo.toString();
        if(tmp.contains("null")) tmp = device.getName();
        return String.format(getString(R.string.infoMessage),tmp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_update_activity);

        String version = "";
        try {
            // If package info cannot be read, the title shows no version.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }


        setTitle(getString(R.string.app_name) + " " + version);

        myContext = getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep phone turned on
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        mProgressBar = findViewById(R.id.download_progress);
        mProgressIndicator = findViewById(R.id.progress_indicator);
        // Initialize application variables
        mDataField = findViewById(R.id.data_value);
        mCsrVersion = findViewById(R.id.csr_version_value);
        mSelectedBleDevice = findViewById(R.id.selected_ble_device);
        mTargetDeviceName = findViewById(R.id.targetDevice);
        mInfoMessage = findViewById(R.id.infoMessage);
        mAppVersion = findViewById(R.id.app_version);

        // The rest of the activity reaches the manager only through getInstance(), so it is
        // initialised here with this activity before scanDevices starts the first flow.
        OtaUpdateManager.initialize(this);

        webView = findViewById(R.id.webview);

        // Scales the status images to fit the view width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(Color.WHITE);

        // The device list opens as soon as the screen is created.
        scanDevices();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted, and nothing is done.
        if (grantResults.length == 0) return;
        // Code 1 is the one scanDevices uses for the location request: granting retries the scan,
        // denying shows an explanation and leaves the scan unopened.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanDevices();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.AuthorizzationLocationAlertTitle));
                alert.setMessage(getString(R.string.AuthorizzationLocationAlert));
                alert.show();
            }
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Read user config file for key upgrade
        mUserConfig = new UserKeyConfiguration();
        // A user key file on storage takes precedence over the bundled userkey resource.
        if (new File(OtaUpdateManager.USER_KEYS_CONFIGURATION).exists())
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        else
            mUserConfig.load(getResources().openRawResource(R.raw.userkey));

        // Host validation is re-evaluated on each resume because the configuration is reloaded
        // just above.
        loadUserKeyConfiguration();
    }

    @Override
    protected void onDestroy() {
        // Releases the OTA manager and the DFU progress listener registered by startNordicUpdate.
        OtaUpdateManager.getInstance().destroy(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // During an update the user must confirm before the current connections are dropped.
        if (id == R.id.start_scan) {
            if (!enableScan) {

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_to_continue))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
            else {
                scanDevices();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // Keeps the activity alive while an update runs by sending the task to the background.
        if(!enableScan) moveTaskToBack(true);
        else super.onBackPressed();
    }

    /**
     * Bluetooth device selection
     */
    private void scanDevices() {

        // Marshmallow location access authorization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 comes back through onRequestPermissionsResult, which calls
            // scanDevices again on grant.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        Intent serverIntent = new Intent(this, DeviceScanActivity.class);
        // The chosen device comes back in onActivityResult under REQUEST_SCAN_DEVICES.
        startActivityForResult(serverIntent, REQUEST_SCAN_DEVICES);

    }


    /**
     * Replaces the status line text; as it touches a view, callers run on the main thread.
     */
    private void showMessageLog(String message) {
        mDataField.setText(message);
    }


    /**
     * Starts or retries the CSR OTA connection: it clears values from the previous attempt, arms a
     * 13-second timeout that reruns it through runCheckStartOta, and fails after the retry limit.
     */
    private void startOta(){
        Log.d("startOTA","started "+startOtaRetries);

        // Cleared so startDownloading proceeds only with values reported on this connection.
        mBtAddress = null;
        mCrystalTrim = -1;
        mIdentityRoot = null;
        mEncryptionRoot = null;

        webView.loadUrl("file:///android_asset/status_working.gif");

        enableScan = false;
        // Removes a pending timeout so this attempt's timer replaces any earlier one.
        hCheckStartOta.removeCallbacks(runCheckStartOta);
        // Allows this connection's CS block read to schedule rCheckVersions again.
        checkIsRunning = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressIndicator.setVisibility(View.INVISIBLE);
        // A count of 6 means six attempts (counts 0 to 5) have already timed out.
        if(startOtaRetries > 5){
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            OtaUpdateManager.getInstance().disconnect();
            showMessageLog(getString(R.string.connection_error));

            return;
        }
        if (mBleDevice != null) {
            // The timer is armed before connecting; STATE_OTA_READ_CS_BLOCK and startDownloading
            // cancel it.
            hCheckStartOta.postDelayed(runCheckStartOta,13000);
            OtaUpdateManager.getInstance().connect(mBleDevice, this);
        }
        else showMessageLog("No device selected");
    }

    /**
     * Only upgrade methods 1 and 4 select application 1 on the chip; every other method leaves the
     * chip setting as it is.
     */
    private void setApplicationId() {
        if (mUserConfig.getUpgradeBehaviour() == UserKeyConfiguration.UpgradeMethod1) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        } else if (mUserConfig.getUpgradeBehaviour() == UserKeyConfiguration.UpgradeMethod4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    private void showOtaProgressbar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressIndicator.setVisibility(View.VISIBLE);
        mProgressIndicator.setText("");
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
        // Tints the bar orange, RGB 255, 138, 0.
        mProgressBar.getProgressDrawable().setColorFilter(Color.rgb(255, 138, 0), PorterDuff.Mode.SRC_IN);
    }

    // Set OTA Target button callback
    public void setTarget(View v) {
        scanDevices();
    }

    /**
     * Routes a selected device to one of three flows: Nordic version check, direct Nordic DFU for
     * boot names, or CSR OTA.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN_DEVICES) {
            // A scan closed without result data leaves the current state untouched.
            if (data == null) return;
            resetFlagsAndData();
            // The device is read before resultCode is checked. A result without one leaves
            // mBleDevice null.
            mBleDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The mesh flag from the scan result is handed to the OTA manager before any
            // connection is made.
            OtaUpdateManager.getInstance().setIsMeshDevice(data.getBooleanExtra(DeviceScanActivity.MESH_DEVICE, false));
            mBtAddressTextView = findViewById(R.id.device_address);
            mBtAddressTextView.setText(mBleDevice == null ? "" : mBleDevice.getAddress());

            if (resultCode == RESULT_OK) {
                mSelectedBleDevice.setText(mBleDevice.getName());
                // Names containing "boot" in any letter case are shown unchanged; other names go
                // through DeviceInfo.
                if(mBleDevice.getName().toLowerCase().contains("boot")) mTargetDeviceName.setText(mBleDevice.getName());
                else{
                    DeviceInfo dInfo = new DeviceInfo(mBleDevice);
                    mTargetDeviceName.setText(dInfo.getName());
                }


                mInfoMessage.setText(getInfoMessage(mBleDevice));

                mDataField.setText("");
                startOtaRetries = 0;
                showMessageLog(getString(R.string.connecting));

                webView.loadUrl("file:///android_asset/status_working.gif");

                String name = mBleDevice.getName();
                // Model number from the scan result; together with the name it selects the Nordic
                // flows below.
                String modelNumber = data.getStringExtra(DeviceScanActivity.MODEL_NUMBER);

                // Smartone names with a Smartone model number go through the Nordic check; the Oxi
                // model number only changes the type given to DeviceInfo.
                if((name.matches(FixSpiroConstants.REGEX_SMARTONE) ||
                        name.matches(FixSpiroConstants.REGEX_SMARTONE_OXI))&& (modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SMARTONE_NOXI) || modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SMARTONE_OXI))){

                    String tipo = FixSpiroConstants.SMART_ONE;
                    if(modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SMARTONE_OXI)) tipo = FixSpiroConstants.SMART_ONE_OXI;

                    DeviceInfo dInfo = new DeviceInfo(mBleDevice.getAddress(), tipo, "6", mBleDevice.getName().substring(7), mBleDevice.getName());
                    //nordic
                    appUpdateStatus = AppUpdateStatus.needSmartoneOxiUpdate;
                    // The status marks the Smartone DFU path; deviceManagerCallbackNordic resets
                    // it to Updated if the version is already current.
                    checkNordicUpdate(dInfo);
                    return;


                }
                // Spirobank names with a Spirobank model number go through the Nordic check
                // against SE_007_FIRMWARE_VERSION in the same way.
                if((name.matches(FixSpiroConstants.REGEX_SPIROBANK_SMART) ||
                        name.matches(FixSpiroConstants.REGEX_SPIROBANK_OXI))&& (modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SPIROBANKSMART_NOXI) || modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SPIROBANK_OXI))){

                    String tipo = FixSpiroConstants.SPIROBANK_SMART;
                    if(modelNumber.equals(FixSpiroConstants.MODEL_NUMBER_SPIROBANK_OXI)) tipo = FixSpiroConstants.SPIROBANK_OXI;

                    DeviceInfo dInfo = new DeviceInfo(mBleDevice.getAddress(), tipo, "7", mBleDevice.getName().substring(7), mBleDevice.getName());
                    //nordic
                    appUpdateStatus = AppUpdateStatus.needSpirobankOxiUpdate;
                    checkNordicUpdate(dInfo);
                    return;


                }
                // Boot-named devices skip the version check and receive the DFU image directly.
                if(name.matches(FixSpiroConstants.REGEX_BOOT_SPIROBANK_SMART)){
                    appUpdateStatus = AppUpdateStatus.needSpirobankOxiUpdate;
                    startNordicUpdate(mBleDevice,SE_007_FIRMWARE_IMAGE);
                    return;
                }
                if(name.matches(FixSpiroConstants.REGEX_BOOT_SMART_ONE)){
                    appUpdateStatus = AppUpdateStatus.needSmartoneOxiUpdate;
                    startNordicUpdate(mBleDevice,SX_006_FIRMWARE_IMAGE);
                    return;
                }



                // Any other name takes the CSR OTA path, starting from retry count 0.
                startOta();
            } else if (mBleDevice == null) { // Selected ble device = none
                // A cancelled selection without a device clears the labels.
                mSelectedBleDevice.setText("");
                mTargetDeviceName.setText("");
                mInfoMessage.setText("");
            }
        }
    }

    // Merge the CS keys into the firmware image and start the transfer
    private void startDownloading() {
        Log.d("startDownloading", "TRUE");
        // Transfer control has been reached, so the connection timeout is no longer needed.
        hCheckStartOta.removeCallbacks(runCheckStartOta);
        // Both values arrive through onBtAddressUpdate and onCrystalTrimUpdate on this connection;
        // without them no image is built and the flow ends with an error.
        if (mBtAddress == null || mCrystalTrim == -1) {
            showMessageLog(getResources().getString(R.string.connection_error) + " startDownloading");
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            return;
        }
        // Reading and merging the image run off the main thread, and sending starts in
        // onPostExecute.
        new MergeCsKeysToImage().execute();
    }


    /**
     * Implementation of IOtaMessageListener interface
     */
    @Override
    public void onOtaMessageUpdate(int messageId) {
        // Message ids 1 to 12 are treated as errors that end the flow; any other id is ignored.
        if(messageId >= 1 && messageId <= 12) {
            Log.d("errorMessageID", String.valueOf(messageId));
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressIndicator.setVisibility(View.INVISIBLE);
            showMessageLog(getString(R.string.error_message) + " n. " + messageId);
        }
    }

    @Override
    public void onBtAddressUpdate(String address) {
        // Kept for the image merge and shown on screen.
        mBtAddress = address;
        mBtAddressTextView.setText(address);
    }

    @Override
    public void onCrystalTrimUpdate(int crystalTrim) {
        mCrystalTrim = crystalTrim;
    }

    @Override
    public void onIdentityRootUpdate(String identityRoot) {
        mIdentityRoot = identityRoot;
    }

    @Override
    public void onEncryptionRootUpdate(String encryptionRoot) {
        mEncryptionRoot = encryptionRoot;
    }

    @Override
    public void onConnectionStateUpdate(int state) {
        // Each handled state resets mCSVersion to DEFAULT_CS_VERSION, so the first build id read
        // on the next connection is accepted whatever its value.
        switch (state) {
            // State 2 shows the connected message and refreshes the device labels.
            case 2: {
                Log.d("DEVICE:" , mBleDevice.getName());
                mSelectedBleDevice.setText(mBleDevice.getName());
                DeviceInfo dInfo = new DeviceInfo(mBleDevice);
                mTargetDeviceName.setText(dInfo.getName());
                mInfoMessage.setText(getInfoMessage(mBleDevice));
                showMessageLog(getResources().getString(R.string.gatt_connected_desc));
            }
            // Reset build id
            mCSVersion = DEFAULT_CS_VERSION;
            break;

            case 3: {
                Log.d("ConnectionState: ", "disconnected");
                mCSVersion = DEFAULT_CS_VERSION;
            }
            break;

            case MESSAGE_UNKNOWN: {
                showMessageLog(getString(R.string.error_message) +" onConnStateUpdate");
                mCSVersion = DEFAULT_CS_VERSION;
            }
            break;
        }
    }

    @Override
    public void onOtaStateUpdate(State.OtaState state) {
        // Advances the CSR OTA from the state changes reported by OtaUpdateManager.
        switch (state) {
            case STATE_OTA_SET_MODE:
                showMessageLog(getResources().getString(R.string.ble_boot_loader_mode));
                break;

            case STATE_OTA_SET_TRANSFER_CTRL:
                Log.d("needUpdate", String.valueOf(needUpdate));
                showMessageLog(getResources().getString(R.string.updating_bluetooth));
                // Transfer control reached: the CS keys are merged into the image and sent.
                startDownloading();
                break;

            case STATE_OTA_SET_TRANSFER_COMPLETE:
                showMessageLog(getResources().getString(R.string.update_bluetooth_completed));
                // The Bluetooth firmware is done, and the link is dropped before deciding the next
                // step.
                OtaUpdateManager.getInstance().disconnect();
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressIndicator.setVisibility(View.INVISIBLE);

                // These names return the user to the scan list instead of continuing
                // automatically.
                if (mBleDevice.getName().matches("Spiro BOOT.*|Smartone.*|SPIROBANK SMART.*")) {

                    scanDevices();
                    Log.d("Spiroboot DEVICE", "TRUE");
                    return;
                }

                // An application update is still due: reconnect after 2 seconds with needUpdate
                // cleared, so the next CS block read reaches rCheckVersions and starts the SDK
                // update.
                if(appUpdateStatus != AppUpdateStatus.Updated){
                    needUpdate = false;
                    startOtaRetries = 0;
                    hCheckStartOta.postDelayed(runCheckStartOta, 2000);
                    return;
                }


                webView.loadUrl("file:///android_asset/status_done.png");
                mInfoMessage.setVisibility(View.GONE);

                enableScan = true;
                showMessageLog(getResources().getString(R.string.update_completed));

                break;

            case STATE_OTA_INIT_READ_CHALLENGE:
                Log.d("ReadChallenge", "true");
                break;

            case STATE_OTA_READ_CS_BLOCK:
                Log.d("STATE_OTA_READ_CS_BLOCK", "CALLED");
                // Reaching the CS block read means the connection works, so its timeout is
                // cancelled.
                hCheckStartOta.removeCallbacks(runCheckStartOta);
                // With needUpdate already true no version check is scheduled, and checkIsRunning
                // allows only one check per connection.
                if(!needUpdate && !checkIsRunning){
                    checkIsRunning = true;
                    hCheckVersions.postDelayed(rCheckVersions, 2000);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onOtaProgressUpdate(int progress, int bytesWritten, int totalBytes) {
        // The bar maximum is 100 (see showOtaProgressbar), so progress is shown as a percentage
        // and the byte counts are not used.
        mProgressBar.setProgress(progress);
        mProgressIndicator.setText(String.format("%d", progress) + "%");
    }

    @Override public void onBondStateUpdate(int bondState)
    {
        Log.d("onBondStateUpdate",String.valueOf(bondState));
    }

    @Override
    public void onOtaTransferControlStatus(short status) {
        // Both branches act only when the bootloader software version is supported: status 0 reads
        // the data transfer characteristic, and status 1 prepares the bootloader transfer,
        // optionally reads four CS keys, and starts the OTA.
        if(status == 0) {
            OtaUpdateManager otaManager = OtaUpdateManager.getInstance();
            if (otaManager.getBootloaderSoftwareVersionSupported()) {
                otaManager.readDataTransferCharacteristic();
            }

        }else if(status == 1) {
            OtaUpdateManager otaManager = OtaUpdateManager.getInstance();
            if (otaManager.getBootloaderSoftwareVersionSupported()) {
                otaManager.registerBootloaderTransferControlNotification();
                otaManager.readBootloadVersion();
                otaManager.readBootloaderSoftwareVersion();

                // Each key request is followed by a read of the data transfer characteristic, in
                // this fixed order.
                if (otaManager.getReadCskeyFromBootloader()) {
                    // Bluetooth address
                    otaManager.readCSKeysFromBootloaderService(21, 1);
                    otaManager.readDataTransferCharacteristic();
                    // Encryption root
                    otaManager.readCSKeysFromBootloaderService(22, 2);
                    otaManager.readDataTransferCharacteristic();
                    // Identity root
                    otaManager.readCSKeysFromBootloaderService(23, 17);
                    otaManager.readDataTransferCharacteristic();
                    // Crystal trim
                    otaManager.readCSKeysFromBootloaderService(24, 18);
                    otaManager.readDataTransferCharacteristic();
                }
                // Called directly here; it posts the application id and transfer control steps to
                // the UI thread.
                onOtauStarted();
            }
        }

    }

    @Override
    public void onBootloaderVersionUpdate(String version) {
    }

    @Override
    public void onSoftwareVersionUpdate(String version) {
    }

    @Override
    public void onCsrOtaVersionUpdate(String version) {
        // Only a numeric CSR OTA version above 4 goes on to read the next CS block; 4 or below
        // stops the read chain, and non-numeric text is only logged.
        try {
            int ver = Integer.parseInt(version);
            if (ver > 4 ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApplicationVersionUpdate(String version) {
        mAppVersion.setText(version);
        Log.d("SwVersion", version);
        float appVersion = 0;
        try {
            appVersion = Float.parseFloat(version);
        } catch (Exception e) {
        }

        // Starting from Updated, names other than SO-004, SO*004, SM-005 and SM*005 never need an
        // SDK update; an unparsable version stays 0 and flags a matching device, e.g. "3.6" on
        // SO-004 is below 3.7 and gives needSmartoneUpdate.
        appUpdateStatus = AppUpdateStatus.Updated;
        if (mBleDevice.getName().matches("SO-004.*|SO[*]004.*") && appVersion < SO_004_FIRMWARE_VERSION)
            appUpdateStatus = AppUpdateStatus.needSmartoneUpdate;
        if (mBleDevice.getName().matches("SM-005.*|SM[*]005.*") && appVersion < SM_005_FIRMWARE_VERSION)
            appUpdateStatus = AppUpdateStatus.needSpirobankUpdate;

        Log.d("appUpdateStatus", appUpdateStatus.toString());
    }

    @Override
    public void onCsrFirmwareVersionUpdate(String version) {

        Log.d("CSRVersion", version);
        float csrFirmwareVersion;
        try {
            csrFirmwareVersion = Float.parseFloat(version);
        } catch (Exception e) {
            // Unparsable text counts as version 0, which forces the Bluetooth update.
            csrFirmwareVersion = 0;
        }
        mCsrVersion.setText(version);

        Log.d("CSRVersion-float", String.valueOf(csrFirmwareVersion));

        if (csrFirmwareVersion >= CSR_FIRMWARE_VERSION) needUpdate = false;
        else needUpdate = true;

        Log.d("needUpdate=", String.valueOf(needUpdate));

    }

    @Override
    public void onCsBlockData(final byte[] data) {
        // At least two bytes are needed to form the build id.
        if (data == null || data.length == 0||data.length == 1) return;
        // The current read state tells which CS block this data answers.
        State.ReadCsBlockState readCsBlockState = State.getReadCsBlockState();
        if(readCsBlockState == null) return;

        switch (readCsBlockState) {
            case READ_CS_BLOCK_BUILD_ID:
                // Little-endian build id from the first two bytes, e.g. data[0]=2 and data[1]=1
                // give 1<<8 | 2 = 258.
                int currCSVersion = data[1] << 8 | data[0];
                // A build id newer than the one already read is ignored
                if(mCSVersion < currCSVersion && mCSVersion != 0) return;
                mCSVersion = currCSVersion;
                // The key list is loaded in the background, and its onPostExecute moves on to the
                // next CS block.
                new LoadCskeysFromXmlFileTask().execute(mCSVersion);
                break;

            default:
                // Other blocks are not processed here; the state advances and the next block is
                // requested on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateManager.getInstance().setNextReadCsBlockState();
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
                break;
        }
    }

    @Override
    public void onOtauEnabled(boolean readSuccess) {
        // OTA mode is enabled only when the Bluetooth firmware is out of date or the name is one
        // of the boot-style names.
        if(needUpdate || mBleDevice.getName().matches("Spiro BOOT.*|Smartone.*|SPIROBANK SMART.*")){
            OtaUpdateManager.getInstance().enableOTAMode();
            Log.d("EnableOTAmode","TRUE");
        }
    }

    @Override
    public void onOtauStarted() {
        // Both steps run on the UI thread, with the application id set first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setApplicationId();
                OtaUpdateManager.getInstance().setTransferControlInProgress();
            }
        });
    }

    private void loadUserKeyConfiguration() {
        // Host validation is on only for confirmation methods 2 and 4, and off for every other
        // method.
        if (mUserConfig.getConfirmationMethod() != UserKeyConfiguration.ConfirmationMethod2 &&
                mUserConfig.getConfirmationMethod() != UserKeyConfiguration.ConfirmationMethod4)
            OtaUpdateManager.getInstance().setHostValidation(false);
        else
            OtaUpdateManager.getInstance().setHostValidation(true);
    }

    // Stores a copy of the CS key with the given id, filled with the read value
    private void setMergedCskeyValue(int id, byte[] data) {
        ArrayList<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
        if (cskeyList == null) return;
        try {
            Iterator<CskeyItem> iterator = cskeyList.iterator();
            while (iterator.hasNext()) {
                CskeyItem item = iterator.next();
                if (item.id == id) {
                    CskeyItem mergedItem = new CskeyItem(item.name, item.id, item.offset, item.length);
                    System.arraycopy(data, 0, mergedItem.value, 0, data.length);
                    OtaUpdateManager.getInstance().addMergedCskeyItem(mergedItem);
                    return;
                }
            }
        } catch (Exception e) {
            Log.w("MainActivity", "Reading CS Block throw exception!");
        }
    }

    /**
     * Loads the CS key definitions for a build id and stores them in OtaUpdateManager; on success
     * the CS block read chain continues, on failure it stops with a log entry.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = false;
            int buildId = params[0];
            Log.w("OTAUpdateActivity", "Cskey build id is:" + buildId);
            // Ids outside 1 to 99 fail without loading anything, so onPostExecute only logs and no
            // further CS block is requested.
            if (buildId <= 0 || buildId >= MAX_CS_KEY_NUMBER) {
                Log.e("OTAUpdateActivity", "Cskey build id is not right," + buildId);
                return result;
            }

            File cskeyFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
            InputStream is = null;
            try {
                CsKeyXmlParser xmlParser = new CsKeyXmlParser();
                // Parse default xml file
                mXmlFilepath = "";
                is = null;
                // A key file on storage is parsed for the reported build id; without it the
                // bundled cskey_db is parsed with id 0.
                if (cskeyFile.exists()) {
                    is = new FileInputStream(cskeyFile);
                    buildId = params[0];
                } else {
                    is = getResources().openRawResource(R.raw.cskey_db);
                    buildId = 0;
                }

                ArrayList<CskeyItem> cskeyList = (ArrayList<CskeyItem>) xmlParser.parse(is, buildId);

                // mXmlFilepath records the external file only when that file was the one parsed.
                if (buildId != 0) {
                    mXmlFilepath = cskeyFile.getPath();
                }
                is.close();

                // A null or empty key list counts as failure, and the manager's list is left as it
                // was.
                if (cskeyList != null && cskeyList.size() > 0) {
                    OtaUpdateManager.getInstance().setCskeyList(cskeyList);
                    result = true;
                }
            } catch (FileNotFoundException e) {
                // Each failure path closes the stream if it was opened and returns false.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            } catch (IOException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Read CS block again for register information.
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            } else {
                Log.w("MainActivity", "ERROR");
            }
        }
    }

    // Merge keys into the firmware image and start sending it
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // Reads the bundled CSR image and merges the device's address, crystal trim, identity
            // and encryption roots into it through setImageData, whose boolean becomes the task
            // result.
            InputStream is = getResources().openRawResource(CSR_FIRMWARE_IMAGE);
            boolean result = false;
            try {
                byte[] imageBuffer;
                int count = is.available();
                imageBuffer = new byte[count];

                // The whole resource is read with one call into a buffer sized by available().
                is.read(imageBuffer, 0, count);
                result = OtaUpdateManager.getInstance().setImageData(imageBuffer,
                        mBtAddress, mCrystalTrim, mIdentityRoot, mEncryptionRoot);

                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When reading or merging fails, no transfer is started and the error is shown.
            if (result) {
                showOtaProgressbar();
                // Sending starts with sendNextImageChunk, and progress comes back through
                // onOtaProgressUpdate.
                OtaUpdateManager.getInstance().sendNextImageChunk();
            } else {
                webView.loadUrl("file:///android_asset/status_error.png");
                enableScan = true;
                showMessageLog(getString(R.string.error_message));
            }
        }
    }


    /**
     * Connects only to read versions; deviceManagerCallbackNordic then decides whether DFU is
     * needed.
     */
    private void checkNordicUpdate(DeviceInfo dInfo){

        deviceManager = DeviceManager.getInstance(this);
        deviceManager.setDeviceManagerCallback(deviceManagerCallbackNordic);


        deviceManager.connect(this, dInfo);
    }

    /**
     * Version check before Nordic DFU: a connection shows the versions and disconnects at once,
     * and the disconnect event starts DFU when the version is older than the target.
     */
    DeviceManagerCallback deviceManagerCallbackNordic  = new DeviceManagerCallback() {
        @Override
        public void bluetoothIsPoweredOff() {

        }

        @Override
        public void bluetoothLowEnergyNotSupported() {

        }

        @Override
        public void accessFineLocationPermissionRequired() {

        }

        @Override
        public void locationEnabledRequired() {

        }

        @Override
        public void deviceDiscovered(DeviceInfo deviceInfo) {

        }

        // A failed connection is reported as an update error, so runSoftwareUpdateProgress
        // disconnects and schedules a retry.
        @Override
        public void deviceConnectionFailed(DeviceInfo deviceInfo) {
            //Error occurred
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            strProgress = "UpdateError " + "Unable to Connect";
            floatProgress = 0;
            handleSoftwareUpdateProgress.post(runSoftwareUpdateProgress);
        }

        @Override
        public void deviceConnected(final Device device) {
            //set version values
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    mCsrVersion.setText(device.getBluetoothVersion());
                    mAppVersion.setText(device.getSoftwareVersion());
                }
            });

            // Disconnected straight away; the check below decides whether deviceDisconnected will
            // start DFU.
            deviceManager.disconnect();

            if(appUpdateStatus == AppUpdateStatus.needSpirobankOxiUpdate){
                    // Only the first three characters are parsed, e.g. "4.4.2" becomes 4.4, which
                    // is below 4.5 and leaves the status pending for deviceDisconnected.
                    if (Float.parseFloat(device.getSoftwareVersion().substring(0,3)) < SE_007_FIRMWARE_VERSION){
                        return; // the update is started on disconnect
                    }


            }


            if(appUpdateStatus == AppUpdateStatus.needSmartoneOxiUpdate){
                if (Float.parseFloat(device.getSoftwareVersion().substring(0,3)) < SX_006_FIRMWARE_VERSION){
                    return; // the update is started on disconnect
                }


            }


            // Marking the device current means deviceDisconnected finds no pending status and
            // starts nothing.
            appUpdateStatus = AppUpdateStatus.Updated;

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    webView.loadUrl("file:///android_asset/status_done.png");
                    showMessageLog(getResources().getString(R.string.already_updated));
                    mInfoMessage.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressIndicator.setVisibility(View.INVISIBLE);
                }
            });

        }

        @Override
        public void deviceDisconnected(Device device) {
            //Spirobank
            if(appUpdateStatus == AppUpdateStatus.needSpirobankOxiUpdate){
                // A 100 ms wait on this callback's thread comes before the DFU service is started.
                if (Float.parseFloat(device.getSoftwareVersion().substring(0,3)) < SE_007_FIRMWARE_VERSION){
                    try{
                        synchronized (this){wait(100);}
                    }catch (Exception e){}
                    startNordicUpdate(mBleDevice,SE_007_FIRMWARE_IMAGE);
                }


            }

            //Smartone
            if(appUpdateStatus == AppUpdateStatus.needSmartoneOxiUpdate){
                if (Float.parseFloat(device.getSoftwareVersion().substring(0,3)) < SX_006_FIRMWARE_VERSION){
                    try{
                        synchronized (this){wait(100);}
                    }catch (Exception e){}
                    startNordicUpdate(mBleDevice,SX_006_FIRMWARE_IMAGE);
                }


            }
        }
    };

    // Final check after an update completes
    DeviceManagerCallback deviceManagerCallbackFinalCheck = new DeviceManagerCallback() {
        @Override
        public void bluetoothIsPoweredOff() {

        }

        @Override
        public void bluetoothLowEnergyNotSupported() {

        }

        @Override
        public void accessFineLocationPermissionRequired() {

        }

        @Override
        public void locationEnabledRequired() {

        }

        @Override
        public void deviceDiscovered(DeviceInfo deviceInfo) {

        }

        @Override
        public void deviceConnectionFailed(DeviceInfo deviceInfo) {
        }

        // Reached after a completed update: it shows the versions read from the updated device,
        // ends the flow with scanning re-enabled, and disconnects.
        @Override
        public void deviceConnected(final Device device) {
            //set version values
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    mCsrVersion.setText(device.getBluetoothVersion());
                    mAppVersion.setText(device.getSoftwareVersion());
                    mSelectedBleDevice.setText(device.getDeviceInfo().getAdvertisementDataName());
                    mTargetDeviceName.setText(device.getDeviceInfo().getName());
                    webView.loadUrl("file:///android_asset/status_done.png");
                    mInfoMessage.setVisibility(View.GONE);
                    enableScan = true;
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressIndicator.setVisibility(View.INVISIBLE);
                    showMessageLog(getString(R.string.update_completed));
                }
            });
            deviceManager.disconnect();
        }

        @Override
        public void deviceDisconnected(Device device) {

        }
    };


    /**
     * Starts Nordic DFU for a raw-resource zip and switches the UI to the working state; progress
     * and the outcome come back through dfuProgressListener.
     */
    private void startNordicUpdate(BluetoothDevice device, int firmwareImage){

        // Android 8.0 and later need a notification channel before the DFU service posts its
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // Unregistering first keeps repeated starts from registering the listener twice, and the
        // new registration is filtered to this device's address.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener, device.getAddress());

        // Packet receipt notifications are enabled only below Android 6.0, every 12 packets, and
        // resume is disabled, so each start sends the whole image.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(12)
                        .setPrepareDataObjectDelay(400L)
                .disableResume()
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);


        // firmwareImage is a raw resource id of the DFU zip.
        starter.setZip(firmwareImage);

                // The transfer itself runs in DfuService.
                starter.start(this, DfuService.class);


                AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                    @Override
                    public void execute() {
                        webView.loadUrl("file:///android_asset/status_working.gif");
                        mProgressBar.setProgress(0);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressIndicator.setVisibility(View.VISIBLE);

                    }
                });
        }


    /**
     * Wraps within the byte with no borrow from the byte before it, e.g. "AA:BB:CC:DD:EE:10" gives
     * "AA:BB:CC:DD:EE:0F" and an address ending in 00 ends in FF.
     */
    String getAddressAfterBoot(String newAddress){
        // Last address byte minus one, kept as two hex digits
        final String lastByte = String.format("%02x", (Integer.parseInt(newAddress.substring(newAddress.length()-2),16)-1) & 0xFF);
        return newAddress.substring(0,newAddress.length()-2)+lastByte.toUpperCase();
    }


    /**
     * Mirrors DFU events into the status line and progress bar; completion, abort and error are
     * passed to runSoftwareUpdateProgress in the same way as SDK update results.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    webView.loadUrl("file:///android_asset/status_working.gif");
                    showMessageLog(getString(R.string.connecting));
                }
            });
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.connected));
                    webView.loadUrl("file:///android_asset/status_working.gif");
                }
            });
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.start_software_update));
                    webView.loadUrl("file:///android_asset/status_working.gif");
                }
            });
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.start_software_update)+".");
                    webView.loadUrl("file:///android_asset/status_working.gif");
                }
            });

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.start_software_update)+"..");
                    webView.loadUrl("file:///android_asset/status_working.gif");
                }
            });
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.updating_software));
                    mProgressIndicator.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // percent is printed as a float, e.g. 42 shows "42.0%".
                    mProgressIndicator.setText(Float.toString(percent) + "%");
                    mProgressBar.setProgress(percent);
                }
            });
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.validatingFirmware));
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.disconnecting));
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    showMessageLog(getString(R.string.disconnected));
                }
            });
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            AsyncUtility.doOnMainThread(new AsyncUtility.Block() {
                @Override
                public void execute() {
                    // This text makes runSoftwareUpdateProgress reconnect for the final version
                    // check.
                    strProgress = "UpdateComplete";
                    floatProgress = 100;
                    handleSoftwareUpdateProgress.post(runSoftwareUpdateProgress);
                }
            });
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            // The "UpdateError" prefix makes runSoftwareUpdateProgress disconnect and schedule a
            // retry.
            strProgress = "UpdateError: " + "Aborted";
            floatProgress = 0;
            handleSoftwareUpdateProgress.post(runSoftwareUpdateProgress);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            webView.loadUrl("file:///android_asset/status_error.png");
            enableScan = true;
            // The error code and message follow the "UpdateError" prefix, so the retry path is
            // taken and the details are kept in the text.
            strProgress = "UpdateError " + error + " " + message;
            Log.e("MainActivity", "UpdateError: " + error + " - message: " + message);
            floatProgress = 0;
            handleSoftwareUpdateProgress.post(runSoftwareUpdateProgress);

        }
    };


}
