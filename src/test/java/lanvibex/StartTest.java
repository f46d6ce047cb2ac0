package lanvibex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndOpensEveryDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MainActivity.OutputState[3].DoorOpener);
        activity.findViewById(R.id.settinsg_btn).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.app_setting_btn).performClick();
        Dialog app = ShadowDialog.getLatestDialog();
        assertTrue(app.isShowing());
        app.findViewById(R.id.setting_dialog_change_pass_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.contact_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
