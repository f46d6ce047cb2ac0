/*
 * Tests the messaging path. It covers the password prompt, error replies, a second command waiting
 * in the queue, and the sent, delivered and answer toasts. It also checks that the MQTT status
 * follows a clash of client IDs, and that confirming exit saves the prefs before System.exit(0).
 */
package lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.security.Permission;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Password prompt, replies, command queue, sent/delivered and status, exit. */
public class MessagingJobsTest extends Harness {
    @Test
    public void passwordPromptSendsWithTheTypedPassword() throws Exception {
        start(false);
        // With AutoPassFill off, the send asks for the password in a dialog instead of filling it
        // in.
        MainActivity.AutoPassFill = false;
        click(R.id.all_off_btn);
        yes();
        Dialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.send_msg_dialog_device_pass)).setText(PASS);
        prompt.findViewById(R.id.send_msg_dialog_send_btn).performClick();
        answered();
        // The Device records each command exactly as sent, so the typed password leads it.
        assertEquals(PASS + "SmA0000", lastCommand());
    }

    @Test
    public void errorReplyToastsAndQueuedCommandsRunInOrder() throws Exception {
        start(false);
        // The Device now expects 9999. Both commands carry 1234, fail its startsWith check and get
        // #ERROR#.
        device.password = "9999";
        click(R.id.all_on_btn);
        yes();
        click(R.id.all_off_btn);
        yes();
        // The second command comes while the first is still unanswered, so it is queued and this
        // toast is shown.
        assertEquals("فرمان در صف انتظار قرار گرفت", toast());
        await(() -> device.received.size() == 2 && MainActivity.DeviceCommands[0].isEmpty());
        assertEquals(PASS + "SmA1111", device.received.get(0));
        assertEquals(PASS + "SmA0000", device.received.get(1));
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("خطا در فرمت فرمان ارسالی"));
    }

    @Test
    public void smsSentAndDeliveredToasts() throws Exception {
        start(false);
        click(R.id.all_off_btn);
        yes();
        answered();
        assertTrue(ShadowToast.showedToast("پيام ارسال شد. منتظر تاييد از سمت دستگاه"));
        assertTrue(ShadowToast.showedToast("پیام به دستگاه رسید"));
        // The sent and delivered toasts must each have appeared; the answer's toast must be the
        // latest.
        assertEquals("پاسخ دریافت شد", toast());
    }

    @Test
    public void mqttLostAndConnectedStatus() throws Exception {
        start(true);
        // The broker drops a client when another connects with the same client ID. The app
        // therefore goes OFFLINE, and after this client leaves it must get back to ONLINE.
        MqttAsyncClient intruder = new MqttAsyncClient("tcp://127.0.0.1:1883", MainActivity.CLIENT_PFX + serial, new MemoryPersistence());
        intruder.connect().waitForCompletion(5000);
        await(() -> MainActivity.MqttServerStatus.equals(MainActivity.OFFLINE));
        intruder.disconnect().waitForCompletion(5000);
        intruder.close();
        await(() -> MainActivity.MqttServerStatus.equals(MainActivity.ONLINE));
    }

    @Test
    public void exitConfirmsSavesAndQuits() throws Exception {
        start(false);
        MainActivity.OutputState[1].setState(1);
        activity.onBackPressed();
        // Turns System.exit into a SecurityException that carries the status, so the test survives
        // the app quitting.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission lets every other check pass, including the
            // setSecurityManager(null) in finally.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            yes();
        } catch (SecurityException quit) {
            assertEquals("exit 0", quit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Output 2 was set to 1, and that state is saved with the prefs' prefix. PLATFORM and
        // SETTING0 keep the values that start wrote.
        assertEquals("###XXXZZZ1", prefs().getString("OUTPUT_STATE_PREF1", null));
        assertEquals("###XXXZZZfalse", prefs().getString("PLATFORM", null));
        assertEquals("###XXXZZZ" + PHONE, prefs().getString("SETTING0", null));
    }
}
