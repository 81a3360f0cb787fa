/*
 * Runs the whole client by hand under Robolectric against a PushServer already running on ports
 * 9999 and 8089. Boot completes, GCMService registers, a GCM intent is delivered, and every
 * MESSAGE_ACTION broadcast is printed until the given seconds are up.
 */
package com.melmera.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the client in Robolectric against the stand-in push server on this machine (see README):
 * mvn test -Dtest=PushClientExample -Dmessage="a GCM message" -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the embedding app
        app.getSharedPreferences("3ispush", Context.MODE_PRIVATE).edit().putLong("app_id", 7)
                .putString("sender_id", "example-sender").putInt("uid", 42).putString("telnum", "5550100")
                .putString("email", "device@example.com").putString("host", "127.0.0.1").putInt("port", 9999)
                .putString("register_url", "http://127.0.0.1:8089/push/client/gcm/register").commit();
        // the device
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("example-device");
        BlockingQueue<String> messages = Host.messages(app);
        // The boot broadcast makes the app's receiver start IIIService, which startServices then
        // creates.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.startServices(app);
        // GCMService's registration starts GCMIntentService, which the next startServices runs.
        app.startService(new Intent(app, GCMService.class));
        Host.startServices(app);
        // GCM
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", System.getProperty("message", "hello from GCM")));
        // GCMIntentService turns this message into a MESSAGE_ACTION broadcast.
        Host.startServices(app);
        // Defaults to 60 seconds; with -Dseconds=5, end lies 5000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Each await waits up to 10 seconds and gives null when nothing came, so the loop can
            // run one await past end.
            String message = Host.await(messages);
            if (message != null) {
                System.out.println("MESSAGE_ACTION: " + message);
            }
        }
    }
}
