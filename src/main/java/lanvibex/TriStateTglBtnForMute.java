/*
 * The output panel's buzzer (mute) button: a tri-state toggle, -1 unknown, 0 off, 1 on.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;

public class TriStateTglBtnForMute extends ToggleBtnTriStates {

    public TriStateTglBtnForMute(Context context) {
        super(context);
    }

    public TriStateTglBtnForMute(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
