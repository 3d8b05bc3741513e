/*
 * The launcher: starts FixSpiro under Robolectric against one stand-in spirometer named on the
 * command line, plays the host (Host) and prints what the screen shows until the procedure ends.
 * Run: mvn -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false -Dspiro.name=...
 * Settings (system properties): spiro.name, spiro.address, spiro.model, spiro.bluetooth,
 * spiro.application, spiro.csblock (true/false), spiro.mesh, spiro.silent (answers the scan screen,
 * then never again).
 */
package com.zalsaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalsaren.fixspiro.R;
import com.zalsaren.fixspiro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Fake time without a change on the done or error screen after which the procedure has ended. */
    private static final long QUIET_MS = 15000;
    private static final long MAX_MS = 30 * 60 * 1000;
    private static final long STEP_MS = 10;

    @Test
    public void run() {
        StandInSpirometer device = new StandInSpirometer(System.getProperty("spiro.name", "SM-0051234567"),
                System.getProperty("spiro.address", "00:80:25:12:34:56"));
        device.setModelNumber(System.getProperty("spiro.model", "G1"));
        device.setBluetoothVersion(System.getProperty("spiro.bluetooth", "3.2"));
        device.setApplicationVersion(System.getProperty("spiro.application", "3.2"));
        device.setCsBlockSupported(Boolean.parseBoolean(System.getProperty("spiro.csblock", "true")));
        device.setMesh(Boolean.getBoolean("spiro.mesh"));
        device.install();
        System.out.println("stand-in: " + device.getName() + " at " + device.getAddress() + ", model "
                + device.getModelNumber() + ", Bluetooth " + device.getBluetoothVersion()
                + ", application " + device.getApplicationVersion());

        Host.prepare();
        MainActivity main = Host.startApp().get();
        System.out.println("title: " + main.getTitle());
        if (!Host.choose(main, device)) {
            System.out.println("no scan screen opened");
            return;
        }
        // A silent device answers the scan screen's model-number read, then nothing more.
        device.setSilent(Boolean.getBoolean("spiro.silent"));

        Map<String, Integer> views = new LinkedHashMap<>();
        views.put("device", R.id.selected_ble_device);
        views.put("target", R.id.targetDevice);
        views.put("address", R.id.device_address);
        views.put("Bluetooth version", R.id.csr_version_value);
        views.put("application version", R.id.app_version);
        views.put("status", R.id.data_value);
        views.put("progress", R.id.progress_indicator);
        Map<String, String> shown = new LinkedHashMap<>();
        WebView image = main.findViewById(R.id.webview);
        long quiet = 0;
        for (long t = 0; t < MAX_MS && quiet < QUIET_MS; t += STEP_MS) {
            Host.pump(STEP_MS);
            boolean changed = false;
            for (Map.Entry<String, Integer> view : views.entrySet()) {
                TextView textView = main.findViewById(view.getValue());
                String text = textView.getVisibility() == View.VISIBLE ? String.valueOf(textView.getText()) : "";
                if (!text.equals(shown.getOrDefault(view.getKey(), ""))) {
                    shown.put(view.getKey(), text);
                    System.out.println(view.getKey() + ": " + (text.isEmpty() ? "(none)" : text));
                    changed = true;
                }
            }
            String url = String.valueOf(shadowOf(image).getLastLoadedUrl());
            if (!url.equals(shown.get("image"))) {
                shown.put("image", url);
                System.out.println("image: " + url.substring(url.lastIndexOf('/') + 1));
                changed = true;
            }
            if (Host.scanRequest(main) != null) {
                System.out.println("scan screen opened again; attribute refreshes the device was asked for: "
                        + CsrOtaPeer.of(device).getRefreshCount());
                return;
            }
            boolean ended = url.endsWith("status_done.png") || url.endsWith("status_error.png");
            quiet = changed || !ended ? 0 : quiet + STEP_MS;
        }
        System.out.println(quiet >= QUIET_MS ? "procedure ended" : "time limit reached");
    }
}
