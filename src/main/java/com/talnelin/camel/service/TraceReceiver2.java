/*
 * Another broadcast receiver with an empty onReceive; delivered intents cause no action.
 */
package com.talnelin.camel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TraceReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
