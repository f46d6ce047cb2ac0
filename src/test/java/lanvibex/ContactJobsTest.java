/*
 * Tests the contact dialog over SMS. Only rows whose text changed are sent: a filled row goes as a
 * P command and an emptied row as an E command. The Device's phone book is then read back with B,
 * shown in the dialog and saved to the prefs once the dialog closes.
 */
package lanvibex;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;

/** The contact list. */
public class ContactJobsTest extends Harness {
    @Test
    public void applySendsChangedRowsOnlyAndRetrievesFromDevice() throws Exception {
        // CONTACT0 and CONTACT2 are saved before start, so rows 1 and 3 open filled. Row 1 is left
        // untouched, so it must not be sent.
        prefs().edit().putString("CONTACT0", "###XXXZZZ09350000001").putString("CONTACT2", "###XXXZZZ09350000003").commit();
        start(false);
        click(R.id.contact_btn);
        Dialog contacts = dialog();
        type(contacts.findViewById(R.id.contact_list_row2), "09350000002");
        type(contacts.findViewById(R.id.contact_list_row3), "");
        contacts.findViewById(R.id.contact_list_apply_btn).performClick();
        await(() -> device.received.size() == 2 && MainActivity.DeviceCommands[0].isEmpty());
        // Row 2 goes as P, then the row number 2, then the number; the Device stores it at
        // phoneBook index 1.
        assertEquals(PASS + "SmP209350000002", device.received.get(0));
        // Row 3 was emptied, so it goes as E3, which clears phoneBook index 2.
        assertEquals(PASS + "SmE3", device.received.get(1));
        assertEquals(1, MainActivity.Contact[1].myStatus.getState());
        assertEquals("09350000002", device.phoneBook[1]);

        device.phoneBook[4] = "09350000005";
        contacts.findViewById(R.id.contact_list_retrieve_btn).performClick();
        // The negative button takes the list from the Device, which sends B.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answered();
        assertEquals(PASS + "SmB", lastCommand());
        assertEquals("09350000005", MainActivity.Contact[4].getText().toString());
        contacts.cancel();
        // Idling the main looper lets the cancel's handling run before CONTACT4 is read from the
        // prefs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("###XXXZZZ09350000005", prefs().getString("CONTACT4", null));
    }
}
