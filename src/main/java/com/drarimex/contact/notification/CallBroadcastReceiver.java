/*
 * Phone-state receiver that keeps static flags across broadcasts and raises show_rate_dialog when
 * a call that went off-hook without ringing first returns to idle.
 */
package com.drarimex.contact.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Follows the phone state so that the rating dialog is offered once a call the user dialled has
 * ended (OFFHOOK without a ringing phone before it, then IDLE).
 */
public class CallBroadcastReceiver extends BroadcastReceiver {

    public static boolean show_rate_dialog = false;

    private static boolean ringing = false;
    private static boolean dialled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            ringing = true;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Answering an incoming call comes after RINGING and gives false; placing a call goes
            // straight to OFFHOOK and gives true.
            dialled = !ringing;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (dialled)
                show_rate_dialog = true;
            // Both flags are cleared at every IDLE, so a missed call (RINGING, then IDLE) leaves
            // nothing behind for the next call; show_rate_dialog itself is not cleared here.
            ringing = false;
            dialled = false;
        }
    }
}
