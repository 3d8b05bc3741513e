package com.zalsaren.fixspiro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;

import com.zalsaren.fixspiro.R;
import com.zalsaren.stubs.CsrOtaPeer;
import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the Bluetooth-module update rests on: modes, reconnection, key files, merge and transfer. */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {

    private static final String ADDRESS = "00:1A:7D:DA:71:13";

    /**
     * Filled in call order by the proxy below; tests clear it to look only at calls after a given
     * point.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Records each listener call as its method name plus its arguments through
     * Arrays.deepToString, or "[]" for a call without arguments, so onOtauStarted() becomes
     * "onOtauStarted[]" and an array argument prints as nested brackets.
     */
    private final IOtaMessageListener listener = (IOtaMessageListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IOtaMessageListener.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
                // Every listener method is void, so null is a valid return for any call.
                return null;
            });
    private Context context;
    private OtaUpdateManager manager;

    @Before
    public void setUp() {
        Host.prepare();
        context = RuntimeEnvironment.getApplication();
        // The manager is a singleton that must be initialized with a context before getInstance is
        // called.
        OtaUpdateManager.initialize(context);
        manager = OtaUpdateManager.getInstance();
        // Lets work posted during initialization run before the test starts.
        Host.pump(10);
    }

    private StandInSpirometer connect(String name) {
        StandInSpirometer device = new StandInSpirometer(name, ADDRESS);
        device.setModelNumber("G1");
        device.setBluetoothVersion("3.2");
        device.setApplicationVersion("3.3");
        device.setCsBlockSupported(true);
        device.install();
        manager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), listener);
        return device;
    }

    /**
     * Calls handleMessage directly on a new handler, so the message is processed synchronously,
     * before the next line, with no looper pump.
     */
    private static void handle(int what, Bundle data) {
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        new ConnectionHandler("test").handleMessage(message);
    }

    private int count(String call) {
        return Collections.frequency(calls, call);
    }

    @Test
    public void applicationMode_refreshAndUnknownService() {
        StandInSpirometer device = connect("SM-0051234567");
        Host.pump(200);
        // Application mode reads the versions, enables OTA and ends by reading the CS block;
        // connection update 2 is the state the test then checks as STATE_CONNECTED.
        assertEquals(Arrays.asList("onConnectionStateUpdate[2]", "onApplicationVersionUpdate[3.3]",
                "onCsrFirmwareVersionUpdate[3.2]", "onCsrOtaVersionUpdate[6]", "onOtauEnabled[true]",
                "onOtaStateUpdate[STATE_OTA_READ_CS_BLOCK]", "onCsBlockData[[7, 0]]"), calls);
        assertEquals(State.ConnectionState.STATE_CONNECTED, State.getState());

        // A refresh request: cache cleared, services found again, versions read again, no new "connected"
        Bundle refresh = new Bundle();
        // A message with code 2 and this flag refreshes instead of reporting services: refresh
        // count goes to 1, versions are read a second time (count 2) but the connected update is
        // not repeated (count 1).
        refresh.putBoolean("REFRESH_ATTRIBUTE", true);
        handle(2, refresh);
        Host.pump(200);
        assertEquals(1, CsrOtaPeer.of(device).getRefreshCount());
        assertEquals(1, count("onConnectionStateUpdate[2]"));
        assertEquals(2, count("onApplicationVersionUpdate[3.3]"));
        assertEquals(State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES, State.getOtaState());

        Bundle unknown = new Bundle();
        // A service list holding only a UUID the manager does not handle makes it report -1 and
        // mark the connection STATE_INVALID.
        unknown.putParcelableArray("SERVUUID_ARRAY", new ParcelUuid[]{ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb")});
        handle(2, unknown);
        assertEquals("onConnectionStateUpdate[-1]", calls.get(calls.size() - 1));
        assertEquals(State.ConnectionState.STATE_INVALID, State.getState());
    }

    @Test
    public void bootloaderMode_withAndWithoutSoftwareVersion_andHostValidation() {
        // With the software-version characteristic the transfer control status decides
        connect("Spiro BOOT");
        Host.pump(200);
        // When the bootloader exposes its software version, only the transfer control status is
        // read after connecting.
        assertEquals(Arrays.asList("onConnectionStateUpdate[2]", "onOtaTransferControlStatus[1]"), calls);

        // Without it and without host validation: versions and keys are read and OTA starts
        calls.clear();
        CsrOtaPeer peer = CsrOtaPeer.of(connect("Spiro BOOT"));
        peer.setBootloaderSoftwareVersion(null);
        // 0x1234 is 4660 in decimal, the value the crystal-trim callback reports at the end of the
        // key reads.
        peer.setCrystalTrim(0x1234);
        Host.pump(200);
        assertEquals(Arrays.asList("onConnectionStateUpdate[2]", "onOtauStarted[]", "onBootloaderVersionUpdate[6]",
                "onBtAddressUpdate[" + ADDRESS + "]"), calls.subList(0, 4));
        assertEquals("onCrystalTrimUpdate[4660]", calls.get(calls.size() - 1));

        // With host validation the challenge is answered first; the device is then ready
        calls.clear();
        peer = CsrOtaPeer.of(connect("Spiro BOOT"));
        peer.setBootloaderSoftwareVersion(null);
        peer.setHostValidation(true);
        // Validation must be on both sides: the peer issues the challenge and the manager reads it
        // before OTA starts.
        manager.setHostValidation(true);
        Host.pump(200);
        assertEquals(Arrays.asList("onConnectionStateUpdate[2]", "onOtaStateUpdate[STATE_OTA_INIT_READ_CHALLENGE]",
                "onOtauStarted[]", "onBootloaderVersionUpdate[6]"), calls.subList(0, 4));
        // Reading the status explicitly shows the device is ready once the challenge was answered.
        manager.readTransferControlStatus();
        Host.pump(50);
        assertEquals("onOtaTransferControlStatus[1]", calls.get(calls.size() - 1));
    }

    @Test
    public void disconnect_reconnectsOnlyInSetMode() {
        connect("SM-0051234567");
        Host.pump(200);
        // Each OTA state gets the same disconnect message; only STATE_OTA_SET_MODE moves to
        // STATE_CONNECTING, every other state stays STATE_DISCONNECTED, and each emits exactly one
        // connection update of 3.
        for (State.OtaState state : State.OtaState.values()) {
            calls.clear();
            State.setOtaState(state);
            handle(3, new Bundle());
            boolean reconnects = state == State.OtaState.STATE_OTA_SET_MODE;
            assertEquals(state.name(), reconnects ? State.ConnectionState.STATE_CONNECTING
                    : State.ConnectionState.STATE_DISCONNECTED, State.getState());
            assertEquals(Collections.singletonList("onConnectionStateUpdate[3]"), calls);
            // Lets any reconnection started by this state finish before the next state is tried.
            Host.pump(200);
        }
        // A mesh device also comes back after the transfer
        manager.setIsMeshDevice(true);
        // For a mesh device, the transfer-complete state also reconnects after a disconnect.
        State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
        handle(3, new Bundle());
        assertEquals(State.ConnectionState.STATE_CONNECTING, State.getState());
    }

    @Test
    public void userKeyConfiguration_loadsFileStreamMissingFileAndBadHex() throws Exception {
        File file = new File(context.getFilesDir(), "userkey.xml");
        try (FileWriter writer = new FileWriter(file)) {
            // The first key is upper-case yet still read, so key names match regardless of case;
            // hex "1A" gives 26, while "zz" is not hex and leaves the confirmation method unknown.
            writer.write("<userkeys><item key=\"USERKEY0\" value=\"1A\"/><item key=\"userkey1\" value=\"zz\"/></userkeys>");
        }
        UserKeyConfiguration config = new UserKeyConfiguration();
        assertTrue(config.load(file.getPath()));
        assertEquals(26, config.getUpgradeBehaviour());
        assertEquals(UserKeyConfiguration.ConfirmationMethodUnknown, config.getConfirmationMethod());

        config = new UserKeyConfiguration();
        // The bundled resource sets both upgrade behaviour and confirmation method to 1, the
        // values the update uses when no user file exists.
        assertTrue(config.load(context.getResources().openRawResource(R.raw.userkey)));
        assertEquals(1, config.getUpgradeBehaviour());
        assertEquals(1, config.getConfirmationMethod());

        config = new UserKeyConfiguration();
        // A missing file returns false and leaves the upgrade behaviour at its unknown default.
        assertFalse(config.load(new File(context.getFilesDir(), "none.xml").getPath()));
        assertEquals(UserKeyConfiguration.UpgradeMethodUnknown, config.getUpgradeBehaviour());
    }

    @Test
    public void csKeyXmlParser_readsTheKeysOfOneBuild() throws Exception {
        List<CskeyItem> keys = new CsKeyXmlParser().parse(context.getResources().openRawResource(R.raw.cskey_db), 0);
        List<String> read = new ArrayList<>();
        for (CskeyItem key : keys) {
            // Each entry is printed as name, id, offset, length and value length, so the expected
            // strings also check that each value holds exactly length bytes.
            read.add(key.name + " " + key.id + " " + key.offset + " " + key.length + " " + key.value.length);
        }
        assertEquals(Arrays.asList("BLUETOOTH_ADDRESS 1 16 6 6", "ENCRYPTION_ROOT 2 22 16 16",
                "IDENTITY_ROOT 17 38 16 16", "CRYSTAL_TRIM 18 54 2 2"), read);

        // Build 7 has no entry in the bundled database, so the parser returns an empty list rather
        // than failing.
        assertTrue(new CsKeyXmlParser().parse(context.getResources().openRawResource(R.raw.cskey_db), 7).isEmpty());
    }

    @Test
    public void merge_sendsTwentyByteChunksWithProgress_andRefusesTooShortImage() throws Exception {
        StandInSpirometer device = connect("Spiro BOOT");
        CsrOtaPeer peer = CsrOtaPeer.of(device);
        byte[] root = new byte[16];
        Arrays.fill(root, (byte) 0x5A);
        // The same sixteen bytes of 0x5A serve as both roots, matching the hex string passed to
        // setImageData below.
        peer.setEncryptionRoot(root);
        peer.setIdentityRoot(root);
        peer.setCrystalTrim(0x1234);
        Host.pump(200);
        InputStream is = context.getResources().openRawResource(R.raw.mir_fw_update_update_33);
        byte[] image = new byte[is.available()];
        is.read(image);

        // Too short for the crystal trim at 54
        assertFalse(manager.setImageData(Arrays.copyOf(image, 55), ADDRESS, 0x1234, null, null));

        calls.clear();
        // The transfer control must be marked in progress before chunks are sent.
        manager.setTransferControlInProgress();
        String hex = "5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A";
        assertTrue(manager.setImageData(image, ADDRESS, 0x1234, hex, hex));
        manager.sendNextImageChunk();
        Host.pump(500);
        List<String> progress = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("onOtaProgressUpdate")) progress.add(call);
        }
        // With 1024 bytes in 20-byte chunks there are 51 full chunks plus one of 4 bytes, so 52
        // progress updates; 20 of 1024 is 1.95 and truncates to 1, 1020 of 1024 is 99.6 and
        // truncates to 99, and only the final 1024 reaches 100.
        assertEquals(52, progress.size());
        assertEquals("onOtaProgressUpdate[1, 20, 1024]", progress.get(0));
        assertEquals("onOtaProgressUpdate[99, 1020, 1024]", progress.get(50));
        assertEquals("onOtaProgressUpdate[100, 1024, 1024]", progress.get(51));
        // Transfer complete is reported only after the last progress update.
        assertTrue(calls.indexOf("onOtaStateUpdate[STATE_OTA_SET_TRANSFER_COMPLETE]") > calls.indexOf(progress.get(51)));
        // The device found its own keys at their offsets and runs the image's version
        assertEquals("3.3", device.getBluetoothVersion());
    }
}
