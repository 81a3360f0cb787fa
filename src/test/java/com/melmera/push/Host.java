/*
 * Test helpers that play Android's part under Robolectric: collecting MESSAGE_ACTION broadcasts in
 * a queue, waiting for queued lines, and creating services that were only recorded as started.
 * Broadcasts and posted work run only when the main looper is idled, so the helpers idle it.
 */
package com.melmera.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** Android's part, as tests and the example play it. */
class Host {
    /** Collects the message of each MESSAGE_ACTION broadcast. */
    static BlockingQueue<String> messages(Application app) {
        // Unbounded, so add never blocks the receiver; lines wait in arrival order until they are
        // polled.
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // a message is for this app alone
                messages.add(app.getPackageName().equals(intent.getPackage()) ? intent.getStringExtra("message")
                        : "sent to any app");
            }
        }, new IntentFilter(IIIService.MESSAGE_ACTION), Context.RECEIVER_EXPORTED);
        return messages;
    }

    /** Runs the main looper until the queue has a line, for 10 seconds at most. */
    static String await(BlockingQueue<String> queue) throws InterruptedException {
        // Idling before each poll delivers pending broadcasts, whose receivers fill the queue;
        // without it, work posted to the main thread would never run while the test waits.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = queue.poll(100, TimeUnit.MILLISECONDS);
            if (line != null) {
                return line;
            }
        }
        // Time ran out; tests read null as nothing received.
        return null;
    }

    /** Creates and starts each service that was started, from its intent. */
    static void startServices(Application app) throws ClassNotFoundException {
        // Idles first so broadcasts such as BOOT_COMPLETED reach their receivers and record the
        // services they start.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no recorded start is left, so services that the created ones start before
        // the next call are started too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // GCM's intent names no class: the manifest's intent filter routes it to GCMIntentService, which Robolectric doesn't read
            Class<? extends Service> service = intent.getComponent() == null ? GCMIntentService.class
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }
}
