package com.syvoro.rms;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: registers the plugins with the bridge and hands a tapped alert's intent to
 * {@code RmsAlarmPlugin}.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(RmsAlarmPlugin.class);
        registerPlugin(RmsServicePlugin.class);
        super.onCreate(savedInstanceState);
        RmsAlarmPlugin.deliverTap(getIntent());
    }

    /** An alert tap reaches the running activity here, as its intent is SINGLE_TOP. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RmsAlarmPlugin.deliverTap(intent);
    }
}
