/*
 * A CheckBox with a third, unknown state: -1 unknown, 0 off (or changed, not saved), 1 on (or
 * saved). setState sets the state from code; a click by the user moves it on to the checked
 * state through ManageStates. Each state has its own colour. When the box is an output's door
 * opener, myParent is that output and is redrawn with it.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxTriStates extends AppCompatCheckBox {
    public ToggleBtnTriStates myParent;
    private int state = -1;
    private boolean settingState = false;

    public CheckBoxTriStates(Context context) {
        super(context);
        setState(-1);
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(-1);
    }

    public void setState(int newState) {
        state = newState;
        settingState = true;
        setChecked(newState == 1);
        settingState = false;
        showState();
    }

    public int getState() {
        return state;
    }

    /**
     * Takes the state from the box after a user click; changes made by setState are left alone.
     */
    public void ManageStates() {
        if (settingState)
            return;
        state = isChecked() ? 1 : 0;
        showState();
    }

    @Override
    public void toggle() {
        super.toggle();
        ManageStates();
    }

    private void showState() {
        setBackgroundColor(ToggleBtnTriStates.stateColor(getContext(), state));
        if (myParent != null)
            myParent.updateBtn();
    }
}
