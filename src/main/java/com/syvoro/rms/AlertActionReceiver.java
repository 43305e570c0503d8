/*
 * Receives broadcasts and, only for the RmsAlerts.ACTION_SILENCE action, silences the shared
 * RmsAlerts instance; any other action does nothing.
 */
package com.syvoro.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The "Silence" action of an order's notification. */
public class AlertActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RmsAlerts.ACTION_SILENCE.equals(intent.getAction())) {
            RmsAlerts.get(context).silence();
        }
    }
}
