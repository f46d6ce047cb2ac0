/*
 * Tests the settings paths. It covers restoring from the Device (S) and from the saved prefs, and
 * choosing the platform. It covers the app settings dialog, which saves fields, sends USSD (G) and
 * changes the password (Z). It also covers the device input and output panel, which refuses some
 * combinations and sends the rest as an a command.
 */
package lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

/** Restore, platform, app settings, device input/output settings. */
public class SettingsJobsTest extends Harness {
    @Test
    public void restoreFromDeviceFillsTheScreen() throws Exception {
        start(true);
        // The Device's state is set before restoring, so the screen must show these values.
        device.outputs[1] = '1';
        device.inputs[0] = '1';
        device.temperature = "23.5";
        "2100".getChars(0, 4, device.callSettings, 0);
        "0320".getChars(0, 4, device.outputConfigs, 0);
        click(R.id.restore_btn);
        // The negative button restores from the Device, which sends S.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answered();
        assertEquals(PASS + "MQS", lastCommand());
        assertEquals(1, MainActivity.OutputState[1].getState());
        // The door openers and input settings come from the call settings 2100 and output configs
        // 0320 carried in the S reply.
        assertEquals(1, MainActivity.OutputState[1].DoorOpener.getState());
        assertEquals(0, MainActivity.OutputState[0].DoorOpener.getState());
        assertEquals(1, MainActivity.InputState[0].getState());
        assertEquals(1, MainActivity.InputSetting[0][2].getState());
        assertEquals(1, MainActivity.InputSetting[1][1].getState());
        assertEquals(0, MainActivity.InputSetting[1][2].getState());
        assertEquals(1, MainActivity.InputSetting[2][3].getState());
        // The Device's 23.5 is shown with two decimals.
        assertEquals("23.50", MainActivity.temperature.getText().toString());
        assertEquals(serial, MainActivity.Setting[11].getText().toString());
    }

    @Test
    public void restoreFromPhoneTakesSavedStates() throws Exception {
        start(false);
        // These prefs are written after start, so only the restore can bring them onto the screen.
        prefs().edit().putString("OUTPUT_STATE_PREF2", "###XXXZZZ1").putString("INPUT_STATE_PREF3", "###XXXZZZ0").commit();
        click(R.id.restore_btn);
        // Restoring from the phone asks three confirmations in turn.
        yes();
        yes();
        yes();
        assertEquals(1, MainActivity.OutputState[2].getState());
        assertEquals(0, MainActivity.InputState[3].getState());
        // A phone restore sends nothing to the Device.
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void choosingThePlatformIsSavedAndStartsMqtt() throws Exception {
        start(false);
        click(R.id.internet_platform);
        assertEquals("###XXXZZZtrue", prefs().getString("PLATFORM", null));
        // Choosing the Internet platform saves true at once and connects to the broker.
        await(() -> MainActivity.MqttServerStatus.equals(MainActivity.ONLINE));
        click(R.id.sms_platform);
        assertEquals("###XXXZZZfalse", prefs().getString("PLATFORM", null));
        // Going back to SMS saves false and sets the "Sm" prefix.
        assertEquals("Sm", MainActivity.PlatformPrifix);
    }

    @Test
    public void appSettingsSaveRunUssdAndChangeThePassword() throws Exception {
        start(false);
        click(R.id.settinsg_btn);
        dialog().findViewById(R.id.app_setting_btn).performClick();
        Dialog settings = dialog();
        type(settings.findViewById(R.id.setting_dialog_setting3), "*140#");
        // Typing marks the field's status box 0, meaning changed but not yet saved.
        assertEquals(0, ((CheckBoxTriStates) settings.findViewById(R.id.setting_dialog_setting3_status)).getState());
        settings.findViewById(R.id.setting_dialog_apply_setting_btn).performClick();
        assertEquals("###XXXZZZ*140#", prefs().getString("SETTING2", null));
        ((CheckBox) settings.findViewById(R.id.setting_dialog_auto_pass_chekbox)).setChecked(false);
        assertEquals("###XXXZZZfalse", prefs().getString("AUTOPASSFILL_PREF", null));
        ((CheckBox) settings.findViewById(R.id.setting_dialog_auto_pass_chekbox)).setChecked(true);
        settings.findViewById(R.id.setting_dialog_ussd_btn).performClick();
        answered();
        // G carries the USSD text; the Device stores it in lastUssd.
        assertEquals(PASS + "SmG*140#", lastCommand());

        settings.findViewById(R.id.setting_dialog_change_pass_btn).performClick();
        Dialog pass = dialog();
        ((EditText) pass.findViewById(R.id.pass_dialog_device_pass)).setText("5678");
        ((EditText) pass.findViewById(R.id.pass_dialog_device_pass_confirm)).setText("5678");
        ((EditText) pass.findViewById(R.id.pass_dialog_device_pass_current)).setText(PASS);
        // The new password is typed twice and the current one once; the send goes as Z5678.
        pass.findViewById(R.id.pass_dialog_pass_save_btn).performClick();
        // Setting[1] changes only after the Z reply arrives, hence the wait.
        await(() -> MainActivity.Setting[1].getText().toString().equals("5678"));
        assertEquals(PASS + "SmZ5678", lastCommand());
        assertEquals("5678", device.password);
        assertEquals("رمز دستگاه با موفقیت تغییر کرد", toast());
    }

    @Test
    public void deviceSettingsAreCheckedThenSent() throws Exception {
        start(true);
        click(R.id.settinsg_btn);
        dialog().findViewById(R.id.device_setting_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_panel_key_layout).getVisibility());
        // Every box is still unknown (-1), so OK sends nothing.
        click(R.id.output_panel_ok_btn);
        assertTrue(device.received.isEmpty());
        for (CheckBoxTriStates[] input : MainActivity.InputSetting)
            for (CheckBoxTriStates box : input)
                box.setState(0);
        for (ToggleBtnTriStates output : MainActivity.OutputState)
            output.DoorOpener.setState(0);
        MainActivity.InputSetting[0][0].performClick();
        MainActivity.InputSetting[1][2].performClick();
        MainActivity.OutputState[0].DoorOpener.performClick();
        // This combination, with output 1 as a door opener, is refused and nothing is sent.
        click(R.id.output_panel_ok_btn);
        assertTrue(device.received.isEmpty());
        MainActivity.OutputState[0].DoorOpener.performClick();
        MainActivity.OutputState[2].DoorOpener.performClick();
        // With the door opener moved from output 1 to output 3, OK sends the settings.
        click(R.id.output_panel_ok_btn);
        answered();
        // The Device takes 1200 as call settings, 1030 as output configs and 0 0 3 0 as pulse
        // widths.
        assertEquals(PASS + "MQa12001030 0 0 3 0 ", lastCommand());
        assertEquals("1030", new String(device.outputConfigs));
        assertEquals(1, MainActivity.OutputState[2].DoorOpener.getState());
        assertEquals(1, MainActivity.InputSetting[0][0].getState());
        // A successful send hides the settings panel.
        assertEquals(View.GONE, activity.findViewById(R.id.output_panel_key_layout).getVisibility());
    }
}
