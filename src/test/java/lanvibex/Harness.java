/*
 * Base class for the Robolectric tests. start writes the settings to the prefs and then calls
 * launch. launch resets MainActivity's static fields, builds the Device and Host (and an
 * MqttDevice on a local broker for the Internet platform) and sets up the activity. The prefs must
 * be written first, because setup runs the activity's create and resume. The helpers click views
 * and dialog buttons, type text and wait through host.runUntil for the app to take the Device's
 * answers.
 */
package lanvibex;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import device.Device;
import device.Host;
import device.MqttDevice;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Starts MainActivity against the stand-in device, over SMS or over MQTT with mosquitto. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PHONE = "09121234567";
    static final String PASS = "1234";
    /**
     * Gives a six-digit serial from 100000 to 999999. For example, nanoTime/1000 = 1234567 gives
     * 1234567 % 900000 = 334567, so the serial is 434567. It also forms the app's MQTT client ID,
     * so it varies from run to run.
     */
    final String serial = Long.toString(100000 + (System.nanoTime() / 1000) % 900000);
    Device device;
    MqttDevice mqtt;
    Host host;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
    }

    void start(boolean internet) throws Exception {
        prefs().edit().putString("SETTING0", "###XXXZZZ" + PHONE).putString("SETTING1", "###XXXZZZ" + PASS)
                .putString("SETTING11", "###XXXZZZ" + serial).putString("AUTOPASSFILL_PREF", "###XXXZZZtrue")
                .putString("PLATFORM", "###XXXZZZ" + internet).commit();
        launch(internet);
    }

    void launch(boolean internet) throws Exception {
        // These are static fields of MainActivity and outlive a single test, so they are reset
        // before each activity is built.
        MainActivity.myMqtt = null;
        MainActivity.downTimer = null;
        MainActivity.MqttServerStatus = MainActivity.OFFLINE;
        // A second launch in the same test reuses the Device, so its state and received list
        // survive a restart.
        if (device == null)
            device = new Device(serial, PASS);
        host = new Host(device);
        if (internet && mqtt == null)
            mqtt = new MqttDevice("tcp://127.0.0.1:1883", device);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Tests on the Internet platform start only after the app reports ONLINE.
        if (internet)
            await(() -> MainActivity.MqttServerStatus.equals(MainActivity.ONLINE));
    }

    @After
    public void closeDevice() throws Exception {
        // mqtt is null here for SMS tests and for tests that closed it and set it to null
        // themselves.
        if (mqtt != null)
            mqtt.close();
    }

    void await(BooleanSupplier done) throws Exception {
        // Fails the test if runUntil returns false, that is, if done did not hold within the limit
        // of 15000 passed to it.
        assertTrue(host.runUntil(done, 15000));
    }

    /** Waits until the device has answered the app's command and the app has taken the answer. */
    void answered() throws Exception {
        // downTimer stays null until a command has been sent, so the null check keeps this wait
        // from throwing early.
        await(() -> MainActivity.downTimer != null && MainActivity.downTimer.RunState == DownTimer.TIMER_STOPED);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void answer(int button) {
        // Acts only on the newest AlertDialog. Idling the main looper then runs what the click
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String lastCommand() {
        // Throws IndexOutOfBoundsException if the Device has received nothing.
        return device.received.get(device.received.size() - 1);
    }

    /** Types into a field as the user does: focus, then text. */
    static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        // The focus listener is called directly before setText. A field without one throws
        // NullPointerException here.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        field.setText(text);
    }

    android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static int[] states(ToggleBtnTriStates[] views) {
        // Copies each view's tri-state (-1, 0 or 1) in array order, so it can be compared with
        // assertArrayEquals.
        int[] s = new int[views.length];
        for (int i = 0; i < views.length; i++)
            s[i] = views[i].getState();
        return s;
    }
}
