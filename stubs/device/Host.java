/*
 * The Android host's part under Robolectric (see README), for the start and the tests: grants the
 * permissions the app asks for, binds MqttService when the app's MqttAndroidClient asks for it,
 * and runs the main looper, its clock following real time, while the stand-in device answers the
 * app's texts.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {
    public final SmsDevice sms;

    public Host(Device device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BROADCAST_SMS);
        Intent bind = new Intent().setClassName(app, MqttService.class.getName());
        MqttService service = Robolectric.buildService(MqttService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(bind));
        sms = new SmsDevice(app, device);
    }

    /** Runs the main looper and answers texts until done says so or the time is up; returns done. */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long last = System.currentTimeMillis(), end = last + millis;
        while (true) {
            // the looper's clock follows real time, so the app's timers run as on a phone
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (sms.poll())
                continue;
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }
}
