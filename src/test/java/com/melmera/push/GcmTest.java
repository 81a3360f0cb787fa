/*
 * Tests the GCM path under Robolectric. GCMService's registration must reach the register endpoint
 * of a PushServer on free ports, and a received GCM intent must become a MESSAGE_ACTION broadcast.
 * The "3ispush" preferences supply the settings the services read, and Host.await drives the main
 * looper while it waits.
 */
package com.melmera.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void registersOnceThenPostsHeldId() throws Exception {
        // Port 0 for both lets the OS pick free ports, so the register URL below is built from the
        // HTTP port actually bound.
        server = new PushServer(0, 0);
        app.getSharedPreferences("3ispush", Context.MODE_PRIVATE).edit().putString("sender_id", "sender-1")
                .putLong("app_id", 7).putString("deviceId", "device-1").putString("register_url", "http://127.0.0.1:"
                        + server.http.getAddress().getPort() + "/push/client/gcm/register").commit();
        Robolectric.buildService(GCMService.class).create();
        // The registration intent that GCMService caused to be started; its registration_id extra
        // is the id the server must print after decrypting it.
        Intent registration = shadowOf(app).getNextStartedService();
        // Started by hand, because nothing here routes the intent to GCMIntentService.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        String expected = "gcm register: deviceId=device-1 app_id=7 registration id="
                + registration.getStringExtra("registration_id");
        // The first line the server prints is its register line for this device.
        assertEquals(expected, Host.await(server.printed));

        // A second create, with the id already held, must start no new registration.
        Robolectric.buildService(GCMService.class).create();
        assertNull(shadowOf(app).getNextStartedService());
        // Yet the held id is still posted, and the server prints the same line again.
        assertEquals(expected, Host.await(server.printed));
    }

    @Test
    public void gcmMessageIsBroadcast() throws Exception {
        // The receiver is registered before the message is sent, so the broadcast is not missed.
        BlockingQueue<String> messages = Host.messages(app);
        Robolectric.buildService(GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi")).create().startCommand(0, 1);
        assertEquals("hi", Host.await(messages));
    }
}
