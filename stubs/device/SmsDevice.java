/*
 * Stand-in for the phone network and the control device's SMS side, under Robolectric (see
 * README): takes each text the app sends, fires its sent and delivered PendingIntents as the phone
 * would, hands it to Device and answers with an SMS_RECEIVED broadcast whose "pdus" hold an
 * SMS-DELIVER from the number the app wrote to, for the app's own SmsReceiver to parse.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowSmsManager;

public class SmsDevice {
    public final Device device;
    private final Context context;

    public SmsDevice(Context context, Device device) {
        this.context = context;
        this.device = device;
    }

    /** Answers the text the app sent last, if any; true when there was one. */
    public boolean poll() throws PendingIntent.CanceledException {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null)
            return false;
        sms.clearLastSentTextMessageParams();
        if (sent.getSentIntent() != null)
            sent.getSentIntent().send();
        if (sent.getDeliveryIntent() != null)
            sent.getDeliveryIntent().send();
        String reply = device.handle(sent.getText());
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(sent.getDestinationAddress(), reply)});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent, Manifest.permission.BROADCAST_SMS);
        return true;
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet (the device's replies use its ASCII part). */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.startsWith("+") ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        pdu.write(semiOctets(digits), 0, (digits.length() + 1) / 2);
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // 7-bit default alphabet
        pdu.write(semiOctets("26122512000000"), 0, 7); // service centre time stamp
        pdu.write(text.length());
        int bits = 0, carry = 0;
        for (int i = 0; i < text.length(); i++) {
            carry |= (text.charAt(i) & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xff);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
            pdu.write(carry & 0xff);
        return pdu.toByteArray();
    }

    private static byte[] semiOctets(String digits) {
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            out[i / 2] |= (i % 2 == 0) ? d : d << 4;
        }
        if (digits.length() % 2 == 1)
            out[out.length - 1] |= 0xf0;
        return out;
    }
}
