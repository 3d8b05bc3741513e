/*
 * Runs MainActivity under Robolectric against a StandInSpirometer chosen on the scan screen, then
 * pumps until the data_value view shows a given string resource. From there each test checks the
 * version views, the device or the screen's later state. The first test counts DFU progress with a
 * listener that is registered app-wide before the run and removed after it. The last test destroys
 * the activity and sends a progress broadcast by hand. Each test starts with Host.prepare in
 * setUp.
 */
package com.zalsaren.fixspiro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.content.Context;
import android.widget.TextView;

import com.zalsaren.fixspiro.R;
import com.zalsaren.stubs.Host;
import com.zalsaren.stubs.StandInSpirometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/** Nordic DFU through DfuService, started from MainActivity, and the Nordic "already updated" case. */
@RunWith(RobolectricTestRunner.class)
public class NordicDfuTest {
    /** Fake time allowed; the DFU library's own waits are real time, during which the host advances the clock. */
    private static final long LIMIT_MS = 120000;

    /**
     * The application context serves string lookups, DFU listener registration and the
     * LocalBroadcastManager instance, so all of them see the same app.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.prepare();
    }

    private static String text(MainActivity main, int id) {
        // getText gives a CharSequence. String.valueOf makes it comparable with equals, and a null
        // text becomes "null" instead of throwing.
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    /** Starts the app, chooses the device on the scan screen and runs until the status shows the message. */
    private MainActivity runUntil(StandInSpirometer device, int message) {
        MainActivity main = Host.startApp().get();
        // A false return from choose fails the test here, before any pumping starts.
        assertTrue(Host.choose(main, device));
        // The condition re-reads the view and the string on every check, and pumpUntil must return
        // true within LIMIT_MS.
        assertTrue(Host.pumpUntil(() -> text(main, R.id.data_value).equals(app.getString(message)), LIMIT_MS));
        return main;
    }

    @Test
    public void nordicModelBelowTheVersionGetsThePackageWithProgressAndTheFinalCheckShowsTheNewVersions() {
        // The test expects app_version to end at "4.5" while csr_version_value shows "4.3".
        StandInSpirometer device = Host.standIn("SE-0071234567", "C0:DF:00:00:01:00", "G2", "4.3");
        List<Integer> percents = new ArrayList<>();
        DfuProgressListener listener = new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int parts) {
                // The listener is registered for the whole app, so events for any other address
                // are dropped.
                if (address.equals(device.getAddress())) {
                    percents.add(percent);
                }
            }
        };
        // Registered before the app starts, so no early progress event is missed; it is
        // unregistered only after update_completed shows.
        DfuServiceListenerHelper.registerProgressListener(app, listener);

        MainActivity main = runUntil(device, R.string.update_completed);
        DfuServiceListenerHelper.unregisterProgressListener(app, listener);

        // At least one value strictly between 0 and 100 shows that progress came in steps, not
        // only as start and end.
        assertTrue(percents.stream().anyMatch(percent -> percent > 0 && percent < 100));
        // If no event arrived, get(-1) throws and the test fails.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertEquals("4.5", text(main, R.id.app_version));
        assertEquals("4.3", text(main, R.id.csr_version_value));
    }

    @Test
    public void nordicModelAtTheVersionIsAlreadyUpdated() {
        StandInSpirometer device = Host.standIn("SX-0061234567", "C0:DF:00:00:02:00", "S2", "4.2");

        MainActivity main = runUntil(device, R.string.already_updated);
        // Five more seconds of pumping show that the message stays and no update starts late.
        Host.pump(5000);

        assertEquals(app.getString(R.string.already_updated), text(main, R.id.data_value));
        // The version the device was created with is unchanged, so nothing was sent to it.
        assertEquals("4.2", device.getApplicationVersion());
    }

    @Test
    public void bootNameGoesStraightToDfuAndTheFinalCheckFindsTheDeviceAtItsAddressMinusOne() {
        // The empty model and the boot name take it straight to DFU; its address ends in 0x11.
        StandInSpirometer device = Host.standIn("SpirobankSmartOXI boot", "C0:DF:00:00:03:11", "", "4.0");

        MainActivity main = runUntil(device, R.string.update_completed);

        // 0x11 minus one is 0x10, the address at which the final check must find the device.
        assertEquals("C0:DF:00:00:03:10", device.getAddress());
        assertEquals("4.5", text(main, R.id.app_version));
    }

    @Test
    public void nordicModelThatCannotBeReachedShowsTheErrorAndLetsAScanStart() {
        StandInSpirometer device = Host.standIn("SE-0071234567", "C0:DF:00:00:04:00", "G2", "4.3");
        MainActivity main = Host.startApp().get();
        assertTrue(Host.choose(main, device));
        // The device goes silent only after it was chosen, so the failure happens during the
        // update and not on the scan screen.
        device.setSilent(true);

        assertTrue(Host.pumpUntil(() -> text(main, R.id.data_value).equals(app.getString(R.string.updating_software_error)), LIMIT_MS));
        Host.pump(5000);
        // After the error and five more seconds, the start_scan item must still act and produce a
        // scan request.
        assertTrue(shadowOf(main).clickMenuItem(R.id.start_scan));
        assertNotNull(Host.scanRequest(main));
    }

    @Test
    public void aClosedScreenHearsNoMoreOfTheDfu() {
        StandInSpirometer device = Host.standIn("SmartoneOXI boot", "C0:DF:00:00:05:11", "", "4.0");
        ActivityController<MainActivity> controller = Host.startApp();
        MainActivity main = controller.get();
        assertTrue(Host.choose(main, device));
        // The activity is torn down right after choosing, before any progress reaches it.
        controller.pause().stop().destroy();

        // sendBroadcastSync delivers to the registered receivers before it returns; 37 would show
        // as "37.0%" if the destroyed screen still received it.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.getAddress()).putExtra(DfuBaseService.EXTRA_DATA, 37));
        // The short pump lets anything posted by a receiver run before the view is checked.
        Host.pump(100);
        assertNotEquals("37.0%", text(main, R.id.progress_indicator));
    }
}
