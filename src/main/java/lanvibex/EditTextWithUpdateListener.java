/*
 * An AppCompatEditText that marks a linked tri-state checkbox when the user edits its text. On
 * gaining focus it saves the current text and checkbox state, and each text change while focused
 * compares the text with that snapshot. A differing text sets the checkbox to 0, and a matching
 * text restores the saved state. Losing focus stops the checking. myType, mySaveLoction and myName
 * carry the constants below and a label, and setMembers copies all of these from values or from
 * another instance.
 */
package lanvibex;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithUpdateListener extends AppCompatEditText implements View.OnFocusChangeListener {
    public int myType;
    public String myName;
    private int lastStatus;
    public int mySaveLoction;
    public CheckBoxTriStates myStatus;
    /**
     * Static, so the snapshot is shared by all instances and is overwritten whenever any instance
     * gains focus.
     */
    private static String TextBeforeUpdate;
    private static String TextAfterUpdate;
    public EditText myEditText;
    /**
     * True only between focus gain and loss, so setText calls made while the field is unfocused,
     * as in the constructors and setMembers, leave the checkbox alone.
     */
    private boolean check_changes = false;

    /**
     * Values for myType.
     */
    final static int DEVICE_PHONE_NUMBER = 1;
    final static int DEVICE_PASS = 2;
    final static int DEVICE_USSD_CODE = 3;
    final static int DEVICE_CONTACT_NUMBER = 4;
    final static int INPUT_NAME = 5;
    final static int OUTPUT_NAME = 6;
    final static int DEVICE_SERIAL = 7;
    /**
     * Values for mySaveLoction.
     */
    final static int IN_DEVICE = 1;
    final static int IN_PHONE = 2;
    final static int NONE = 0;

    public EditTextWithUpdateListener(Context context) {
        super(context);
        setText("");
        // Starts with its own checkbox at state -1; the six-argument setMembers replaces it.
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(-1);
        myType = 0;
        mySaveLoction = NONE;
        myName = "";
        myEditText = this;
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    public EditTextWithUpdateListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("");
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(-1);
        myType = 0;
        mySaveLoction = NONE;
        myName = "";
        myEditText = this;
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    public EditTextWithUpdateListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        setText("");
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(-1);
        myType = 0;
        mySaveLoction = NONE;
        myName = "";
        myEditText = this;
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            TextBeforeUpdate = getText().toString();
            lastStatus = myStatus.getState();
            check_changes = true;
        } else {
            check_changes = false;
        }
    }

    /**
     * Swaps in the caller's checkbox object itself, whereas the other overload only copies a state
     * into the existing checkbox.
     */
    public void setMembers(EditText myEditText,String text,CheckBoxTriStates myStatus,int myType,int mySaveLoction,String myName) {
        this.myEditText = myEditText;
        setText(text);
        this.myStatus = myStatus;
        this.myType = myType;
        this.mySaveLoction = mySaveLoction;
        this.myName = myName;
    }

    public void setMembers(EditTextWithUpdateListener member) {
        myEditText = member.myEditText;
        setText(member.getText());
        // Copies just the state value, so the two fields keep separate checkboxes.
        myStatus.setState(member.myStatus.getState());
        myType = member.myType;
        mySaveLoction = member.mySaveLoction;
        myName = member.myName;
    }

    private TextWatcher myTextWatchr = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including edits made by code.
            check_changes();
        }
    };

    private void check_changes(){
        if (check_changes) {
            TextAfterUpdate = getText().toString();
            //to prevent null pointer exeption
            if (TextBeforeUpdate == null) TextBeforeUpdate = "";
            if (TextAfterUpdate == null) TextAfterUpdate = "";

            // Any exception from setState is swallowed, leaving the status as it was.
            try{
                if (!TextBeforeUpdate.equals(TextAfterUpdate)) {
                    // For example, with snapshot "123", typing "1234" sets 0, and deleting back to
                    // "123" restores lastStatus.
                    myStatus.setState(0);
                }
                else {
                    myStatus.setState(lastStatus);
                }
            } catch(Exception e){

            }

        }

    }

}
