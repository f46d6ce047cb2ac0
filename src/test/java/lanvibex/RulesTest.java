/*
 * Tests the rules the commands rely on. check_mesage is fed each reply form directly. A short
 * password and a missing answer must be refused or time out. The settings panel must refuse an
 * output that is both bound to an input and a door opener. The tri-state views must move only on
 * user clicks, and a saved platform must survive a restart.
 */
package lanvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the commands rest on: reply parsing, refusals, tri-state views, restart. */
public class RulesTest extends Harness {
    @Test
    public void checkMesageReplyForms() throws Exception {
        start(false);
        MainActivity.check_mesage("#ERROR#");
        assertEquals("خطا در فرمت فرمان ارسالی", toast());
        // Without the leading # the reply is ignored, so all states stay -1.
        MainActivity.check_mesage("O#1#OK#1111#");
        assertArrayEquals(new int[]{-1, -1, -1, -1}, states(MainActivity.OutputState));
        // The form with * and = is read too: 1010 sets outputs 1 and 3 on and 2 and 4 off.
        MainActivity.check_mesage("*O*1=OK 1010*");
        assertArrayEquals(new int[]{1, 0, 1, 0}, states(MainActivity.OutputState));
        // An A reply with two digits instead of four gives the error toast.
        MainActivity.check_mesage("#A#1#OK#10#");
        assertEquals("خطا در پیام دریافتی", toast());
        MainActivity.Setting[MainActivity.TEMP_DEVICE_PASS].setText("5678");
        // The password in the reply is 4321, which does not match the typed 5678. Setting[1] keeps
        // PASS and an alert is shown.
        MainActivity.check_mesage("#Z#1#OK#4#4#4321#");
        assertEquals(PASS, MainActivity.Setting[1].getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // B lists the phone book in row order, so the second value, 0912, fills Contact[1].
        MainActivity.check_mesage("#B#1#OK#0911#0912#");
        assertEquals("0912", MainActivity.Contact[1].getText().toString());
        // While waiting for user action, the serial in an S reply is not taken.
        MainActivity.SetWaitForUserAction();
        MainActivity.check_mesage("#S#777#4#1#1111#1111#20#0000#0000#");
        assertEquals(serial, MainActivity.Setting[11].getText().toString());
        MainActivity.ClearWaitForUserAction();
        // After the wait is cleared the serial becomes 777. A temperature of -127 leaves the
        // temperature field empty.
        MainActivity.check_mesage("#S#777#4#1#1111#1111#-127#0000#0000#");
        assertEquals("777", MainActivity.Setting[11].getText().toString());
        assertEquals("", MainActivity.temperature.getText().toString());
    }

    @Test
    public void shortPasswordIsRefused() throws Exception {
        start(false);
        MainActivity.AutoPassFill = false;
        click(R.id.all_on_btn);
        yes();
        Dialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.send_msg_dialog_device_pass)).setText("123");
        prompt.findViewById(R.id.send_msg_dialog_send_btn).performClick();
        // runUntil with a condition that is never true only lets 200 pass. Its false result is
        // ignored.
        host.runUntil(() -> false, 200);
        assertEquals("فرایند با خطا مواجه شد.", toast());
        assertTrue(device.received.isEmpty());
        click(R.id.all_off_btn);
        yes();
        // The next command asks for the password again.
        prompt = dialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.send_msg_dialog_device_pass)).setText(PASS);
        prompt.findViewById(R.id.send_msg_dialog_send_btn).performClick();
        answered();
        // The refused all-on never reaches the Device; only the later all-off does.
        assertEquals(Arrays.asList(PASS + "SmA0000"), device.received);
    }

    @Test
    public void unansweredCommandTimesOutAndTheQueueMovesOn() throws Exception {
        start(true);
        // With the MQTT side closed nothing answers, so each command must time out.
        mqtt.close();
        mqtt = null;
        click(R.id.all_on_btn);
        yes();
        click(R.id.all_off_btn);
        yes();
        // After 61 seconds the first command has timed out and shown this toast.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("پاسخی از دستگاه دریافت نشد!دوباره سعی نمایید"));
        // The second command now heads the queue, stored without the password.
        assertEquals(Arrays.asList("MQA0000"), MainActivity.DeviceCommands[0]);
        // Its own answer timer has started.
        assertEquals(DownTimer.TIMER_STARTED, MainActivity.downTimer.RunState);
    }

    @Test
    public void missingPhoneOrPasswordStopsTheCommand() throws Exception {
        start(false);
        // With the phone setting cut to four digits, the confirmed send neither reaches the Device
        // nor stays queued.
        MainActivity.Setting[0].setText("0912");
        MainActivity.OutputState[0].setState(1);
        click(R.id.output1_send_btn);
        yes();
        host.runUntil(() -> false, 200);
        assertTrue(device.received.isEmpty());
        assertTrue(MainActivity.DeviceCommands[0].isEmpty());
    }

    @Test
    public void inputBoundOutputCannotBeADoorOpener() throws Exception {
        start(false);
        click(R.id.settinsg_btn);
        dialog().findViewById(R.id.device_setting_btn).performClick();
        for (CheckBoxTriStates[] input : MainActivity.InputSetting)
            for (CheckBoxTriStates box : input)
                box.setState(0);
        for (ToggleBtnTriStates output : MainActivity.OutputState)
            output.DoorOpener.setState(0);
        // Input 4's fourth setting is on together with output 4's door opener. OK shows an alert,
        // and answered is not called, so nothing is sent.
        MainActivity.InputSetting[3][3].setState(1);
        MainActivity.OutputState[3].DoorOpener.setState(1);
        click(R.id.output_panel_ok_btn);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        MainActivity.OutputState[3].DoorOpener.setState(0);
        click(R.id.output_panel_ok_btn);
        answered();
        // The Device splits the arguments on spaces. 00010002 gives call settings 0001 and output
        // configs 0002, and the four zeros are the pulse widths.
        assertEquals(PASS + "Sma00010002 0 0 0 0 ", lastCommand());
    }

    @Test
    public void triStateViewsMoveOnUserClicksOnly() throws Exception {
        start(false);
        CheckBoxTriStates box = MainActivity.InputSetting[0][1];
        assertEquals(-1, box.getState());
        // The box starts unchecked at -1, so a click checks it and ManageStates sets 1.
        box.performClick();
        assertEquals(1, box.getState());
        box.performClick();
        assertEquals(0, box.getState());
        // setState(-1) unchecks the box; the settingState flag stops ManageStates from overwriting
        // -1.
        box.setState(-1);
        assertFalse(box.isChecked());
        assertEquals(-1, box.getState());
        ToggleBtnTriStates output = MainActivity.OutputState[0];
        output.performClick();
        assertEquals(1, output.getState());
        // The box's showState redraws its myParent, here this output, so the output shows the
        // door-opener text.
        output.DoorOpener.setState(1);
        assertEquals(activity.getString(R.string.door_opener), output.getText().toString());
        MainActivity.MuteFlagTriState.setState(-1);
        assertEquals(-1, MainActivity.MuteFlagTriState.getState());
    }

    @Test
    public void savedSettingsSurviveARestart() throws Exception {
        start(false);
        click(R.id.internet_platform);
        // launch is called without start, so the prefs keep the platform chosen by the click.
        controller.pause().stop().destroy();
        launch(true);
        assertTrue(MainActivity.InternetPlatform);
        assertEquals(serial, MainActivity.Setting[11].getText().toString());
    }
}
