/*
 * Stand-in for the push server, which can't be had here. On this machine's loopback it speaks the
 * client's text lines with the same keep-alive filter on the push port (9999), prints what each device
 * sends and pushes each line of its standard input to every device; on the HTTP port (8089) it takes
 * POST /push/client/gcm/register and prints the device, the app and the decrypted registration id.
 * Usage: PushServer [pushPort [httpPort]]
 */
package pushserver;

import com.melmera.push.mina.HachiKeepAliveFilterInMina;
import com.melmera.push.mina.MyTextLineCodecFactory;
import com.melmera.push.util.DES;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class PushServer {
    public final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    public final HttpServer http;
    /** Each line that was printed, for whoever watches the server. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    public PushServer(int pushPort, int httpPort) throws Exception {
        acceptor.getFilterChain().addLast("keep-alive", new HachiKeepAliveFilterInMina());
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MyTextLineCodecFactory()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                print("device " + session.getId() + ": " + message);
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", pushPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/push/client/gcm/register", exchange -> {
            try {
                JsonNode client = new ObjectMapper().readTree(exchange.getRequestBody());
                String regId = DES.decryptDES(client.get("mRegId").getTextValue(), client.get("key").getTextValue());
                print("gcm register: deviceId=" + client.get("deviceId").getTextValue() + " app_id="
                        + client.get("app_id").getLongValue() + " registration id=" + regId);
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        http.start();
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Sends the line to every connected device. */
    public void push(String line) {
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.write(line);
        }
    }

    public void stop() {
        acceptor.dispose();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 9999,
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("push server on 127.0.0.1:" + server.acceptor.getLocalAddress().getPort()
                + ", http on 127.0.0.1:" + server.http.getAddress().getPort() + "; type lines to push");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.push(line);
        }
    }
}
