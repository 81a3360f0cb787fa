/*
 * Starts IIIService whenever this receiver gets a broadcast, whatever the intent's action or
 * extras.
 */
package com.melmera.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmera.push.IIIService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, IIIService.class);
        // Starts the service unbound; onReceive returns without waiting for it.
        context.startService(serviceIntent);
    }
}
