/*
 * The SDK example: discovery, connect, the last connected device and a quality report, run under
 * Robolectric against a stand-in spirometer (StandInSpirometer) with the host played by Host.
 * Run: mvn -q test -Dtest=SdkExample -Dmaven.test.redirectTestOutputToFile=false
 */
package com.zalsaren.stubs;

import android.content.Context;

import com.zalsaren.spirobanksmartsdk.AtsStandard;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;
import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.QualityReport;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        Host.prepare();
        StandInSpirometer spirometer = new StandInSpirometer("SM-0051234567", "00:80:25:12:34:56");
        spirometer.setModelNumber("G1");
        spirometer.setBluetoothVersion("3.3");
        spirometer.setApplicationVersion("3.3");
        spirometer.install();
        Context context = RuntimeEnvironment.getApplication();

        List<DeviceInfo> found = new ArrayList<>();
        DeviceManager manager = DeviceManager.getInstance(context);
        manager.addDeviceManagerCallback(new DeviceManagerCallback() {
            @Override
            public void deviceDiscovered(DeviceInfo deviceInfo) {
                System.out.println("discovered: " + deviceInfo);
                found.add(deviceInfo);
            }

            @Override
            public void deviceConnected(Device device) {
                System.out.println("connected: application " + device.getSoftwareVersion()
                        + ", Bluetooth " + device.getBluetoothVersion());
            }
        });

        System.out.println("last connected device: " + manager.getLastConnectedDeviceInfo(context));
        manager.startDiscovery(context);
        Host.advertise(spirometer);
        Host.pumpUntil(() -> !found.isEmpty(), 5000);
        manager.stopDiscovery();

        manager.connect(context, found.get(0));
        Host.pumpUntil(() -> manager.getDeviceConnected() != null, 30000);
        System.out.println("last connected device: " + manager.getLastConnectedDeviceInfo(context));
        manager.disconnect();

        DeviceInfo deviceInfo = found.get(0);
        deviceInfo.setAtsStandard(AtsStandard.ATS_2019);
        QualityReport report = new QualityReport(new ResultsFvc(deviceInfo, 0x7FFF, 420), new Patient(35.0), 4.3f);
        System.out.println("quality: trial " + report.getTrialAcceptability() + ", FEV1 " + report.getFev1Acceptability()
                + ", FVC " + report.getFvcAcceptability() + ", first indication "
                + report.getIndications().get(0).getQualityMessage());
    }
}
