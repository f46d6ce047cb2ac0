/*
 * Tests the output commands. It covers all on, all off and send all (A with four digits), a single
 * output (O with output and state), and timed and door-opener sends (T). It checks the exact
 * command the Device received and the tri-states shown afterwards, over both the SMS ("Sm") and
 * MQTT ("MQ") platforms.
 */
package lanvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The output commands, over SMS and over MQTT. */
public class OutputJobsTest extends Harness {
    @Test
    public void allOnSkipsDoorOpenersOverSms() throws Exception {
        // OUTPUT_SETTING_PREF1 marks the output at index 1 (output 2) as a door opener.
        prefs().edit().putString("OUTPUT_SETTING_PREF1", "###XXXZZZ1").commit();
        start(false);
        click(R.id.all_on_btn);
        // This toast is checked before the confirmation dialog is answered.
        assertTrue(toast().startsWith("خروجی 2"));
        yes();
        answered();
        // Digit 2 is 0 because output 2 is skipped, so only outputs 1, 3 and 4 are set on.
        assertEquals(PASS + "SmA1011", lastCommand());
        assertArrayEquals(new int[]{1, 0, 1, 1}, states(MainActivity.OutputState));
    }

    @Test
    public void allOffOverMqtt() throws Exception {
        start(true);
        // Output 3 is set on in the Device so that A0000 visibly changes it.
        device.outputs[2] = '1';
        click(R.id.all_off_btn);
        yes();
        answered();
        assertEquals(PASS + "MQA0000", lastCommand());
        assertEquals("0000", new String(device.outputs));
        assertArrayEquals(new int[]{0, 0, 0, 0}, states(MainActivity.OutputState));
    }

    @Test
    public void sendAllRefusesUnknownThenSendsShownStates() throws Exception {
        start(true);
        click(R.id.send_all_btn);
        // Every output starts at -1, so send all refuses with this toast and sends nothing.
        assertEquals("هیچکدام از خروجی ها نباید در وضعیت نامعلوم باشد.", toast());
        for (int i = 0; i < 4; i++)
            MainActivity.OutputState[i].setState(i % 2);
        click(R.id.send_all_btn);
        yes();
        answered();
        assertEquals(PASS + "MQA0101", lastCommand());
        assertEquals("0101", new String(device.outputs));
    }

    @Test
    public void oneOutputUnknownDoorOpenerAndState() throws Exception {
        prefs().edit().putString("OUTPUT_SETTING_PREF2", "###XXXZZZ1").commit();
        start(false);
        // Output 1 is still unknown (-1), so its send is refused and nothing reaches the Device.
        click(R.id.output1_send_btn);
        assertEquals("وضعیت خروجی انتخاب شده نمی تواند نامشخص باشد.", toast());
        assertTrue(device.received.isEmpty());
        // Output 3 is a door opener. Its send needs no confirmation and goes as T33 (output 3,
        // argument 3), which the Device runs as a 3-second pulse.
        click(R.id.output3_send_btn);
        answered();
        assertEquals(PASS + "SmT33", lastCommand());
        // A user click moves output 2 from -1 to checked, so its state becomes 1.
        MainActivity.OutputState[1].performClick();
        click(R.id.output2_send_btn);
        yes();
        answered();
        // O21 means output 2 set to 1.
        assertEquals(PASS + "SmO21", lastCommand());
        assertEquals(1, MainActivity.OutputState[1].getState());
    }

    @Test
    public void timedCommandCountsDownOnlyAfterTheAnswer() throws Exception {
        start(false);
        click(R.id.timing_command_btn);
        View panel = activity.findViewById(R.id.timing_command_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText sec = activity.findViewById(R.id.timing_command_sec);
        ((EditText) activity.findViewById(R.id.timing_command_hour)).setText("0");
        // Hours 0 and seconds 3 set a 3-second timed command.
        sec.setText("3");
        click(R.id.output1_send_btn);
        // Two seconds pass and the field still shows 3, because the count has not started without
        // an answer.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("3", sec.getText().toString());
        answered();
        // The timed send on output 1 goes as T13.
        assertEquals(PASS + "SmT13", lastCommand());
        assertEquals(1, MainActivity.OutputState[0].getState());
        await(() -> sec.getText().toString().equals("2"));
        // When the count ends the panel hides and output 1 reads 0.
        await(() -> panel.getVisibility() == View.GONE && MainActivity.OutputState[0].getState() == 0);
        // At that point the last command is the status request S.
        assertEquals(PASS + "SmS", lastCommand());
        assertEquals("###XXXZZZ3", prefs().getString("TIMINGCOMMAND_PREF", null));
        click(R.id.timing_command_btn);
        // Reopening the panel shows the saved 3.
        assertEquals("3", sec.getText().toString());
        click(R.id.timing_command_cancel_btn);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
