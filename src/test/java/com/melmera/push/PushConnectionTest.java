/*
 * Tests IIIService's socket connection to a PushServer on free ports: the start on boot,
 * identification and heartbeat, pushed lines becoming broadcasts, the close on destroy, the
 * server's heartbeat handling, and no connection without a network. Each test gets a fresh server
 * and "3ispush" settings that point at its push port. The server's printed queue is how tests see
 * what a device sent.
 */
package com.melmera.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 for both; the bound push port is read back from the acceptor for the settings.
        server = new PushServer(0, 0);
        app.getSharedPreferences("3ispush", Context.MODE_PRIVATE).edit().putLong("app_id", 7).putInt("uid", 42)
                .putString("telnum", "5550100").putString("email", "a@example.com").putString("host", "127.0.0.1")
                .putInt("port", server.acceptor.getLocalAddress().getPort()).commit();
        // The device id that the identification must carry as deviceId.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bootCompletedStartsIIIService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the recorded intent is checked; the service itself is not created.
        assertEquals(IIIService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void identifiesKeepsAliveAndBroadcastsPushedLines() throws Exception {
        BlockingQueue<String> messages = Host.messages(app);
        Robolectric.buildService(IIIService.class).create().startCommand(0, 1);
        // The first line printed for a device is "device <session id>: " followed by its
        // identification JSON.
        String identification = Host.await(server.printed);
        // Parsing starts at the first brace, skipping the device prefix.
        JsonNode client = new ObjectMapper().readTree(identification.substring(identification.indexOf('{')));
        assertEquals(7, client.get("app_id").getLongValue());
        assertEquals(42, client.get("uid").getIntValue());
        assertEquals("5550100", client.get("telnum").getTextValue());
        assertEquals("a@example.com", client.get("email").getTextValue());
        assertEquals("device-1", client.get("deviceId").getTextValue());
        // The device's next line must be 0: replaceFirst turns "device 3: {...}" into "device 3:
        // 0", so both the session and the content are checked.
        assertEquals(identification.replaceFirst("\\{.*", "0"), Host.await(server.printed));
        // Written to every session; the client's handler turns it into the broadcast awaited
        // below.
        server.push("hello");
        assertEquals("hello", Host.await(messages));
    }

    @Test
    public void destroyClosesTheConnection() throws Exception {
        ServiceController<IIIService> service = Robolectric.buildService(IIIService.class).create().startCommand(0, 1);
        // Waits for the identification, so the session exists before destroy.
        Host.await(server.printed);
        service.destroy();
        // Polls up to 50 times at 100 ms, about 5 seconds, for the server to drop the closed
        // session.
        for (int i = 0; i < 50 && server.acceptor.getManagedSessionCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, server.acceptor.getManagedSessionCount());
    }

    @Test
    public void heartbeatIsAnsweredAndNeverALine() throws Exception {
        // A raw socket, not IIIService, so the server's filter chain is tested on its own.
        try (Socket socket = new Socket("127.0.0.1", server.acceptor.getLocalAddress().getPort())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            // The server's keep-alive filter answers the ping itself.
            assertEquals("pong", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            socket.getOutputStream().write("x\n".getBytes(StandardCharsets.UTF_8));
            // The ping never reached the handler, so the first printed line is the x sent after
            // it.
            assertTrue(Host.await(server.printed).endsWith(": x"));
        }
    }

    @Test
    public void noNetworkNoConnection() throws Exception {
        // No active network info, the case getNetworkState reports as 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildService(IIIService.class).create().startCommand(0, 1);
        // Gives any connection attempt 2 seconds to show up before checking that none did.
        Thread.sleep(2000);
        assertEquals(0, server.acceptor.getManagedSessionCount());
        // A poll with timeout 0 returns at once; null means the server printed nothing.
        assertNull(server.printed.poll(0, TimeUnit.SECONDS));
    }
}
