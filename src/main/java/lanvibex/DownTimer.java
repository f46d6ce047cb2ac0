/*
 * Wraps an Android CountDownTimer that counts ticks down in CurrentTime, records its run state and
 * shows a toast when it ends. With the dialog-taking constructor the timer is tied to a dialog:
 * finishing, stopping or cancelling closes that dialog and then calls multiCommandManager. That
 * method drops the head of MainActivity.DeviceCommands and sends the next queued command with its
 * expected reply through PrepareMsg, so queued device commands are worked through one timer at a
 * time.
 */
package lanvibex;

import android.app.Dialog;
import android.os.CountDownTimer;

public class DownTimer {

    CountDownTimer down_timer;
    Dialog myDialog;
    String myFinishMsg;
    String myStopMsg;

    /**
     * Counts remaining ticks, not milliseconds.
     */
    public long CurrentTime;
    /**
     * Holds one of the TIMER_ constants below, starting at TIMER_NOT_STARTED.
     */
    public volatile int RunState = TIMER_NOT_STARTED;
    static final int TIMER_FINIDHED = 0;
    static final int TIMER_STARTED = 1;
    static final int TIMER_STOPED = 2;
    static final int TIMER_CANCELED = 3;
    static final int TIMER_NOT_STARTED = -1;

    public DownTimer(long millisInFuture, final long countDownInterval, String finish_msg, String stop_msg) {

        myFinishMsg = finish_msg;
        myStopMsg = stop_msg;
        // Number of ticks; for example 30000 ms at a 1000 ms interval gives 30, and each onTick
        // lowers it by one.
        CurrentTime = millisInFuture / countDownInterval;

        down_timer = new CountDownTimer(millisInFuture, countDownInterval) {

            public void onTick(long millisUntilFinished) {
                CurrentTime--;
            }

            @Override
            public void onFinish() {
                RunState = TIMER_FINIDHED;
                // this constructor never sets a dialog
                if (myDialog != null) {
                    myDialog.cancel();
                }
                MainActivity.toast(myFinishMsg);
            }
        };
    }

    public DownTimer(Dialog dialog, long millisInFuture, final long countDownInterval, String finish_msg, String stop_msg) {
        myDialog = dialog;
        myFinishMsg = finish_msg;
        myStopMsg = stop_msg;
        CurrentTime = millisInFuture / countDownInterval;

        down_timer = new CountDownTimer(millisInFuture, countDownInterval) {

            public void onTick(long millisUntilFinished) {
                CurrentTime--;
            }

            @Override
            public void onFinish() {
                myDialog.cancel();
                RunState = TIMER_FINIDHED;
                MainActivity.toast(myFinishMsg);
                // Finishing moves the command queue forward, just as StopTimer and CancelTimer do.
                multiCommandManager();
            }
        };
    }

    public void StartTimer() {
        RunState = TIMER_STARTED;
        down_timer.start();
    }

    public void StopTimer() {
        RunState = TIMER_STOPED;
        if (myDialog != null) {
            myDialog.cancel();
        }
        MainActivity.toast(myStopMsg);
        down_timer.cancel();
        multiCommandManager();
    }

    /**
     * Differs from StopTimer only in the state it records and in taking the toast text from the
     * caller.
     */
    public void CancelTimer(String cancel_msg) {
        RunState = TIMER_CANCELED;
        if (myDialog != null) {
            myDialog.cancel();
        }
        MainActivity.toast(cancel_msg);
        down_timer.cancel();
        multiCommandManager();
    }

    /**
     * DeviceCommands[0] holds commands and DeviceCommands[1] their replies at matching positions,
     * so both lists are trimmed together to keep them paired; with queue [A, B], A is removed and
     * B is sent, and with [A] alone nothing is sent.
     */
    static void multiCommandManager() {
        //a command is fullfilled
        //process next command if exists
        if(! MainActivity.DeviceCommands[0].isEmpty()){
            MainActivity.DeviceCommands[0].remove(0); //remove fullfilled command
            MainActivity.DeviceCommands[1].remove(0); //remove fullfilled command's reply
        }
        if(! MainActivity.DeviceCommands[0].isEmpty()){
            MainActivity.PrepareMsg(MainActivity.DeviceCommands[0].get(0) , MainActivity.DeviceCommands[1].get(0));
        }
    }

}
