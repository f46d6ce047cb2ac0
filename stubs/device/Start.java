/*
 * The app's start (see README): launches MainActivity under Robolectric, the app's Android host
 * here, with the stand-in device answering over SMS and over MQTT (mosquitto at
 * -Dlanvibex.mqtt.broker), and keeps the main looper running for -Dlanvibex.run.seconds,
 * printing each toast the app shows. Run: mvn -B test -Dtest=device.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package device;

import android.widget.Toast;

import lanvibex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Device device = new Device(System.getProperty("lanvibex.device.serial", "123456"),
                System.getProperty("lanvibex.device.password", "1234"));
        MqttDevice mqtt = new MqttDevice("tcp://" + System.getProperty("lanvibex.mqtt.broker", "127.0.0.1") + ":1883", device);
        Host host = new Host(device);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity started; device " + device.serial + " answers over SMS and MQTT");
        final Toast[] shown = {null};
        host.runUntil(() -> {
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shown[0]) {
                shown[0] = toast;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            return false;
        }, Long.getLong("lanvibex.run.seconds", 30) * 1000);
        mqtt.close();
    }
}
