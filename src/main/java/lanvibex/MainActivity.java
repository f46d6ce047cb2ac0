/*
 * Drives a phone front end for a remote unit with four inputs and four outputs, sending short text
 * commands either as SMS or as MQTT publishes and repainting on-screen tri-state toggles and
 * checkboxes from the replies. Button handlers build a command from PlatformPrifix plus a letter
 * and digits and pass it to manageDeviceCommands, which waits for the MQTT server when needed and
 * hands it to runCommand's queue. PrepareMsg then prepends the device password, and send_msg
 * transmits it and opens a reply countdown dialog. SMS replies from the stored device number go
 * through SmsReceiver into check_mesage, which splits them on '#' and dispatches on the second
 * field. Nearly all state is static so the receiver and static helpers reach the widget arrays
 * that initialize fills, which therefore must run before any handler; settings, contacts and panel
 * states persist in the "MyPref" shared preferences with a marker prefix on every value.
 */
package lanvibex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * View-state codes passed to set_view_state and kept in CurrentVeiw, which onBackPressed
     * switches on. Only the two ENABLE_* codes stay in CurrentVeiw after set_view_state; the
     * DISABLE, WAIT and LATEST codes are rewritten to MAIN_VIEW there, and LATEST_VIEW_STATE means
     * write back the snapshot taken by save_latest_input_output_state.
     */
    final static int MAIN_VIEW = 0;
    final static int ENABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW = 1;
    final static int DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW = 2;
    final static int WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY = 3;
    final static int ENABLE_TIMING_COMMAND_VIEW = 4;
    final static int DISABLE_TIMING_COMMAND_VIEW = 5;
    final static int WAIT_FOR_OUTPUT_RESPONSE_ON_MAIN_ACTIVITY = 6;
    final static int LATEST_VIEW_STATE = 10;
    /**
     * Indexes into Setting: DEVICE_PASS is the password kept on the phone and prefixed to
     * commands, DEVICE_SERIAL feeds the MQTT topics and client id, and TEMP_DEVICE_PASS holds a
     * requested new password until a "Z" reply confirms it.
     */
    static final int DEVICE_PASS = 1;
    static final int DEVICE_SERIAL = 11;
    static final int TEMP_DEVICE_PASS = 12;
    final static int INPUT_SETTING_COUNT = 4;
    final static int INPUT_COUNT = 4;
    final static int OUTPUT_COUNT = 4;
    final static int CONTACT_COUNT = 5;
    final static int SETTING_COUNT = 13;
    /**
     * Milliseconds that manageDeviceCommands gives RestartTimeout before its wait thread stops
     * waiting for the MQTT server; WAIT_FOR_DEVICE_RESPONCE is the 60 s length of the reply
     * countdown dialog.
     */
    final static int WAIT_FOR_SERVER_CONNECT = 10000;
    final static long WAIT_FOR_DEVICE_RESPONCE = 60000;
    /**
     * Key bases in the "MyPref" shared preferences; array-backed groups get indexes appended, so
     * contact entry 2 is stored as "CONTACT2" and input 1 setting 3 as "INPUT_SETTING_PREF1_3".
     */
    final static String SETTING_PREF = "SETTING";
    final static String CONTACT_PREF = "CONTACT";
    final static String INPUT_SETTING_PREF = "INPUT_SETTING_PREF";
    final static String INPUT_STATE_PREF = "INPUT_STATE_PREF";
    final static String OUTPUT_STATE_PREF = "OUTPUT_STATE_PREF";
    final static String OUTPUT_SETTING_PREF = "OUTPUT_SETTING_PREF";
    final static String TIMINGCOMMAND_PREF = "TIMINGCOMMAND_PREF";
    final static String AUTOPASSFILL_PREF = "AUTOPASSFILL_PREF";
    /**
     * Location tags compared with == in save_preference, retrieve_preference and
     * retrierveInputOutputPref, so callers must pass these constants themselves and not equal
     * strings built elsewhere.
     */
    final static String DEVICE = "DEVICE";
    final static String PHONE = "PHONE";
    /**
     * Sent as the output mode digit and pulse width of an output in door-opener mode and matched
     * back in replies to mark door openers, so it shapes both the command and the reply parsing.
     */
    final static String DOOR_OPENER_TIME = "3";
    public static final String CLIENT_PFX = "SMSCONTROL";
    /**
     * Timed-command length in seconds: the default 60 * 60 = 3600 is 1:00:00 and the maximum 4 *
     * 60 * 60 - 1 = 14399 is 3:59:59.
     */
    static final int TIMING_COMMAND_DEFAULT_VALUE = 60 * 60;
    public static final String ONLINE = "وصل";
    public static final String OFFLINE = "قطع";
    final static int TIMING_COMMAND_MAX_VALUE = 4 * 60 * 60 - 1;
    final static int TIMEOUT_INTERVAL = 100;
    static final String PLATFORM_PREF = "PLATFORM";
    /**
     * Two-letter prefixes that start every command; setInternetPlatform switches PlatformPrifix
     * between them, and the SMS sent and delivered broadcast actions are built from the same
     * prefix.
     */
    static final String MQTT_PLATFORM = "MQ";
    static final String SMS_PLATFORM = "Sm";
    public static final String UNKNOWN = "نامشخص";
    public static final int MQTT_QOS = 2;
    static BaseAdapter adapter;

    /**
     * Shared widget arrays: Contact and Setting hold text fields carrying a type, save location
     * and myStatus tri-state, while the tri-state toggle and checkbox arrays mirror the panel,
     * where state -1 marks an unknown value that several send paths refuse.
     */
    public static EditTextWithUpdateListener Contact[] = new EditTextWithUpdateListener[CONTACT_COUNT];
    public static EditTextWithUpdateListener Setting[] = new EditTextWithUpdateListener[SETTING_COUNT];
    public static ToggleBtnTriStates OutputState[] = new ToggleBtnTriStates[OUTPUT_COUNT];
    /**
     * Snapshot arrays filled by save_latest_input_output_state and written back by
     * set_view_state(LATEST_VIEW_STATE), so a declined command or cancelled edit returns the panel
     * to its last saved look.
     */
    public static int LatestOutputState[] = new int[OUTPUT_COUNT];
    public static int LatestOutputDoorOpenerState[] = new int[OUTPUT_COUNT];
    public static int LatestInputState[] = new int[INPUT_COUNT];
    public static ToggleBtnTriStates InputState[] = new ToggleBtnTriStates[INPUT_COUNT];
    public static CheckBoxTriStates InputSetting[][] = new CheckBoxTriStates[INPUT_COUNT][INPUT_SETTING_COUNT];
    public static int LatestInputSetting[][] = new int[INPUT_COUNT][INPUT_SETTING_COUNT];
    /**
     * Buzzer mute toggle; set_view_state blanks it to -1 while waiting for a reply and
     * LATEST_VIEW_STATE restores it from LatestMuteFlg.
     */
    static TriStateTglBtnForMute MuteFlagTriState;
    public static int LatestMuteFlg;
    final static int WAIT_FOR_USER_ACTION = 60000;
    /**
     * Reply countdown of the command in flight, replaced by each send_msg call; SmsReceiver stops
     * it on a matching reply and the timed-command watcher thread polls its RunState.
     */
    public static DownTimer downTimer;
    /**
     * Pending command queue as two parallel lists: index 0 holds command strings and index 1 their
     * display names, always appended together in runCommand.
     */
    public static ArrayList<String>[] DeviceCommands = new ArrayList[2];
    public static int CurrentVeiw = MAIN_VIEW;
    public static String MqttServerStatus = OFFLINE;
    /**
     * The broker host can be overridden by the lanvibex.mqtt.broker system property;
     * initilaizeMqtt joins protocol, host and port into MqttUrl.
     */
    private static String MqttBroker = System.getProperty("lanvibex.mqtt.broker", "203.0.113.10");
    private static int MqttPort = 1883;
    private static String MqttProtocol = "tcp://";
    public static String MqttUrl;
    /**
     * Persisted switches: InternetPlatform picks MQTT over SMS in send_msg and
     * manageDeviceCommands, and AutoPassFill makes PrepareMsg prepend the stored password instead
     * of asking for it.
     */
    public static boolean InternetPlatform;
    public static boolean AutoPassFill;
    public static String PubTopic;
    public static String SubTopic;
    public static String PlatformPrifix = SMS_PLATFORM;
    public static Mqtt myMqtt;
    public static int activityIsUp = 0;
    /**
     * While true, check_mesage skips "S" status replies so they do not overwrite what the user is
     * editing.
     */
    public static boolean WaitForUserAction;
    SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Flags for the MQTT wait: RestartTimeout clears both, its CountDownTimer sets terminate when
     * it finishes, which ends the wait loop in manageDeviceCommands, and timeoutCancel stops that
     * timer on its next tick.
     */
    static CountDownTimer timeoutTimer = null;
    static boolean terminate = false;
    static boolean timeoutCancel = false;
    public static int ActivityIsUp = 0;
    BroadcastReceiver sentReceiver;
    BroadcastReceiver deliveredReceiver;
    /**
     * Digit strings in order, so charAt(k) is the glyph for digit k; FaToEn keeps its own local
     * copies of the same two strings.
     */
    final String extendedArabic = "۰۱۲۳۴۵۶۷۸۹";
    final String arabic = "٠١٢٣٤٥٦٧٨٩";
    public String DeviceId = "";
    /**
     * Seconds for a timed output command, persisted under TIMINGCOMMAND_PREF and split into hour,
     * minute and second fields for editing.
     */
    public int TimingCommandTime = TIMING_COMMAND_DEFAULT_VALUE;
    private String MqttPassword = null;
    private String MqttUserName = null;
    public boolean TimingCommandFlg = false;
    RadioButton internetPlatformRadioBtn;
    RadioButton smsPlatformRadioBtn;
    ImageButton all_on_btn;
    ImageButton all_off_btn;
    static TextView temperature;
    ImageButton restore_btn;
    ImageButton send_all_btn;
    ImageButton timing_command_btn;
    ImageButton setting_btn;
    EditText timing_command_hour;
    EditText timing_command_min;
    EditText timing_command_sec;
    /**
     * Set in initialize after the first preference loads; save_preference opens the file itself
     * while this is still null.
     */
    SharedPreferences pref;
    static final int ALL_PERMISSION_REQ_CODE = 0;
    static Context context;

    // Override methods for MainActivity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, because the window decor is
        // built at that point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initialize runs before the permission prompt, so widgets and saved settings are loaded
        // even while permissions are still pending.
        initialize();

        String[] permissions = {Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE};

        // Each missing permission sets the flag and may show a rationale box; all five are then
        // requested in one call, answered in onRequestPermissionsResult.
        boolean permissions_flg = false;
        for (int i = 0; i < permissions.length; i++)
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions_flg = true;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    MsgBox("اخطار", "به برنامه مجوزهای لازم داده نشده است. عملکرد آن با مشکل مواجه خواهد شد.");
                }
            }

        if (permissions_flg) {
            ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSION_REQ_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is inspected; an empty result array, which Android delivers
        // when the request is interrupted, also shows the warning.
        if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            MsgBox("اخطار", "مجوزهای لازم به برنامه داده نشده است. عملکرد برنامه با مشکل مواجه خواهد شد");
        }

    }

    @Override
    public void onBackPressed() {

        // Back depends on CurrentVeiw: the main view asks to exit, edit mode leaves edit mode,
        // timing mode acts like its cancel button, and the other codes ignore the key.
        switch (CurrentVeiw) {
            case MAIN_VIEW: {
                exit();
                break;
            }
            case ENABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW: {
                set_view_state(DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW);
                break;
            }
            case DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW: {
                break;
            }
            case DISABLE_TIMING_COMMAND_VIEW: {
                break;
            }
            case ENABLE_TIMING_COMMAND_VIEW: {
                // The cancel button view is passed because its window token is used to hide the
                // soft keyboard.
                timing_command_cancel_btn_onClick(findViewById(R.id.timing_command_cancel_btn));
                break;
            }
            case WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY: {
                break;
            }
        }

    }

    // Initialization method

    void initialize() {

        // context is static and read by every static helper (toast, MsgBox, the dialogs,
        // send_msg), so it must be set before anything else here.
        context = this;

        // Both arrays are first filled with detached fields; slots with no view in the main layout
        // (Setting 0-2, 11 and 12, and every contact) keep these instances, while Setting 3-10 are
        // replaced by layout views below.
        for (int i = 0; i < (SETTING_COUNT); i++)
            Setting[i] = new EditTextWithUpdateListener(context);

        for (int i = 0; i < CONTACT_COUNT; i++)
            Contact[i] = new EditTextWithUpdateListener(context);

        DeviceCommands[0] = new ArrayList<String>();
        DeviceCommands[1] = new ArrayList<String>();

        all_on_btn = findViewById(R.id.all_on_btn);
        all_off_btn = findViewById(R.id.all_off_btn);
        restore_btn = findViewById(R.id.restore_btn);
        setting_btn = findViewById(R.id.settinsg_btn);
        send_all_btn = findViewById(R.id.send_all_btn);
        temperature = findViewById(R.id.temperature);
        timing_command_hour = findViewById(R.id.timing_command_hour);
        timing_command_min = findViewById(R.id.timing_command_min);
        timing_command_sec = findViewById(R.id.timing_command_sec);

        timing_command_btn = findViewById(R.id.timing_command_btn);

        internetPlatformRadioBtn = findViewById(R.id.internet_platform);
        smsPlatformRadioBtn = findViewById(R.id.sms_platform);

        // Input panel
        InputState[0] = findViewById(R.id.input1_logo);
        InputState[1] = findViewById(R.id.input2_logo);
        InputState[2] = findViewById(R.id.input3_logo);
        InputState[3] = findViewById(R.id.input4_logo);

        InputSetting[0][0] = findViewById(R.id.input1_setting1);
        InputSetting[0][1] = findViewById(R.id.input1_setting2);
        InputSetting[0][2] = findViewById(R.id.input1_setting3);
        InputSetting[0][3] = findViewById(R.id.input1_setting4);
        InputSetting[1][0] = findViewById(R.id.input2_setting1);
        InputSetting[1][1] = findViewById(R.id.input2_setting2);
        InputSetting[1][2] = findViewById(R.id.input2_setting3);
        InputSetting[1][3] = findViewById(R.id.input2_setting4);
        InputSetting[2][0] = findViewById(R.id.input3_setting1);
        InputSetting[2][1] = findViewById(R.id.input3_setting2);
        InputSetting[2][2] = findViewById(R.id.input3_setting3);
        InputSetting[2][3] = findViewById(R.id.input3_setting4);
        InputSetting[3][0] = findViewById(R.id.input4_setting1);
        InputSetting[3][1] = findViewById(R.id.input4_setting2);
        InputSetting[3][2] = findViewById(R.id.input4_setting3);
        InputSetting[3][3] = findViewById(R.id.input4_setting4);

        // output panel        
        OutputState[0] = findViewById(R.id.output1_logo);
        // Each output toggle gets its door-opener tri-state, and myParent links the opener back to
        // its output.
        OutputState[0].DoorOpener = findViewById(R.id.output1_door_opener);
        OutputState[0].DoorOpener.myParent = OutputState[0];
        OutputState[1] = findViewById(R.id.output2_logo);
        OutputState[1].DoorOpener = findViewById(R.id.output2_door_opener);
        OutputState[1].DoorOpener.myParent = OutputState[1];
        OutputState[2] = findViewById(R.id.output3_logo);
        OutputState[2].DoorOpener = findViewById(R.id.output3_door_opener);
        OutputState[2].DoorOpener.myParent = OutputState[2];
        OutputState[3] = findViewById(R.id.output4_logo);
        OutputState[3].DoorOpener = findViewById(R.id.output4_door_opener);
        OutputState[3].DoorOpener.myParent = OutputState[3];

        // Setting 
        Setting[3] = findViewById(R.id.input1_name);
        Setting[4] = findViewById(R.id.input2_name);
        Setting[5] = findViewById(R.id.input3_name);
        Setting[6] = findViewById(R.id.input4_name);
        Setting[7] = findViewById(R.id.output1_name);
        Setting[8] = findViewById(R.id.output2_name);
        Setting[9] = findViewById(R.id.output3_name);
        Setting[10] = findViewById(R.id.output4_name);

        MuteFlagTriState = findViewById(R.id.output_panel_buzzer_tglBtn);

        // Order matters: saved text goes into Setting before the types are assigned, and
        // PLATFORM_PREF calls setInternetPlatform, which needs the radio buttons found above and
        // saves through save_preference while pref is still null.
        retrieve_preference(Setting, SETTING_PREF, PHONE);
        retrieve_preference(null, PLATFORM_PREF, PHONE);
        retrieve_preference(null, AUTOPASSFILL_PREF, PHONE);
        retrieve_preference(null, TIMINGCOMMAND_PREF, PHONE);

        // myType: 1 phone, 2 password, 3 USSD, 4 contact, 5 input name, 6 output name, 7 serial
        // mySaveLoction: 1 device, 2 phone
        Setting[0].myType = EditTextWithUpdateListener.DEVICE_PHONE_NUMBER;
        Setting[0].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[0].myName = "DevicePhone";

        Setting[1].myType = EditTextWithUpdateListener.DEVICE_PASS;
        Setting[1].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[1].myName = "DevicePasswordPhoneSaved";

        Setting[2].myType = EditTextWithUpdateListener.DEVICE_USSD_CODE;
        Setting[2].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[2].myName = "USSD_CODE";

        Setting[3].myType = EditTextWithUpdateListener.INPUT_NAME;
        Setting[3].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[3].myName = "Input1Name";

        Setting[4].myType = EditTextWithUpdateListener.INPUT_NAME;
        Setting[4].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[4].myName = "Input2Name";

        Setting[5].myType = EditTextWithUpdateListener.INPUT_NAME;
        Setting[5].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[5].myName = "Input3Name";

        Setting[6].myType = EditTextWithUpdateListener.INPUT_NAME;
        Setting[6].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[6].myName = "Input4Name";

        Setting[7].myType = EditTextWithUpdateListener.OUTPUT_NAME;
        Setting[7].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[7].myName = "Output1Name";

        Setting[8].myType = EditTextWithUpdateListener.OUTPUT_NAME;
        Setting[8].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[8].myName = "Output2Name";

        Setting[9].myType = EditTextWithUpdateListener.OUTPUT_NAME;
        Setting[9].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[9].myName = "Output3Name";

        Setting[10].myType = EditTextWithUpdateListener.OUTPUT_NAME;
        Setting[10].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[10].myName = "Output4Name";

        Setting[11].myType = EditTextWithUpdateListener.DEVICE_SERIAL;
        Setting[11].mySaveLoction = EditTextWithUpdateListener.IN_PHONE;
        Setting[11].myName = "DeviceSerialNumber";

        Setting[12].myType = EditTextWithUpdateListener.DEVICE_PASS;
        Setting[12].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Setting[12].myName = "DevicePasswordDeviceSaved";

        Contact[0].myType = EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER;
        Contact[0].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Contact[0].myName = "DeviceContactList_1";

        Contact[1].myType = EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER;
        Contact[1].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Contact[1].myName = "DeviceContactList_2";

        Contact[2].myType = EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER;
        Contact[2].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Contact[2].myName = "DeviceContactList_3";

        Contact[3].myType = EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER;
        Contact[3].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Contact[3].myName = "DeviceContactList_4";

        Contact[4].myType = EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER;
        Contact[4].mySaveLoction = EditTextWithUpdateListener.IN_DEVICE;
        Contact[4].myName = "DeviceContactList_5";

        // Snapshot the current panel before loading saved panel state; retrieveInputOutputState
        // then loads it and snapshots again.
        save_latest_input_output_state();

        pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        retrieve_preference(Contact, CONTACT_PREF, PHONE);
        retrieveInputOutputState();

        temperature.setText("");

        // Only the internet platform needs a client at start; otherwise it is built on demand by
        // internetPlatform_onClick or manageDeviceCommands.
        if (InternetPlatform)
            initilaizeMqtt();

        WaitForUserAction = false;

        // When the serial field's status turns to 1 the MQTT client is rebuilt, because topics and
        // client id are derived from the serial.
        Setting[DEVICE_SERIAL].myStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBoxTriStates buttn = Setting[DEVICE_SERIAL].myStatus;
                buttn.ManageStates();
                int newState = buttn.getState();
                if (newState == 1)
                    initilaizeMqtt();
            }
        });

    }

    // Main view methods

    public void exit_btn_onClick(View view) {
        exit();
    }

    /**
     * The snapshot lets a "no" answer restore the panel through LATEST_VIEW_STATE. Door-opener
     * outputs are skipped with a '0' and a toast; in SMS mode with output 3 as door opener the
     * command is "SmA1101".
     */
    public void all_on_btn_onClick(View view) {
        save_latest_input_output_state();
        String msg = PlatformPrifix + 'A';
        for (int i = 0; i < OUTPUT_COUNT; i++)
            if (OutputState[i].DoorOpener.getState() != 1) {
                OutputState[i].setState(1);
                msg += '1';
            } else {
                msg += '0';
                toast("خروجی " + Integer.toString(i + 1) + "در مود درباز کن است و عمل نخواهد کرد.");
            }
        msgbox_for_send_msg(Setting[0].getText().toString(), msg, "روشن کردن همه خروجی ها", WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY, LATEST_VIEW_STATE);
    }

    /**
     * Same command letter as all_on with four zeros, "SmA0000" in SMS mode; door-opener outputs
     * are switched off on screen too.
     */
    public void all_off_btn_onClick(View view) {
        save_latest_input_output_state();
        for (int i = 0; i < OUTPUT_COUNT; i++)
            OutputState[i].setState(0);
        msgbox_for_send_msg(Setting[0].getText().toString(), PlatformPrifix + "A0000", "خاموش کردن همه خروجی ها", WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY, LATEST_VIEW_STATE);
    }

    /**
     * Refuses when any output is unknown (-1); otherwise each toggle gives one digit, so outputs
     * on, off, off, on send "SmA1001". No snapshot is taken, so a "no" restores the last saved
     * snapshot.
     */
    public void send_all_btn_onClick(View view) {
        String msg = PlatformPrifix + 'A';
        for (int i = 0; i < OUTPUT_COUNT; i++)
            if (OutputState[i].getState() == -1) {
                toast("هیچکدام از خروجی ها نباید در وضعیت نامعلوم باشد.");
                return;
            }
        for (int i = 0; i < OUTPUT_COUNT; i++)
            if (OutputState[i].getState() == 0)
                msg += '0';
            else
                msg += '1';
        msgbox_for_send_msg(Setting[0].getText().toString(), msg, "تنظیم خروجی ها", WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY, LATEST_VIEW_STATE);
    }

    public void setting_btn_onClick(View view) {
        showSettingDialog();
    }

    public void output1_send_btn_onClick(View view) {
        change_individual_output_state("1", OutputState[0]);
    }

    public void output2_send_btn_onClick(View view) {
        change_individual_output_state("2", OutputState[1]);
    }

    public void output3_send_btn_onClick(View view) {
        change_individual_output_state("3", OutputState[2]);
    }

    public void output4_send_btn_onClick(View view) {
        change_individual_output_state("4", OutputState[3]);
    }

    /**
     * Phone restore asks a second question before loading saved panel state from preferences;
     * device restore sends an "S" status request whose reply repaints the panel.
     */
    public void restore_btn_onClick(View view) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle("پیام").setMessage("مایلید وضعیت از کجا بازیابی شود؟");
        alertBuilder.setPositiveButton("گوشی", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("پیام").setMessage("آیا وضعیت ورودی و خروجی ها نیز بازیابی شوند؟");
                alertBuilder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retrierveInputOutputPref(PHONE);
                    }
                });

                alertBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertBuilder.show();
            }
        });

        alertBuilder.setNegativeButton("دستگاه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                retrierveInputOutputPref(DEVICE);
            }
        });

        alertBuilder.show();

    }

    public void contact_btn_onClick(View view) {
        showContactListDialog();
    }

    /**
     * Selecting internet builds the client the first time; initilaizeMqtt shows a warning and
     * leaves myMqtt null when serial or password is empty.
     */
    public void internetPlatform_onClick(View view) {
        setInternetPlatform(internetPlatformRadioBtn.isChecked());
        if (myMqtt == null) {
            initilaizeMqtt();
        }
    }

    public void smsPlatform_onClick(View view) {
        setInternetPlatform(!smsPlatformRadioBtn.isChecked());
    }

    /**
     * Splits TimingCommandTime into fields: 3725 s gives 3725 / 3600 = 1 h, remainder 125 gives 2
     * min and 5 s. TimingCommandFlg makes the output send buttons issue timed commands until
     * cancel clears it.
     */
    public void timing_command_btn_onClick(View view) {

        int hour = TimingCommandTime / 3600;
        int assist = TimingCommandTime % 3600;
        int min = assist / 60;
        int sec = assist % 60;

        timing_command_hour.setText(Integer.toString(hour));
        timing_command_min.setText(Integer.toString(min));
        timing_command_sec.setText(Integer.toString(sec));

        TimingCommandFlg = true;
        set_view_state(ENABLE_TIMING_COMMAND_VIEW);

    }

    /**
     * DISABLE_TIMING_COMMAND_VIEW also persists TimingCommandTime before the flag is cleared.
     */
    public void timing_command_cancel_btn_onClick(View view) {
        set_view_state(DISABLE_TIMING_COMMAND_VIEW);
        TimingCommandFlg = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void output_panel_ok_btn_onClick(View view) {
        // Clearing the flag first lets the status reply to this command update the panel.
        ClearWaitForUserAction();
        // Validation: no unknown input setting or door-opener state, and an output cannot be a
        // door opener while its input has box 0 or box 3 checked.
        for (int out = 0; out < OUTPUT_COUNT; out++)
            for (int setting = 0; setting < INPUT_SETTING_COUNT; setting++)
                if (InputSetting[out][setting].getState() == -1) {
                    MsgBox("اخطار", "وضعیت همه ورودی ها را مشخص نمایید.");
                    return;
                }
        for (int index = 0; index < OUTPUT_COUNT; index++)
            if (OutputState[index].DoorOpener.getState() == -1) {
                MsgBox("اخطار", "وضعیت همه خروجی ها را مشخص نمایید.");
                return;
            }
        for (int i = 0; i < INPUT_COUNT; i++)
            if ((InputSetting[i][0].getState() == 1 || InputSetting[i][3].getState() == 1) && OutputState[i].DoorOpener.getState() == 1) {
                MsgBox("اخطار", "خروجی " + (i + 1) + "وابسته به ورودی تعریف شده است و نمی تواند در باز کن تنظیم شود");
                return;
            }
        set_view_state(DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW);
        String output_pulse_width = "";
        // Builds prefix + 'a' + one call digit per input + one mode digit per output + a space-led
        // pulse width per output + a trailing space. In SMS mode, InputSetting[0][2] checked and
        // output 2 as door opener give "Sma2000" + "0300" + " 0 3 0 0" + " ".
        String msg = PlatformPrifix + 'a';

        // Manage call setting
        for (int index = 0; index < INPUT_COUNT; index++)
            if (InputSetting[index][2].getState() == 1)
                msg = msg + '2';
            else if (InputSetting[index][1].getState() == 1)
                msg = msg + '1';
            else if (InputSetting[index][0].getState() == 1 || InputSetting[index][3].getState() == 1)
                msg = msg + '1';
            else
                msg = msg + '0';

        // Manage output configuration
        for (int index = 0; index < OUTPUT_COUNT; index++) {
            String thisPulseW = " 0";
            if (InputSetting[index][3].getState() == 1)
                msg = msg + '2';
            else if (InputSetting[index][0].getState() == 1)
                msg = msg + '1';
            else if (OutputState[index].DoorOpener.getState() == 1) {
                msg = msg + DOOR_OPENER_TIME;
                thisPulseW = " " + DOOR_OPENER_TIME;
            } else
                msg = msg + '0';
            output_pulse_width += thisPulseW;
        }
        msg = msg + output_pulse_width + " ";
        manageDeviceCommands(msg, "تنظیم دستگاه");
        // The panel shows unknown (-1) until the device reply repaints it.
        set_view_state(WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY);
    }

    public void output_panel_cancel_btn_onClick(View view) {
        // Restore the snapshot first, then leave edit mode; the second call only changes layout
        // and enable flags, so the restored states survive.
        set_view_state(LATEST_VIEW_STATE);
        set_view_state(DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW);
    }

    // Misc
    private static void showCountDownTimerDialog(String command) {
        // DownTimer gets the dialog, the 60 s length, a 1 s tick and its failure and success
        // texts. The key listener returns true for every key, so back only closes the dialog after
        // the user confirms.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Light_Panel);
        dialog.setContentView(R.layout.count_down_timer);
        dialog.show();
        TextView request_name = dialog.findViewById(R.id.count_down_timer_request_name);
        ProgressBar bar = dialog.findViewById(R.id.count_down_timer_progress_bar);
        downTimer = new DownTimer(dialog, WAIT_FOR_DEVICE_RESPONCE, 1000, "پاسخی از دستگاه دریافت نشد!دوباره سعی نمایید", "پاسخ دریافت شد");
        request_name.setText(command);
        downTimer.StartTimer();

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setTitle("پیام").setMessage("فرمان ارسال شده است و اجرای آن در پس زمینه ادامه خواهد یافت.دیالوگ بسته شود؟");
                    alertBuilder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface alertdialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertBuilder.setNegativeButton("خیر", null);
                    alertBuilder.show();
                }
                return true;
            }
        });
    }

    private void showAppSettingDialog() {

        Dialog dialog = new Dialog(context);
        EditTextWithUpdateListener setting[] = new EditTextWithUpdateListener[12];
        dialog.setTitle("تنظیمات برنامه");
        // Both layouts must provide the same twelve field ids and status boxes, because all are
        // looked up and used whatever the platform.
        if (InternetPlatform)
            dialog.setContentView(R.layout.mqtt_setting_dialog);
        else
            dialog.setContentView(R.layout.sms_setting_dialog);
        setting[0] = dialog.findViewById(R.id.setting_dialog_setting1);
        setting[0].myStatus = dialog.findViewById(R.id.setting_dialog_setting1_status);
        setting[1] = dialog.findViewById(R.id.setting_dialog_setting2);
        setting[1].myStatus = dialog.findViewById(R.id.setting_dialog_setting2_status);
        setting[2] = dialog.findViewById(R.id.setting_dialog_setting3);
        setting[2].myStatus = dialog.findViewById(R.id.setting_dialog_setting3_status);
        setting[3] = dialog.findViewById(R.id.setting_dialog_setting4);
        setting[3].myStatus = dialog.findViewById(R.id.setting_dialog_setting4_status);
        setting[4] = dialog.findViewById(R.id.setting_dialog_setting5);
        setting[4].myStatus = dialog.findViewById(R.id.setting_dialog_setting5_status);
        setting[5] = dialog.findViewById(R.id.setting_dialog_setting6);
        setting[5].myStatus = dialog.findViewById(R.id.setting_dialog_setting6_status);
        setting[6] = dialog.findViewById(R.id.setting_dialog_setting7);
        setting[6].myStatus = dialog.findViewById(R.id.setting_dialog_setting7_status);
        setting[7] = dialog.findViewById(R.id.setting_dialog_setting8);
        setting[7].myStatus = dialog.findViewById(R.id.setting_dialog_setting8_status);
        setting[8] = dialog.findViewById(R.id.setting_dialog_setting9);
        setting[8].myStatus = dialog.findViewById(R.id.setting_dialog_setting9_status);
        setting[9] = dialog.findViewById(R.id.setting_dialog_setting10);
        setting[9].myStatus = dialog.findViewById(R.id.setting_dialog_setting10_status);
        setting[10] = dialog.findViewById(R.id.setting_dialog_setting11);
        setting[10].myStatus = dialog.findViewById(R.id.setting_dialog_setting11_status);
        setting[11] = dialog.findViewById(R.id.setting_dialog_setting12);
        setting[11].myStatus = dialog.findViewById(R.id.setting_dialog_setting12_status);

        // Dialog buttons
        ImageButton setting_dialog_apply_setting_btn = dialog.findViewById(R.id.setting_dialog_apply_setting_btn);
        ImageButton setting_dialog_restor_btn = dialog.findViewById(R.id.setting_dialog_restor_btn);
        ImageView setting_dialog_change_device_pass_btn = dialog.findViewById(R.id.setting_dialog_change_pass_btn);
        Button setting_dialog_ussd_btn = dialog.findViewById(R.id.setting_dialog_ussd_btn);
        CheckBox setting_dialog_auto_pass_chekbox = dialog.findViewById(R.id.setting_dialog_auto_pass_chekbox);

        // Initialization
        for (int index = 0; index < 12; index++)
            setting[index].setMembers(Setting[index]);

        setting_dialog_auto_pass_chekbox.setChecked(AutoPassFill);

        setting_dialog_apply_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only edited (status 0) phone-stored entries are copied back into Setting and the
                // dialog copy marked 1; something_changed avoids a preferences write when nothing
                // was edited.
                boolean something_changed = false;
                for (int i = 0; i < 12; i++)
                    if ((setting[i].myStatus.getState() == 0) && (setting[i].mySaveLoction == EditTextWithUpdateListener.IN_PHONE)) {
                        Setting[i].setMembers(setting[i]);
                        setting[i].myStatus.setState(1);
                        something_changed = true;
                    }
                if (something_changed)
                    save_preference(Setting, SETTING_PREF, PHONE);
            }
        });

        setting_dialog_restor_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blanks both copies and reloads the saved text, discarding unsaved edits; the
                // auto-password flag is reloaded and shown as well.
                clear_preference(setting);
                clear_preference(Setting);
                retrieve_preference(Setting, SETTING_PREF, PHONE);
                for (int index = 0; index < 12; index++)
                    setting[index].setMembers(Setting[index]);
                retrieve_preference(null, AUTOPASSFILL_PREF, PHONE);
                setting_dialog_auto_pass_chekbox.setChecked(AutoPassFill);
                toast("بازیابی تنظیمات با موفقیت انجام شد");
            }
        });

        setting_dialog_change_device_pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPassDialog();
            }
        });

        setting_dialog_auto_pass_chekbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox takes effect at once and is saved at once, independent of the apply
                // button.
                AutoPassFill = isChecked;
                save_preference(null, AUTOPASSFILL_PREF, PHONE);
            }
        });

        setting_dialog_ussd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends prefix + 'G' + the stored USSD code text through the normal command queue.
                String msg = PlatformPrifix + 'G' + Setting[2].getText().toString();
                manageDeviceCommands(msg, "اجرای فرمان USSD");
            }
        });

        dialog.show();

    }

    private void showPassDialog() {

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.pass_dialog);
        dialog.setTitle("تغییر رمز دستگاه");
        dialog.show();
        EditText device_pass = dialog.findViewById(R.id.pass_dialog_device_pass);
        EditText device_pass_confirm = dialog.findViewById(R.id.pass_dialog_device_pass_confirm);
        EditText device_pass_current = dialog.findViewById(R.id.pass_dialog_device_pass_current);
        Button send_btn = dialog.findViewById(R.id.pass_dialog_pass_save_btn);
        Button cancel_btn = dialog.findViewById(R.id.pass_dialog_cancel_btn);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new password must match its confirmation and be exactly four characters. It
                // waits in Setting[TEMP_DEVICE_PASS] and goes out as current password + prefix +
                // 'Z' + new password, so the old password authenticates the change.
                String new_pass = device_pass.getText().toString();
                String confirm = device_pass_confirm.getText().toString();
                if (new_pass.equals(confirm))
                    if (new_pass.length() == 4) {
                        Setting[TEMP_DEVICE_PASS].setText(new_pass);
                        request_device_tosave(Setting[TEMP_DEVICE_PASS], "تغییر رمز دستگاه", device_pass_current.getText().toString());
                        dialog.cancel();
                    } else
                        toast("رمز جدید باید چهار رقمی باشد!دوباره تلاش کنید");
                else
                    toast("دو مقدار وارد شده با هم برابر نیستند!دوباره تلاش کنید");
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    private void showContactListDialog() {

        // Single-element array so the anonymous listeners can change the flag.
        final boolean contacts_device_retrieved[] = {false};
        final EditTextWithUpdateListener contact_backup[] = new EditTextWithUpdateListener[CONTACT_COUNT];

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.contac_list);
        dialog.setTitle("دفترچه تلفن");
        dialog.show();

        // Values are copied out before the static Contact slots are repointed at the dialog rows,
        // then copied back; from here on the Contact array refers to the dialog's views.
        for (int i = 0; i < CONTACT_COUNT; i++) {
            contact_backup[i] = new EditTextWithUpdateListener(context);
            contact_backup[i].setMembers(Contact[i]);
        }

        Contact[0] = dialog.findViewById(R.id.contact_list_row1);
        Contact[0].myStatus = dialog.findViewById(R.id.contact_list_row1_status);
        Contact[1] = dialog.findViewById(R.id.contact_list_row2);
        Contact[1].myStatus = dialog.findViewById(R.id.contact_list_row2_status);
        Contact[2] = dialog.findViewById(R.id.contact_list_row3);
        Contact[2].myStatus = dialog.findViewById(R.id.contact_list_row3_status);
        Contact[3] = dialog.findViewById(R.id.contact_list_row4);
        Contact[3].myStatus = dialog.findViewById(R.id.contact_list_row4_status);
        Contact[4] = dialog.findViewById(R.id.contact_list_row5);
        Contact[4].myStatus = dialog.findViewById(R.id.contact_list_row5_status);

        ImageButton apply_btn = dialog.findViewById(R.id.contact_list_apply_btn);
        ImageButton retrieve = dialog.findViewById(R.id.contact_list_retrieve_btn);

        for (int i = 0; i < CONTACT_COUNT; i++)
            Contact[i].setMembers(contact_backup[i]);

        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes edited rows to preferences and, because the location is DEVICE, sends a P
                // or E command for each edited device-stored row.
                save_preference(Contact, CONTACT_PREF, DEVICE);
            }
        });

        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("پیام").setMessage("مایلید وضعیت از کجا بازیابی شود؟");
                alertBuilder.setPositiveButton("گوشی", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Phone restore reloads saved numbers; device restore blanks the rows and
                        // sends a "B" request whose reply fills them through check_mesage.
                        clear_preference(Contact);
                        retrieve_preference(Contact, CONTACT_PREF, PHONE);
                    }
                });

                alertBuilder.setNegativeButton("دستگاه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clear_preference(Contact);
                        retrieve_preference(Contact, CONTACT_PREF, DEVICE);
                        contacts_device_retrieved[0] = true;
                    }
                });

                alertBuilder.show();

            }
        });

        // After a device restore, cancelling the dialog stores the received numbers on the phone:
        // statuses are forced to 0 so save_preference writes every row, then set to 1 by hand
        // because save_preference only resets IN_PHONE entries and contacts are IN_DEVICE.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                       @Override
                                       public void onCancel(DialogInterface dialogInterface) {
                                           if (contacts_device_retrieved[0]) {
                                               for (int i = 0; i < CONTACT_COUNT; i++)
                                                   Contact[i].myStatus.setState(0);
                                               save_preference(Contact, CONTACT_PREF, PHONE);
                                               for (int i = 0; i < CONTACT_COUNT; i++)
                                                   Contact[i].myStatus.setState(1);
                                           }
                                       }
                                   }
        );
    }

    private void showSettingDialog() {

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.setting_dialog);
        dialog.setTitle("تنظیمات");
        dialog.show();
        ImageButton appSettingBtn = dialog.findViewById(R.id.app_setting_btn);
        ImageButton deviceSettingBtn = dialog.findViewById(R.id.device_setting_btn);

        appSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showAppSettingDialog();
            }
        });

        deviceSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot before entering edit mode so the panel cancel button can restore it.
                save_latest_input_output_state();
                dialog.cancel();
                set_view_state(ENABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW);
            }
        });

    }

    // Messaging methods
    private static void show_send_msg_dialog(final String msg, final String msg_name) {
        show_send_msg_dialog(msg, msg_name, null);
    }

    /**
     * A null currentDevicePass means ask the user: a four-character entry is prefixed to the
     * command and sent, anything else cancels the dialog and so runs the cancel listener. A given
     * password must also be four characters or nothing is sent.
     */
    private static void show_send_msg_dialog(final String msg, final String msg_name, String currentDevicePass) {

        if (currentDevicePass == null) {

            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.send_msg_dialog);
            dialog.show();
            final EditText device_pass = dialog.findViewById(R.id.send_msg_dialog_device_pass);
            Button send_msg_btn = dialog.findViewById(R.id.send_msg_dialog_send_btn);
            Button cancel_btn = dialog.findViewById(R.id.send_msg_dialog_cancel_btn);
            // closed without sending: drop this command and go on with the next queued one
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    DownTimer.multiCommandManager();
                }
            });

            send_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String pass_msg = device_pass.getText().toString();
                    if (pass_msg.length() == 4) {
                        pass_msg = pass_msg + msg;
                        send_msg(pass_msg, msg_name);
                        dialog.dismiss();
                    } else {
                        toast("فرایند با خطا مواجه شد.");
                        dialog.cancel();
                    }
                }
            });

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

        } else if (currentDevicePass.length() == 4) {
            send_msg(currentDevicePass + msg, msg_name);
        } else
            toast("فرایند با خطا مواجه شد");
    }

    // broadcast receiver class

    public static class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // With no device number stored no reply can be matched, so every SMS is ignored.
            if (Setting[0].getText().toString().equals(""))
                return;

            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            String str = "";
            if (bundle != null) {
                // pdus holds one raw PDU per segment; each is parsed and checked separately, so
                // each segment's body reaches check_mesage on its own.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    str += PlatformPrifix + "S from ";
                    str += msgs[i].getOriginatingAddress();
                    str += " : ";
                    str += msgs[i].getMessageBody().toString();
                    str += "\n";

                    // The stored number minus its first character must end the sender address, so
                    // a sender with a different leading prefix before the same digits still
                    // matches; a one-character stored number leaves nothing to match and is
                    // skipped.
                    String ph_txt = Setting[0].getText().toString().substring(1);
                    String sender = msgs[i].getOriginatingAddress();
                    if (!ph_txt.isEmpty() && sender != null && sender.endsWith(ph_txt)) {
                        // A matching SMS stops the reply countdown before parsing; the catch
                        // covers a downTimer that was never created.
                        try {
                            downTimer.StopTimer();
                        } catch (Exception e) {
                        }
                        String msg = msgs[i].getMessageBody().toString();
                        check_mesage(msg);
                    }
                }

            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityIsUp = 1;

        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                toast("پيام ارسال شد. منتظر تاييد از سمت دستگاه");
            }

        };

        deliveredReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A delivery report toasts; any other action cancels the reply countdown with a
                // failure text.
                if (intent.getAction().toString().equals(PlatformPrifix + "s_delivered"))
                    toast("پیام به دستگاه رسید");
                else
                    downTimer.CancelTimer("ارسال پیام به دستگاه موفقیت آمیز نبود!دوباره تلاش کنید");
            }

        };

        // Actions use the prefix current at this moment, the same prefix send_msg puts in its sent
        // and delivered intents.
        registerReceiver(sentReceiver, new IntentFilter(PlatformPrifix + "s_sent"));
        registerReceiver(deliveredReceiver, new IntentFilter(PlatformPrifix + "s_delivered"));
        // SMS_RECEIVED is accepted only from senders holding BROADCAST_SMS, a permission held by
        // the system telephony stack.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), Manifest.permission.BROADCAST_SMS, null);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the three receivers registered in onStart.
        unregisterReceiver(sentReceiver);
        unregisterReceiver(deliveredReceiver);
        unregisterReceiver(smsReceiver);
    }

    // Main activity methods

    public static void PrepareMsg(final String txt_msg, final String msg_name) {

        // Prefix the stored device password, or ask the user for it
        if (AutoPassFill) {
            // With auto-fill on, the stored password is prepended directly, a four-digit password
            // followed by "SmO21" for instance; otherwise the password dialog builds the same
            // string from user input.
            String msg = Setting[DEVICE_PASS].getText().toString() + txt_msg;
            send_msg(msg, msg_name);
        } else
            show_send_msg_dialog(txt_msg, msg_name);
    }

    private static void send_msg(String msg, String msg_name) {

        // MQTT mode publishes to PubTopic, which is "Top" + serial; SMS mode sends to the stored
        // number with sent and delivered broadcasts handled by onStart's receivers. The countdown
        // dialog opens afterwards in both modes, even when sending threw.
        if (InternetPlatform)
            myMqtt.publishMessage(PubTopic, msg);
        else
            try {

                String phoneNo = Setting[0].getText().toString();

                Intent intent = new Intent(PlatformPrifix + "s_sent");

                // Both PendingIntents use request code 0 and flags 0; their different actions keep
                // them apart.
                PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                Intent deliveryIntent = new Intent(PlatformPrifix + "s_delivered");

                PendingIntent deliverIntent = PendingIntent.getBroadcast(context, 0, deliveryIntent, 0);

                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(phoneNo, null, msg, sentIntent, deliverIntent);

            } catch (Exception ex) {
                toast(ex.getMessage().toString());
                ex.printStackTrace();
            }

        showCountDownTimerDialog(msg_name);
    }

    /**
     * Cuts x into size-long chunks with a shorter last one: "abcde" with 2 gives "ab", "cd", "e",
     * and the reply parsers use size 1 for one digit per channel. Null or a non-positive size
     * returns null; an empty string returns an empty array.
     */
    public static String[] splitByNumber(String x, int size) {

        if (x == null || size <= 0) {
            return null;
        }

        int chunks = x.length() / size + ((x.length() % size > 0) ? 1 : 0);

        String[] arr = new String[chunks];

        for (int i = 0, j = 0, l = x.length(); i < l; i += size, j++) {
            arr[j] = x.substring(i, Math.min(l, i + size));
        }

        return arr;
    }

    /**
     * Text containing "#ERROR#" only toasts. Otherwise '*', spaces and '=' become '#', the result
     * must start and end with '#', and split gives an empty field 0, the reply letter in field 1
     * and data after. "*O*x*OK*1010*" becomes "#O#x#OK#1010#", splitting into 5 fields with "1010"
     * in field 4.
     */
    public static void check_mesage(String msg) {

        if (msg.contains("#ERROR#")) {
            toast("خطا در فرمت فرمان ارسالی");
            return;
        } else msg = msg.replace('*', '#').replace(' ', '#').replace('=', '#');

        if (!(msg.startsWith("#") && msg.endsWith("#")))
            return;
        String[] response = msg.split("#");

        switch (response[1]) {
            // Single-output ("O") and all-output ("A") replies carry the four output digits in
            // field 4, so "1010" switches outputs 1 and 3 on and 2 and 4 off.
            case "O": {
                if ((response.length != 5) && (!response[3].equals("OK")))
                    return;
                deviceOutputStatusResponse(response[4]);
                break;
            }
            case "A": {
                if ((response.length != 5) && (!response[3].equals("OK")))
                    return;
                deviceOutputStatusResponse(response[4]);
                break;
            }
            // Field 6 is the password the device now uses. It becomes the stored password only
            // when it equals the value requested in Setting[TEMP_DEVICE_PASS]; otherwise a box
            // shows it so the user can note it.
            case "Z": {
                if ((response.length != 7) && (!response[3].equals("OK")))
                    return;
                if (Setting[TEMP_DEVICE_PASS].getText().toString().equals(response[6])) {
                    Setting[DEVICE_PASS].setText(response[6]);
                    toast("رمز دستگاه با موفقیت تغییر کرد");
                } else {
                    MsgBox("اخطار", "رمز دستگاه به " + response[6] + " تغییر کرد که با رمز تایید شده توسط شما همخوانی ندارد. این رمز را یادداشت نمایید و در صورت نیاز مجددا رمز را عوض کنید.");
                }
                break;
            }
            // Field 7 is the 1-based row and field 5 the number, so row "2" updates Contact[1]; a
            // bad row number is caught and reported.
            case "P": {
                if ((response.length != 8) && (!response[3].equals("OK")))
                    return;
                try {
                    updateContactList(Integer.parseInt(response[7]) - 1, response[5]);
                } catch (Exception e) {
                    toast("خطا در پیام دریافتی");
                }
                break;
            }
            case "B": {
                if ((response.length < 4) || (response.length > 9)) {
                    if (!response[3].equals("OK"))
                        return;
                }
                // Fields from 4 onward fill Contact rows 0, 1, 2 and so on in order and mark each
                // one saved.
                for (int i = 4; i < response.length; i++) {
                    Contact[i - 4].setText(response[i]);
                    Contact[i - 4].myStatus.setState(1);
                }
                break;
            }
            case "S": {
                // Status replies are dropped while WaitForUserAction is set.
                if (!WaitForUserAction)
                    deviceStatusResponse(response);
                break;
            }
            default:
                break;
        }
    }

    private static void updateContactList(int base, String value) {
        Contact[base].setText(value);
        Contact[base].myStatus.setState(1);
    }

    /**
     * The switch sets layout visibility and flags, and the loops after it apply them: each
     * *_state_flg writes the given state (-1 is unknown) to every input, setting box, output or
     * the mute toggle, and each *_enable_flg sets enabled on the input setting boxes or the
     * outputs. updateBtn runs on every output in all cases.
     */
    private void set_view_state(int State) {

        boolean input_enable = false;
        boolean output_enable = false;
        int input_setting = -1;
        int input_state = -1;
        int output_state = -1;
        boolean input_state_flg = false;
        boolean output_state_flg = false;
        boolean mute_state_flg = false;
        boolean input_enable_flg = false;
        boolean output_enable_flg = false;
        int mute_state = -1;
        switch (State) {
            // Timing mode hides the input panel and keys and makes the output icons unclickable;
            // State stays ENABLE_TIMING_COMMAND_VIEW so back acts as cancel.
            case ENABLE_TIMING_COMMAND_VIEW: {
                findViewById(R.id.input_panel_layout).setVisibility(View.GONE);
                findViewById(R.id.keys_layout).setVisibility(View.GONE);
                findViewById(R.id.timing_command_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.output1_logo).setClickable(false);
                findViewById(R.id.output2_logo).setClickable(false);
                findViewById(R.id.output3_logo).setClickable(false);
                findViewById(R.id.output4_logo).setClickable(false);
                break;
            }
            case DISABLE_TIMING_COMMAND_VIEW: {
                findViewById(R.id.output1_logo).setClickable(true);
                findViewById(R.id.output2_logo).setClickable(true);
                findViewById(R.id.output3_logo).setClickable(true);
                findViewById(R.id.output4_logo).setClickable(true);
                findViewById(R.id.timing_command_layout).setVisibility(View.GONE);
                findViewById(R.id.input_panel_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.keys_layout).setVisibility(View.VISIBLE);
                State = MAIN_VIEW;
                // Persisting here means the last entered length is reloaded on the next start.
                save_preference(null, TIMINGCOMMAND_PREF, PHONE);
                break;
            }
            // Edit mode enables the input setting boxes and disables the outputs, and CurrentVeiw
            // keeps this code so back leaves edit mode.
            case ENABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW: {
                findViewById(R.id.input_panel_input_settings_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.input_panel_title)).setText("تنظیمات ورودی ها را انجام دهید");
                findViewById(R.id.output_panel_sendsbtn_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.output_panel_door_opener_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.output_panel_key_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.output_panel_title)).setText("درباز کن ها را مشخص کنید");
                findViewById(R.id.communication_platform_layout).setVisibility(View.GONE);
                findViewById(R.id.keys_layout).setVisibility(View.GONE);
                input_state_flg = false;
                input_enable = true;
                input_enable_flg = true;
                output_state_flg = false;
                output_enable = false;
                output_enable_flg = true;
                break;
            }
            case DISABLE_EDIT_INPUT_OUTPUT_SETTING_VIEW: {
                findViewById(R.id.communication_platform_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.input_panel_input_settings_layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.input_panel_title)).setText("پنل ورودی");
                findViewById(R.id.output_panel_sendsbtn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.output_panel_door_opener_layout).setVisibility(View.GONE);
                findViewById(R.id.output_panel_key_layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.output_panel_title)).setText("پنل خروجی");
                findViewById(R.id.keys_layout).setVisibility(View.VISIBLE);
                input_state_flg = false;
                input_enable = false;
                input_enable_flg = true;
                output_state_flg = false;
                output_enable = true;
                output_enable_flg = true;
                State = MAIN_VIEW;
                break;
            }
            // While waiting, all inputs, setting boxes, outputs and the mute toggle show unknown
            // until a reply sets real values; enabled states are left as they were.
            case WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY: {
                input_enable_flg = false;
                output_enable_flg = false;
                input_state_flg = true;
                input_state = -1;
                input_setting = -1;
                output_state_flg = true;
                output_state = -1;
                mute_state_flg = true;
                mute_state = -1;
                State = MAIN_VIEW;
                break;
            }
            case WAIT_FOR_OUTPUT_RESPONSE_ON_MAIN_ACTIVITY: {
                // A single-output command blanks only the outputs.
                output_state_flg = true;
                output_state = -1;
                State = MAIN_VIEW;
                break;
            }
            // Writes the saved snapshot back; no flags are set, so the loops below only refresh
            // the output buttons.
            case LATEST_VIEW_STATE: {
                for (int i = 0; i < INPUT_COUNT; i++)
                    for (int j = 0; j < INPUT_SETTING_COUNT; j++) {
                        InputSetting[i][j].setState(LatestInputSetting[i][j]);
                    }
                for (int i = 0; i < INPUT_COUNT; i++)
                    InputState[i].setState(LatestInputState[i]);
                for (int i = 0; i < OUTPUT_COUNT; i++)
                    OutputState[i].DoorOpener.setState(LatestOutputDoorOpenerState[i]);
                for (int i = 0; i < OUTPUT_COUNT; i++)
                    OutputState[i].setState(LatestOutputState[i]);
                MuteFlagTriState.setState(LatestMuteFlg);
                State = MAIN_VIEW;
                break;
            }
        }
        CurrentVeiw = State;
        for (int i = 0; i < INPUT_COUNT; i++) {
            if (input_state_flg)
                InputState[i].setState(input_state);
            for (int j = 0; j < INPUT_SETTING_COUNT; j++) {
                if (input_enable_flg)
                    InputSetting[i][j].setEnabled(input_enable);
                if (input_state_flg)
                    InputSetting[i][j].setState(input_setting);
            }
        }
        for (int i = 0; i < OUTPUT_COUNT; i++) {
            if (output_state_flg)
                OutputState[i].setState(output_state);
            if (output_enable_flg)
                OutputState[i].setEnabled(output_enable);
            OutputState[i].updateBtn();
        }
        if (mute_state_flg)
            MuteFlagTriState.setState(mute_state);
    }

    public static void toast(String msg) {
        // Shown at the top of the screen; worker threads that call it, such as the wait thread in
        // manageDeviceCommands and the timed-command watcher, prepare a Looper first.
        Toast toast1 = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.TOP, 0, 0);
        toast1.show();
    }

    public static void MsgBox(String title, String msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title).setMessage(msg);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertBuilder.show();
    }

    /**
     * Confirmation before sending: yes queues the command and applies view_after_positive_answer,
     * no applies view_after_negative_answer, which callers set to LATEST_VIEW_STATE to undo
     * toggles changed before asking.
     */
    private void msgbox_for_send_msg(String phone_number, final String msg, final String msg_name, final int view_after_positive_answer, final int view_after_negative_answer) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle("پیام").setMessage("آیا مایلید فرمان به دستگاه ارسال شود");
        alertBuilder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                manageDeviceCommands(msg, msg_name);
                set_view_state(view_after_positive_answer);
            }
        });
        alertBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                set_view_state(view_after_negative_answer);
            }
        });
        alertBuilder.show();
    }

    // Misc methods
    private static void save_latest_input_output_state() {

        for (int index = 0; index < INPUT_COUNT; index++) {
            LatestInputState[index] = InputState[index].getState();
            for (int setting = 0; setting < INPUT_SETTING_COUNT; setting++)
                LatestInputSetting[index][setting] = InputSetting[index][setting].getState();
        }

        for (int index = 0; index < OUTPUT_COUNT; index++) {
            LatestOutputState[index] = OutputState[index].getState();
            LatestOutputDoorOpenerState[index] = OutputState[index].DoorOpener.getState();
        }
        LatestMuteFlg = MuteFlagTriState.getState();
    }

    /**
     * These four cases never read the array, so null is passed; only the DEVICE branch at the end
     * of save_preference reads it.
     */
    private void saveInputOutputPref(String saveLocation) {
        save_preference(null, INPUT_STATE_PREF, saveLocation);
        save_preference(null, INPUT_SETTING_PREF, saveLocation);
        save_preference(null, OUTPUT_STATE_PREF, saveLocation);
        save_preference(null, OUTPUT_SETTING_PREF, saveLocation);
    }

    /**
     * Every value is stored as the marker "###XXXZZZ" plus its text, and getRetrievedValue treats
     * entries without the marker as missing. For SETTING and CONTACT only status-0 entries are
     * written; phone-stored ones are then marked 1, while device-stored ones stay 0 so the DEVICE
     * pass below still sends them.
     */
    private void save_preference(EditTextWithUpdateListener preference[], String preference_name, String save_location) {

        // Save
        if (pref == null)
            pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        switch (preference_name) {
            case SETTING_PREF:
            case CONTACT_PREF: {
                // A failure on one entry is logged and the loop goes on to the next.
                for (int index = 0; index < preference.length; index++)
                    try {
                        if (preference[index].myStatus.getState() == 0) {
                            String preference_id = preference_name + Integer.toString(index);
                            editor.putString(preference_id, "###XXXZZZ" + preference[index].getText().toString());
                            if (preference[index].mySaveLoction == EditTextWithUpdateListener.IN_PHONE)
                                preference[index].myStatus.setState(1);
                        }
                    } catch (Exception e) {
                        Log.d("e", "save_preferenc");
                    }
                break;
            }
            case PLATFORM_PREF: {
                editor.putString(PLATFORM_PREF, "###XXXZZZ" + Boolean.toString(InternetPlatform));
                break;
            }
            case AUTOPASSFILL_PREF: {
                editor.putString(AUTOPASSFILL_PREF, "###XXXZZZ" + Boolean.toString(AutoPassFill));
                break;
            }
            case TIMINGCOMMAND_PREF: {
                editor.putString(TIMINGCOMMAND_PREF, "###XXXZZZ" + Integer.toString(TimingCommandTime));
                break;
            }
            case INPUT_STATE_PREF: {
                for (int index = 0; index < INPUT_COUNT; index++)
                    editor.putString(INPUT_STATE_PREF + Integer.toString(index), "###XXXZZZ" + Integer.toString(InputState[index].getState()));
                break;
            }
            case INPUT_SETTING_PREF: {
                for (int input = 0; input < INPUT_COUNT; input++)
                    for (int setting = 0; setting < INPUT_SETTING_COUNT; setting++)
                        editor.putString(INPUT_SETTING_PREF + Integer.toString(input) + "_" + Integer.toString(setting), "###XXXZZZ" + Integer.toString(InputSetting[input][setting].getState()));
                break;
            }
            case OUTPUT_STATE_PREF: {
                for (int index = 0; index < OUTPUT_COUNT; index++)
                    editor.putString(OUTPUT_STATE_PREF + Integer.toString(index), "###XXXZZZ" + Integer.toString(OutputState[index].getState()));
                break;
            }
            case OUTPUT_SETTING_PREF: {
                for (int index = 0; index < OUTPUT_COUNT; index++)
                    editor.putString(OUTPUT_SETTING_PREF + Integer.toString(index), "###XXXZZZ" + Integer.toString(OutputState[index].DoorOpener.getState()));
                break;
            }
        }
        // apply writes to disk asynchronously; reads through the same SharedPreferences object
        // already see the new values.
        editor.apply();
        // Send to device
        if (save_location == DEVICE) {
            for (int i = 0; i < preference.length; i++)
                if ((preference[i].myStatus.getState() == 0) && (preference[i].mySaveLoction == EditTextWithUpdateListener.IN_DEVICE))
                    request_device_tosave(preference[i], "ذخیره تنظیمات در دستگاه");
        }

    }

    private void retrierveInputOutputPref(final String saveLocation) {

        if (saveLocation == PHONE) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("اخطار").setMessage("وضعیت ورودی ها و خروجی ها از گوشی بازیابی خواهند شد و ممکن است با وضعیت واقعی دستگاه متفاوت باشند. ادامه می دهید؟");
            alertBuilder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    retrieveInputOutputState();
                }
            });

            alertBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertBuilder.show();

        } else if (saveLocation == DEVICE) {
            // The panel goes unknown first, then an "S" status request is queued; its reply is
            // applied by deviceStatusResponse.
            set_view_state(WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY);
            manageDeviceCommands(PlatformPrifix + "S", "بازیابی وضعیت دستگاه");
        }
    }

    /**
     * Reads through the pref field, which initialize sets just before the first call. Missing or
     * unmarked entries load as -1, so a first start shows every input and output unknown; the
     * final snapshot makes LATEST_VIEW_STATE return to this loaded state.
     */
    private void retrieveInputOutputState() {
                    String retrieved;
                    for (int i = 0; i < INPUT_COUNT; i++) {
                        for (int j = 0; j < INPUT_SETTING_COUNT; j++) {
                            retrieved = pref.getString(INPUT_SETTING_PREF + i + "_" + j, null);
                            InputSetting[i][j].setState(Integer.parseInt(getRetrievedValue(retrieved, "-1")));
                        }

                        retrieved = pref.getString(INPUT_STATE_PREF + i, null);
                        InputState[i].setState(Integer.parseInt(getRetrievedValue(retrieved, "-1")));
                    }

                    for (int i = 0; i < OUTPUT_COUNT; i++) {
                        retrieved = pref.getString(OUTPUT_SETTING_PREF + i, null);
                        OutputState[i].DoorOpener.setState(Integer.parseInt(getRetrievedValue(retrieved, "-1")));

                        retrieved = pref.getString(OUTPUT_STATE_PREF + i, null);
                        OutputState[i].setState(Integer.parseInt(getRetrievedValue(retrieved, "-1")));
                    }
                    save_latest_input_output_state();
    }

    /**
     * Strips the marker from a stored value; a null value lands in the catch, so absent keys and
     * unmarked text both give returnOnUnsuccess. "###XXXZZZ1" gives "1", null gives the fallback.
     */
    private String getRetrievedValue(String retrieved, String returnOnUnsuccess) {

        try {
            if (retrieved.contains("###XXXZZZ"))
                return retrieved.replace("###XXXZZZ", "");
            else
                return returnOnUnsuccess;
        } catch (Exception e) {
            return returnOnUnsuccess;
        }
    }

    /**
     * Opens the same "MyPref" file through the application context, so it works before the pref
     * field is set. PHONE reads back what save_preference wrote; any other location handles only
     * CONTACT_PREF, by queueing a "B" request.
     */
    private void retrieve_preference(EditTextWithUpdateListener preference[], final String preference_name, String retrieve_location) {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String retrieved;
        if (retrieve_location == PHONE) {
            switch (preference_name) {
                case SETTING_PREF:
                case CONTACT_PREF: {
                    // A missing entry becomes empty text and is still marked 1; an exception
                    // blanks the text and leaves the status as it was.
                    for (int i = 0; i < preference.length; i++) {
                        try {
                            String preference_id = preference_name + Integer.toString(i);
                            retrieved = pref.getString(preference_id, null);
                            preference[i].setText(getRetrievedValue(retrieved, ""));
                            preference[i].myStatus.setState(1);
                        } catch (Exception e) {
                            preference[i].setText("");
                        }
                    }
                    break;
                }
                case PLATFORM_PREF: {
                    try {
                        retrieved = pref.getString(preference_name, null);
                        InternetPlatform = Boolean.parseBoolean(getRetrievedValue(retrieved, "false"));
                    } catch (Exception e) {
                        InternetPlatform = false;
                    }
                    // Re-applies the platform to the radio buttons and prefix, which also writes
                    // the value back to preferences.
                    setInternetPlatform(InternetPlatform);
                    break;
                }
                case AUTOPASSFILL_PREF: {
                    try {
                        retrieved = pref.getString(preference_name, null);
                        AutoPassFill = Boolean.parseBoolean(getRetrievedValue(retrieved, "false"));
                    } catch (Exception e) {
                        AutoPassFill = false;
                    }
                    break;
                }
                case TIMINGCOMMAND_PREF: {
                    try {
                        retrieved = pref.getString(preference_name, null);
                        // Absent or unmarked values fall back to 3600 s, and unparsable text is
                        // caught with the same fallback.
                        String value = getRetrievedValue(retrieved, null);
                        if (value != null)
                            TimingCommandTime = Integer.parseInt(value);
                        else
                            TimingCommandTime = TIMING_COMMAND_DEFAULT_VALUE;
                    } catch (Exception e) {
                        TimingCommandTime = TIMING_COMMAND_DEFAULT_VALUE;
                    }
                    break;
                }
            }
        } else {
            switch (preference_name) {
                case CONTACT_PREF: {
                    manageDeviceCommands(PlatformPrifix + "B", "بازیابی دفترچه تلفن دستگاه");
                    break;
                }

            }
        }
    }

    /**
     * Blank text and status 0 mark each entry as edited, so a later save or device send would
     * include it unless it is reloaded first.
     */
    private void clear_preference(EditTextWithUpdateListener preference[]) {
        for (int i = 0; i < preference.length; i++) {
            preference[i].setText("");
            preference[i].myStatus.setState(0);
        }
    }

    private void request_device_tosave(EditTextWithUpdateListener parameter, String msg_name) {
        request_device_tosave(parameter, msg_name, null);
    }

    /**
     * Turns one field into a device command according to its myType; the USSD type and any other
     * type send nothing here.
     */
    private void request_device_tosave(EditTextWithUpdateListener parameter, String msg_name, String currentDevicePass) {

        int type = parameter.myType;
        String msg;
        switch (type) {
            case EditTextWithUpdateListener.DEVICE_PASS: {
                show_send_msg_dialog(PlatformPrifix + "Z" + parameter.getText().toString(), "تغییر رمز دستگاه", currentDevicePass);
                break;
            }
            case EditTextWithUpdateListener.DEVICE_USSD_CODE:
                break;
            case EditTextWithUpdateListener.DEVICE_CONTACT_NUMBER: {
                String my_name = parameter.myName;
                // The row number is the text after '_' in myName, so "DeviceContactList_3" gives
                // "3". More than nine characters sends prefix + 'P' + row + number, an empty field
                // sends prefix + 'E' + row, and one to nine characters are refused.
                String row_num = my_name.substring(my_name.indexOf("_") + 1);
                String ph = parameter.getText().toString();
                if (ph.length() > 9) {
                    msg = PlatformPrifix + "P" + row_num + ph;
                    manageDeviceCommands(msg, "ذخیره شماره تلفن در دستگاه: ردیف " + row_num);
                } else if (ph.length() == 0) {
                    msg = PlatformPrifix + "E" + row_num;
                    manageDeviceCommands(msg, "حذف تلفن از دستگاه: ردیف " + row_num);
                } else {
                    toast("شماره تلفن نمی تواند کمتر از 9 رقم باشد!");
                }
                break;
            }
        }
    }

    /**
     * Three modes: a timed command while TimingCommandFlg is set, a door-opener pulse when the
     * output's opener state is 1, otherwise a plain on/off command after confirmation.
     */
    private void change_individual_output_state(String output_id, ToggleBtnTriStates output) {
        ClearWaitForUserAction();
        if (TimingCommandFlg) {
            // The fields are parsed with parseInt, so empty or non-numeric text throws here. 0 h,
            // 2 min and 5 s give 125 s, sent as "SmT1125" for output 1 in SMS mode.
            final int hour = Integer.parseInt(timing_command_hour.getText().toString());
            final int min = Integer.parseInt(timing_command_min.getText().toString());
            final int sec = Integer.parseInt(timing_command_sec.getText().toString());
            TimingCommandTime = hour * 3600 + min * 60 + sec;
            String msg = Integer.toString(TimingCommandTime);
            msg = PlatformPrifix + "T" + output_id + msg;
            final TextView hourView = findViewById(R.id.timing_command_hour);
            final TextView minView = findViewById(R.id.timing_command_min);
            final TextView secView = findViewById(R.id.timing_command_sec);
            // The countdown repaints the three fields once per second from its own hour, minute
            // and second copies rather than millisUntilFinished; it cancels itself once
            // TimingCommandFlg is cleared, and onFinish requests device status and leaves timing
            // mode.
            CountDownTimer timing_command_timer = new CountDownTimer(TimingCommandTime * 1000, 1000) {

                int hour = TimingCommandTime / 3600;
                int assist = TimingCommandTime % 3600;
                int min = assist / 60;
                int sec = assist % 60;

                @Override
                public void onTick(long millisUntilFinished) {

                    // Borrows like a clock: from 1:00:00 the first tick makes sec 59, then min 59,
                    // then hour 0, showing 0:59:59.
                    if (--sec < 0) {
                        sec = 59;
                        secView.setText(Integer.toString(sec));

                        if (--min < 0) {
                            min = 59;
                            minView.setText(Integer.toString(min));
                            if (--hour < 0) {
                                hour = 0;
                                hourView.setText(Integer.toString(hour));
                            } else
                                hourView.setText(Integer.toString(hour));
                        } else
                            minView.setText(Integer.toString(min));

                    } else
                        secView.setText(Integer.toString(sec));

                    if (!TimingCommandFlg)
                        this.cancel();

                }

                @Override
                public void onFinish() {
                    retrierveInputOutputPref(DEVICE);
                    TimingCommandFlg = false;
                    set_view_state(DISABLE_TIMING_COMMAND_VIEW);
                }
            };

            // Start the countdown once the device has answered, give up on error
            Thread sure_device_responded = new Thread() {
                // Busy-polls downTimer.RunState on its own thread: TIMER_STOPED, reached when a
                // matching SMS reply stops the timer, starts the countdown, while TIMER_FINIDHED
                // reports failure. Looper.prepare lets toast work on this thread, which then stays
                // in Looper.loop.
                public void run() {
                    Looper.prepare();
                    boolean loop = true;
                    while (loop) {
                        if (downTimer.RunState == DownTimer.TIMER_FINIDHED) {
                            toast("فرمان زمان دار با مشکل مواجه شد!دوباره تلاش کنید");
                            loop = false;
                            this.interrupt();
                        } else if (downTimer.RunState == DownTimer.TIMER_STOPED) {
                            timing_command_timer.start();
                            loop = false;
                            this.interrupt();
                        }
                    }
                    Looper.loop();
                }
            };

            // Order: blank the panel, queue the command, then start watching for the reply.
            set_view_state(WAIT_FOR_DEVICE_RESPONSE_ON_MAIN_ACTIVITY);
            manageDeviceCommands(msg, "فرمان زمان دار خروجی شماره " + output_id);
            sure_device_responded.start();
        } else if (OutputState[Integer.parseInt(output_id) - 1].DoorOpener.getState() == 1) {
            // Door-opener outputs get a pulse of DOOR_OPENER_TIME without a confirmation box,
            // "SmT23" for output 2 in SMS mode.
            String msg = PlatformPrifix + "T" + output_id + DOOR_OPENER_TIME;
            manageDeviceCommands(msg, "درباز کن خروجی شماره " + output_id);
        } else {
            // Plain command prefix + 'O' + output + state digit, so "SmO31" turns output 3 on; an
            // unknown toggle is refused before the confirmation box.
            String msg = PlatformPrifix + "O" + output_id;
            if (output.getState() == -1) {
                toast("وضعیت خروجی انتخاب شده نمی تواند نامشخص باشد.");
                return;
            }
            if (output.getState() == 1)
                msg += '1';
            else
                msg += '0';
            msgbox_for_send_msg(Setting[0].getText().toString(), msg, "تنظیم خروجی شماره " + output_id, WAIT_FOR_OUTPUT_RESPONSE_ON_MAIN_ACTIVITY, LATEST_VIEW_STATE);
        }
    }

    public void exit() {

        // Yes saves settings, contacts, platform and panel state to the phone, then ends the whole
        // process with System.exit.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle("پیام").setMessage("آیا می خواهید از برنامه خارج شوید؟");
        alertBuilder.setPositiveButton("بلی", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save_preference(Setting, SETTING_PREF, PHONE);
                save_preference(Contact, CONTACT_PREF, PHONE);
                save_preference(null, PLATFORM_PREF, PHONE);
                saveInputOutputPref(PHONE);
                System.exit(0);
            }
        });
        alertBuilder.setNegativeButton("خیر", null);
        alertBuilder.show();

    }

    /**
     * Applies the output digits, then one pulse character per output: DOOR_OPENER_TIME marks a
     * door opener and any other character clears it; fewer than four characters give an error
     * toast.
     */
    private static void deviceOutputStatusResponse(String output, String pulseWidth) {
        deviceOutputStatusResponse(output);
        String[] retVal = splitByNumber(pulseWidth, 1);
        if (retVal.length < OUTPUT_COUNT) {
            toast("خطا در پیام دریافتی");
            return;
        }
        for (int i = 0; i < OUTPUT_COUNT; i++)
            if (retVal[i].equals(DOOR_OPENER_TIME))
                OutputState[i].DoorOpener.setState(1);
            else
                OutputState[i].DoorOpener.setState(0);
    }

    /**
     * Digit '0' or '1' per output sets the toggle, and any other character leaves that output
     * unchanged, so "10x1" turns outputs 1 and 4 on, output 2 off and keeps output 3.
     */
    private static void deviceOutputStatusResponse(String output) {

        String[] retVal = splitByNumber(output, 1);

        if (retVal.length < OUTPUT_COUNT) {
            toast("خطا در پیام دریافتی");
            return;
        }

        for (int i = 0; i < OUTPUT_COUNT; i++)
            if (retVal[i].equals("0")) {
                OutputState[i].setState(0);
            } else if (retVal[i].equals("1")) {
                OutputState[i].setState(1);
            }
    }

    /**
     * Three digit strings with one character per input: current value, call setting and relay
     * setting. Call '0' clears all four boxes, '1' sets box 1 and clears box 2, '2' sets boxes 1
     * and 2, anything else marks boxes 1 and 2 unknown; relay '1' sets box 0 and clears box 3, '2'
     * sets boxes 0 and 3, anything else clears both. This mirrors the digits
     * output_panel_ok_btn_onClick sends.
     */
    private static void deviceInputStatusResponse(String val, String setting, String inputRelayOutputRelay) {

        String[] valArray = splitByNumber(val, 1);
        String[] settingArray = splitByNumber(setting, 1);
        String[] inputRelayOutputRelayArray = splitByNumber(inputRelayOutputRelay, 1);

        if ((valArray.length < INPUT_COUNT) || (settingArray.length < INPUT_COUNT) || (inputRelayOutputRelayArray.length < INPUT_COUNT)) {
            toast("خطا در پیام دریافتی");
            return;
        }

        for (int i = 0; i < INPUT_COUNT; i++) {

            // Input status
            if (valArray[i].equals("0"))
                InputState[i].setState(0);
            else if (valArray[i].equals("1"))
                InputState[i].setState(1);

            // Call setting
            if (settingArray[i].equals("0")) {
                InputSetting[i][0].setState(0);
                InputSetting[i][1].setState(0);
                InputSetting[i][2].setState(0);
                InputSetting[i][3].setState(0);
            } else if (settingArray[i].equals("1")) {
                InputSetting[i][1].setState(1);
                InputSetting[i][2].setState(0);
            } else if (settingArray[i].equals("2")) {
                InputSetting[i][1].setState(1);
                InputSetting[i][2].setState(1);
            } else {
                InputSetting[i][1].setState(-1);
                InputSetting[i][2].setState(-1);
            }

            // Input setting
            if (inputRelayOutputRelayArray[i].equals("1")) {
                InputSetting[i][0].setState(1);
                InputSetting[i][3].setState(0);
            } else if (inputRelayOutputRelayArray[i].equals("2")) {
                InputSetting[i][0].setState(1);
                InputSetting[i][3].setState(1);
            } else {
                InputSetting[i][0].setState(0);
                InputSetting[i][3].setState(0);
            }
        }
    }

    /**
     * Needs at least 10 fields: field 2 is the serial, 5 the output digits, 6 the input values, 7
     * the temperature and 8 the call settings, while field 9 is passed both as output pulse
     * characters and as input relay settings.
     */
    private static void deviceStatusResponse(String response[]) {

        if (response.length < 10)
            return;

        Setting[DEVICE_SERIAL].setText(response[2]);

        double thisTemperature = Double.parseDouble(response[7]);
        // -127 blanks the label; other readings show two decimals, so 23.5 appears as "23.50".
        if (thisTemperature == -127)
            temperature.setText("");
        else {
            DecimalFormat df = new DecimalFormat("#.00");
            temperature.setText(df.format(thisTemperature));
        }
        deviceOutputStatusResponse(response[5], response[9]);
        deviceInputStatusResponse(response[6], response[8], response[9]);
        // The snapshot makes this reply the state LATEST_VIEW_STATE returns to.
        save_latest_input_output_state();
    }

    /**
     * Gate before queueing; the MQTT timeout restarts on every call. With no client one is built
     * and, on success, the wait thread starts; a disconnected client is reconnected and the thread
     * waits for it; a connected client falls through to runCommand. SMS mode needs a stored number
     * of at least 11 characters and a stored password, otherwise a running countdown is cancelled
     * and a warning shown.
     */
    public void manageDeviceCommands(final String txt_msg, final String msg_name) {

        RestartTimeout(WAIT_FOR_SERVER_CONNECT);

        // Polls every 10 ms until MqttServerStatus reads ONLINE, set through SetServerStatus, or
        // the timeout sets terminate; the command is queued only if the server came online.
        // Looper.prepare lets runCommand toast from this thread.
        final Thread runCommandAfterConnection = new Thread() {
            public void run() {

                Looper.prepare();
                while ((!MqttServerStatus.equals(ONLINE)) && (!terminate)) {
                    try {
                        this.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (MqttServerStatus.equals(ONLINE))
                    runCommand(txt_msg, msg_name);
                Looper.loop();
            }
        };

        if (InternetPlatform) {
            if (myMqtt == null) {
                if (initilaizeMqtt())
                    runCommandAfterConnection.start();
                return;
            } else if (!myMqtt.IsConnected()) {
                // Status is forced OFFLINE before reconnecting so the wait thread does not see a
                // stale ONLINE.
                SetServerStatus(OFFLINE);
                if (myMqtt.Connect()) {
                    runCommandAfterConnection.start();
                } else {
                    toast("ارسال فرمان با خطا مواجه شد. سرور در دسترس نیست");
                }
                return;
            }
        } else if (Setting[0].getText().toString().equals("") || (Setting[0].getText().toString().length() < 11) || Setting[DEVICE_PASS].getText().toString().equals("")) {
            if (downTimer != null)
                downTimer.CancelTimer("نقص اطلاعات");
            MsgBox("اخطار", "ابتدا از صفحه تنظیمات، شماره تلفن و رمز دستگاه را مشخص نمایید.");
            return;
        }

        runCommand(txt_msg, msg_name);
    }

    /**
     * Only an empty queue sends at once; otherwise the command is appended and a toast says it is
     * waiting. Nothing here removes entries, so the command in flight stays at index 0.
     */
    private void runCommand(String cmd, String cmd_name) {
        if (DeviceCommands[0].isEmpty()) {
            DeviceCommands[0].add(cmd);
            DeviceCommands[1].add(cmd_name);
            PrepareMsg(cmd, cmd_name);
        } else {
            toast("فرمان در صف انتظار قرار گرفت");
            DeviceCommands[0].add(cmd);
            DeviceCommands[1].add(cmd_name);
        }
    }

    /**
     * Replaces each digit of both digit sets with its ASCII digit, charAt(k) becoming k; all other
     * characters pass through.
     */
    private String FaToEn(String num) {
        String extendedArabic = "۰۱۲۳۴۵۶۷۸۹";
        String arabic = "٠١٢٣٤٥٦٧٨٩";
        num = num.replace(String.valueOf(extendedArabic.charAt(0)), "0");
        num = num.replace(String.valueOf(extendedArabic.charAt(1)), "1");
        num = num.replace(String.valueOf(extendedArabic.charAt(2)), "2");
        num = num.replace(String.valueOf(extendedArabic.charAt(3)), "3");
        num = num.replace(String.valueOf(extendedArabic.charAt(4)), "4");
        num = num.replace(String.valueOf(extendedArabic.charAt(5)), "5");
        num = num.replace(String.valueOf(extendedArabic.charAt(6)), "6");
        num = num.replace(String.valueOf(extendedArabic.charAt(7)), "7");
        num = num.replace(String.valueOf(extendedArabic.charAt(8)), "8");
        num = num.replace(String.valueOf(extendedArabic.charAt(9)), "9");
        num = num.replace(String.valueOf(arabic.charAt(0)), "0");
        num = num.replace(String.valueOf(arabic.charAt(1)), "1");
        num = num.replace(String.valueOf(arabic.charAt(2)), "2");
        num = num.replace(String.valueOf(arabic.charAt(3)), "3");
        num = num.replace(String.valueOf(arabic.charAt(4)), "4");
        num = num.replace(String.valueOf(arabic.charAt(5)), "5");
        num = num.replace(String.valueOf(arabic.charAt(6)), "6");
        num = num.replace(String.valueOf(arabic.charAt(7)), "7");
        num = num.replace(String.valueOf(arabic.charAt(8)), "8");
        num = num.replace(String.valueOf(arabic.charAt(9)), "9");
        return num;
    }

    public static void SetServerStatus(String status) {
        MqttServerStatus = status;
    }

    public static void log(String logmsg) {
    }

    public static void SetModemToDefault() {
    }

    /**
     * Sets the flag, the radio button and the command prefix together and persists the choice
     * immediately.
     */
    private void setInternetPlatform(boolean internet) {
        if (internet) {
            InternetPlatform = true;
            internetPlatformRadioBtn.setChecked(true);
            PlatformPrifix = MQTT_PLATFORM;
        } else {
            InternetPlatform = false;
            smsPlatformRadioBtn.setChecked(true);
            PlatformPrifix = SMS_PLATFORM;
        }
        save_preference(null, PLATFORM_PREF, PHONE);
    }

    /**
     * Needs both serial and stored password: a serial "123" gives SubTopic "Pub123", PubTopic
     * "Top123" and client id "SMSCONTROL123". A new client replaces myMqtt on every successful
     * call.
     */
    private static boolean initilaizeMqtt() {
        if (!((Setting[DEVICE_SERIAL].getText().toString().isEmpty()) ||
                Setting[DEVICE_PASS].getText().toString().isEmpty())) {
            activityIsUp = 1;
            MqttUrl = MqttProtocol + MqttBroker + ":" + MqttPort;
            SubTopic = "Pub" + Setting[DEVICE_SERIAL].getText().toString();
            PubTopic = "Top" + Setting[DEVICE_SERIAL].getText().toString();
            String clientID = CLIENT_PFX + Setting[DEVICE_SERIAL].getText().toString();
            myMqtt = new Mqtt(clientID);
            return true;
        } else {
            if (downTimer != null)
                downTimer.CancelTimer("نقص اطلاعات");
            MsgBox("اخطار", "ابتدا از صفحه تنظیمات، شماره سریال و رمز دستگاه را مشخص نمایید.");
            activityIsUp = 0;
            return false;
        }
    }

    public static void RestartTimeout(int thisTimeout) {
        RestartTimeout(thisTimeout, TIMEOUT_INTERVAL);
    }

    /**
     * Resets both flags, cancels any running timer and builds the new CountDownTimer on the main
     * looper through a Handler, so a call from any thread gets a timer whose onFinish sets
     * terminate after timeout ms; interval, 100 ms by default, is how often timeoutCancel is
     * checked.
     */
    public static void RestartTimeout(final int timeout, final int interval) {
        timeoutCancel = false;
        terminate = false;
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        Handler myHanndler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                timeoutTimer = new CountDownTimer(timeout, interval) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (timeoutCancel)
                            timeoutTimer.cancel();
                    }

                    @Override
                    public void onFinish() {
                        terminate = true;
                    }
                }.start();
            }
        };
        myHanndler.post(myRunnable);
    }

    public static void delayInMilliSec(int delay) {
        // Blocks the calling thread; an interrupt only ends the sleep early.
        try {
            TimeUnit.MILLISECONDS.sleep(delay);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Keeps the flag set for up to 60 s; once ClearWaitForUserAction resets it, the timer cancels
     * itself on its next 100 ms tick.
     */
    public static void SetWaitForUserAction() {
        WaitForUserAction = true;
        new CountDownTimer(WAIT_FOR_USER_ACTION, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!WaitForUserAction)
                    this.cancel();
            }

            @Override
            public void onFinish() {
                WaitForUserAction = false;
            }
        }.start();
    }

    public static void ClearWaitForUserAction() {
        WaitForUserAction = false;
    }

    /**
     * Shifts U+0660-0669 and U+06F0-06F9 onto '0'-'9' by subtracting the block start minus '0':
     * U+0663 becomes 0x0663 - (0x0660 - 0x30) = 0x33, which is '3'. Every other character, ASCII
     * digits included, is copied unchanged.
     */
    private static String arabicToDecimal(String number) {
        char[] chars = new char[number.length()];
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }
}
