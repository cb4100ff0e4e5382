package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the smart plug itself (the device the app adds), as the app reaches it while adding
 * it, on 127.0.0.1:
 * - ESPTouch: answers the ESPTouch stand-in's datagrams (UDP port esptouch.port, default 7001) with
 *   its MAC and the address of its config port (format: com.espressif.iot.esptouch.EsptouchTask).
 * - The config exchange: TCP port 41234, one request and one reply per connection, each one length
 *   byte and then JSON: {"uri":"/beginConfigRequest","wifiID","wifiPassword","account","wifiBssid",
 *   "key","serverIP",...} -> {"uri":"/beginConfigReply","err":n}. err comes from what it received,
 *   checked as the plug joins the network: 51 a key missing, 50 another phone is configuring it, 58
 *   it belongs to another account, 52 it hears no network of that name, 54 none with that BSSID, 53
 *   wrong password, 55 the network has no Internet, 56 no DNS and no serverIP, 57 no cloud answers
 *   at the server address; 0 otherwise.
 * - After err 0 it registers with the cloud stand-in under the account and key it was given, so
 *   /waitDevRegister answers and the plug is in the account's list. From then on it follows the
 *   cloud's relay commands and reports its relay state and readings.
 */
public class PlugStandIn {

    public static final int CONFIG_PORT = 41234;

    /** A Wi-Fi network the plug hears. */
    public static class Network {
        final String ssid;
        final String bssid;
        final String password;
        public boolean internet = true;
        public boolean dns = true;

        Network(String ssid, String bssid, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.password = password;
        }
    }

    private final String cid;
    private final String mac;
    private final List<Network> networks = new ArrayList<Network>();
    private String owner;
    private boolean unplugAfterReply;
    private int exchanges;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private Thread accepting;
    private Thread answering;

    public PlugStandIn(String cid, String mac) {
        this.cid = cid;
        this.mac = mac;
    }

    /** A network the plug hears, with Internet and DNS; the caller may take either away. */
    public synchronized Network hears(String ssid, String bssid, String password) {
        Network n = new Network(ssid, bssid, password);
        networks.add(n);
        return n;
    }

    /** The plug was set up for this account before: another account gets err 58. */
    public synchronized void bindTo(String account) {
        owner = account;
    }

    /** The plug loses power right after its next reply, before it reaches the cloud. */
    public synchronized void unplugAfterReply() {
        unplugAfterReply = true;
    }

    public synchronized void start() throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("127.0.0.1", CONFIG_PORT));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("esptouch.port", 7001)));
        final ServerSocket server = tcp;
        final DatagramSocket datagrams = udp;
        accepting = thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        thread(new Runnable() {
                            public void run() {
                                exchange(s);
                            }
                        });
                    }
                } catch (IOException e) {
                    // stop() closed the socket
                }
            }
        });
        answering = thread(new Runnable() {
            public void run() {
                answerEsptouch(datagrams);
            }
        });
        log("listening on 127.0.0.1:" + CONFIG_PORT + " and udp " + udp.getLocalPort());
    }

    public synchronized void stop() {
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException e) {
                // already closed
            }
            udp.close();
            tcp = null;
            // A closed socket lets go of its port only once the thread blocked on it has left.
            try {
                accepting.join(2000);
                answering.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Thread thread(Runnable r) {
        Thread t = new Thread(r, "plug");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Request: ssid, bssid, password a line each. Reply: the plug's MAC and config address. */
    private void answerEsptouch(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                String[] lines = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n");
                log("esptouch from " + p.getSocketAddress() + " for " + lines[0]);
                byte[] reply = (mac + "\n" + socket.getLocalAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
        } catch (IOException e) {
            // stop() closed the socket
        }
    }

    @SuppressWarnings("unchecked")
    private void exchange(Socket s) {
        synchronized (this) {
            exchanges++;
        }
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] data = new byte[in.readUnsignedByte()];
            in.readFully(data);
            Map<String, Object> req = (Map<String, Object>) Json.parse(new String(data, StandardCharsets.UTF_8));
            log("config request " + req.keySet());
            int err = check(req);
            byte[] reply = Json.write(Json.obj("uri", "/beginConfigReply", "err", (long) err))
                    .getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(reply.length);
            out.write(reply);
            out.flush();
            log("config reply err " + err);
            if (err == 0) {
                register((String) req.get("account"), ((Number) req.get("key")).longValue());
            }
        } catch (IOException | RuntimeException e) {
            // a closed connection, or a request that is not framed JSON: no reply
            log("config exchange ended: " + e);
        } finally {
            synchronized (this) {
                exchanges--;
            }
            try {
                s.close();
            } catch (IOException e) {
                // closed by the phone
            }
        }
    }

    /** The plug's error code for a request, as it tries to join the network it names. */
    private synchronized int check(Map<String, Object> req) {
        for (String key : new String[]{"wifiID", "wifiPassword", "account", "wifiBssid", "key"}) {
            if (!req.containsKey(key)) {
                return 51;
            }
        }
        if (!"/beginConfigRequest".equals(req.get("uri"))) {
            return 51;
        }
        if (exchanges > 1) {
            return 50;
        }
        if (owner != null && !owner.equals(req.get("account"))) {
            return 58;
        }
        Network joined = null;
        boolean named = false;
        for (Network n : networks) {
            if (n.ssid.equals(req.get("wifiID"))) {
                named = true;
                if (n.bssid.equalsIgnoreCase((String) req.get("wifiBssid"))) {
                    joined = n;
                }
            }
        }
        if (!named) {
            return 52;
        }
        if (joined == null) {
            return 54;
        }
        if (!joined.password.equals(req.get("wifiPassword"))) {
            return 53;
        }
        if (!joined.internet) {
            return 55;
        }
        String server = String.valueOf(req.get("serverIP"));
        if (server.isEmpty() || "null".equals(server)) {
            if (!joined.dns) {
                return 56;
            }
            // the cloud's host name, as the network's DNS resolves it here
            server = URI.create(CloudServer.baseUrl()).getHost();
        }
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(InetAddress.getByName(server), CloudServer.port()), 2000);
        } catch (IOException e) {
            return 57;
        }
        return 0;
    }

    private void register(String account, long key) {
        synchronized (this) {
            if (unplugAfterReply) {
                log("unplugged before reaching the cloud");
                stop();
                return;
            }
            owner = account;
        }
        CloudServer cloud = CloudServer.get();
        boolean registered = cloud != null && cloud.registerPlug(cid, account, key, new CloudServer.PlugLink() {
            public void relay(boolean on) {
                setRelay(on);
            }
        });
        log(registered ? "registered " + cid + " for " + account : "could not register " + cid);
    }

    /** A relay command from the cloud: the plug switches and reports (no load: 0 W at 230 V). */
    private void setRelay(boolean on) {
        CloudServer cloud = CloudServer.get();
        if (cloud != null) {
            cloud.report(cid, on, 0, 230, 0);
        }
    }

    static void log(String s) {
        System.out.println("[plug] " + s);
    }
}
