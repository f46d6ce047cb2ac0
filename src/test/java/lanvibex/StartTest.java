/*
 * Checks that the start reads each saved pref into its view under the Internet platform. It covers
 * settings, contacts, the timing value, output and input states and input settings. MQTT must come
 * ONLINE, and the serial must appear in the app settings dialog.
 */
package lanvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start restores what was saved and, on the Internet platform, starts MQTT. */
public class StartTest extends Harness {
    @Test
    public void restoresSavedStateAndStartsMqtt() throws Exception {
        // Each key names its view's index: SETTING7 goes to Setting[7], CONTACT1 to Contact[1],
        // and INPUT_SETTING_PREF1_2 to InputSetting[1][2]. Every value carries the prefs' prefix.
        prefs().edit().putString("CONTACT1", "###XXXZZZ09350000002").putString("SETTING7", "###XXXZZZPump")
                .putString("TIMINGCOMMAND_PREF", "###XXXZZZ90").putString("OUTPUT_STATE_PREF0", "###XXXZZZ1")
                .putString("OUTPUT_STATE_PREF3", "###XXXZZZ0").putString("INPUT_STATE_PREF2", "###XXXZZZ1")
                .putString("INPUT_SETTING_PREF1_2", "###XXXZZZ1").commit();
        start(true);
        assertEquals(PHONE, MainActivity.Setting[0].getText().toString());
        assertEquals("Pump", MainActivity.Setting[7].getText().toString());
        assertEquals("09350000002", MainActivity.Contact[1].getText().toString());
        assertTrue(MainActivity.InternetPlatform && MainActivity.AutoPassFill);
        assertEquals("MQ", MainActivity.PlatformPrifix);
        // TIMINGCOMMAND_PREF 90 becomes TimingCommandTime.
        assertEquals(90, activity.TimingCommandTime);
        // Outputs 1 and 4 come from their prefs; outputs with no pref stay -1.
        assertArrayEquals(new int[]{1, -1, -1, 0}, states(MainActivity.OutputState));
        assertArrayEquals(new int[]{-1, -1, 1, -1}, states(MainActivity.InputState));
        assertEquals(1, MainActivity.InputSetting[1][2].getState());
        assertEquals(MainActivity.ONLINE, MainActivity.MqttServerStatus);
        click(R.id.settinsg_btn);
        dialog().findViewById(R.id.app_setting_btn).performClick();
        // SETTING11, written by start, is shown in the app settings dialog's twelfth field.
        EditTextWithUpdateListener shownSerial = dialog().findViewById(R.id.setting_dialog_setting12);
        assertEquals(serial, shownSerial.getText().toString());
    }
}
