/*
 * The input and output logos: a ToggleButton with a third, unknown state. States are -1 unknown,
 * 0 off and 1 on; a user click switches between off and on. An output's DoorOpener box, when set,
 * shows the output as a door opener. updateBtn redraws the button from its state.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleBtnTriStates extends ToggleButton {
    public CheckBoxTriStates DoorOpener;
    private int state = -1;

    public ToggleBtnTriStates(Context context) {
        super(context);
        updateBtn();
    }

    public ToggleBtnTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBtn();
    }

    public void setState(int newState) {
        state = newState;
        setChecked(newState == 1);
        updateBtn();
    }

    public int getState() {
        return state;
    }

    @Override
    public void toggle() {
        super.toggle();
        state = isChecked() ? 1 : 0;
        updateBtn();
    }

    public void updateBtn() {
        if (DoorOpener != null && DoorOpener.getState() == 1) {
            setBackgroundColor(getResources().getColor(R.color.state_door_opener));
            setText(R.string.door_opener);
            return;
        }
        setBackgroundColor(stateColor(getContext(), state));
        setText(state == 1 ? R.string.state_on : state == 0 ? R.string.state_off : R.string.state_unknown);
    }

    static int stateColor(Context context, int state) {
        int color = state == 1 ? R.color.state_on : state == 0 ? R.color.state_off : R.color.state_unknown;
        return context.getResources().getColor(color);
    }
}
