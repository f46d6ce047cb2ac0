/*
 * Stand-in for the control device (not rebuilt, see README): keeps the device's state (four
 * outputs, four inputs, call settings, output configs and pulse widths, temperature, serial,
 * password, a five-row phone book), checks the password, carries out each command of
 * ../shared/PROTOCOL.md on that state and answers with it. SmsDevice and MqttDevice carry the
 * commands and the replies.
 */
package device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Device {
    public final String serial;
    public String password;
    public final char[] outputs = "0000".toCharArray();
    public final char[] inputs = "0000".toCharArray();
    public final char[] callSettings = "0000".toCharArray();
    public final char[] outputConfigs = "0000".toCharArray();
    public final String[] pulseWidths = {"0", "0", "0", "0"};
    public final String[] phoneBook = {"", "", "", "", ""};
    public String temperature = "-127";
    /** Every command received, as sent, for whoever watches the device. */
    public final List<String> received = new ArrayList<>();
    public String lastUssd;
    private final Timer pulses = new Timer(true);

    public Device(String serial, String password) {
        this.serial = serial;
        this.password = password;
    }

    /** Carries out one command (password, "Sm" or "MQ", letter, arguments) and returns the reply. */
    public synchronized String handle(String command) {
        received.add(command);
        if (command.length() < 7 || !command.startsWith(password)
                || !(command.startsWith("Sm", 4) || command.startsWith("MQ", 4)))
            return "#ERROR#";
        String args = command.substring(7);
        try {
            switch (command.charAt(6)) {
                case 'A':
                    if (!args.matches("[01]{4}")) return "#ERROR#";
                    for (int i = 0; i < 4; i++) outputs[i] = args.charAt(i);
                    return "#A#" + serial + "#OK#" + new String(outputs) + "#";
                case 'O':
                    if (!args.matches("[1-4][01]")) return "#ERROR#";
                    outputs[args.charAt(0) - '1'] = args.charAt(1);
                    return "#O#" + serial + "#OK#" + new String(outputs) + "#";
                case 'T':
                    if (!args.matches("[1-4][0-9]+")) return "#ERROR#";
                    pulse(args.charAt(0) - '1', Long.parseLong(args.substring(1)));
                    return "#O#" + serial + "#OK#" + new String(outputs) + "#";
                case 'a': {
                    String[] parts = args.trim().split(" +");
                    if (parts.length != 5 || !parts[0].matches("[0-2]{4}[0-3]{4}")) return "#ERROR#";
                    for (int i = 0; i < 4; i++) {
                        callSettings[i] = parts[0].charAt(i);
                        outputConfigs[i] = parts[0].charAt(4 + i);
                        pulseWidths[i] = parts[1 + i];
                    }
                    return status();
                }
                case 'G':
                    if (args.isEmpty()) return "#ERROR#";
                    lastUssd = args;
                    return "#G#" + serial + "#OK#" + args + "#";
                case 'Z':
                    if (!args.matches("[0-9]{4}")) return "#ERROR#";
                    String old = password;
                    password = args;
                    return "#Z#" + serial + "#OK#" + old.length() + "#" + args.length() + "#" + password + "#";
                case 'P':
                case 'E': {
                    int row = args.charAt(0) - '1';
                    String phone = command.charAt(6) == 'P' ? args.substring(1) : "";
                    if (row < 0 || row > 4 || (command.charAt(6) == 'E' && args.length() != 1)
                            || !phone.matches("\\+?[0-9]*")) return "#ERROR#";
                    phoneBook[row] = phone;
                    return "#P#" + serial + "#OK#" + (row + 1) + "#" + phone + "#" + serial + "#" + (row + 1) + "#";
                }
                case 'B':
                    return "#B#" + serial + "#OK#" + String.join("#", phoneBook) + "#";
                case 'S':
                    return status();
                default:
                    return "#ERROR#";
            }
        } catch (RuntimeException e) {
            return "#ERROR#";
        }
    }

    private String status() {
        return "#S#" + serial + "#" + password.length() + "#" + received.size() + "#" + new String(outputs) + "#"
                + new String(inputs) + "#" + temperature + "#" + new String(callSettings) + "#"
                + new String(outputConfigs) + "#";
    }

    /** Turns output n on for the given seconds, then off again. */
    private void pulse(final int n, long seconds) {
        outputs[n] = '1';
        pulses.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Device.this) {
                    outputs[n] = '0';
                }
            }
        }, seconds * 1000);
    }
}
