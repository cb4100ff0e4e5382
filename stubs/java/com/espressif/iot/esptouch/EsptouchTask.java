package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ESPTouch library's smart-config task (com.espressif.iot.esptouch.EsptouchTask).
 * Instead of Espressif's encoding it sends the Wi-Fi settings in plain UDP datagrams to the plug
 * stand-in, which answers the sender with its own address:
 *
 *   request (phone to plug), UTF-8 text:  ssid + "\n" + bssid + "\n" + password
 *   reply   (plug to phone), UTF-8 text:  bssid + "\n" + ip   (the plug's BSSID/MAC and IP address)
 *
 * The request goes to system property esptouch.target (default 255.255.255.255, the broadcast the
 * real protocol uses), port esptouch.port (default 7001), and is sent again every second until
 * the expected number of plugs (distinct BSSIDs) has answered, esptouch.timeout ms (default
 * 60000) have passed, or interrupt() is called. On time-out the result is one failed entry; on an
 * interrupt with no answer it is one cancelled entry.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final String TAG = "EsptouchTask";

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private volatile boolean interrupted;
    private DatagramSocket socket;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 60000);
        try {
            InetAddress target = InetAddress.getByName(System.getProperty("esptouch.target", "255.255.255.255"));
            int port = Integer.getInteger("esptouch.port", 7001);
            byte[] request = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                if (interrupted) {
                    return cancelledOr(results);
                }
                socket = new DatagramSocket();
            }
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[512];
            while (!interrupted && results.size() < expectTaskResultCount
                    && System.currentTimeMillis() < deadline) {
                try {
                    socket.send(new DatagramPacket(request, request.length, target, port));
                } catch (IOException e) {
                    // An unreachable target is like a plug that does not answer: keep trying.
                    Log.w(TAG, "send to " + target + ":" + port + " failed: " + e);
                }
                try {
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    String[] lines = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split("\n");
                    if (lines.length < 2) {
                        continue;
                    }
                    String bssid = lines[0].trim();
                    boolean known = false;
                    for (IEsptouchResult r : results) {
                        known |= r.getBssid().equals(bssid);
                    }
                    if (!known) {
                        results.add(new Result(true, false, bssid, InetAddress.getByName(lines[1].trim())));
                    }
                } catch (SocketTimeoutException e) {
                    // no answer within this second; send again
                }
            }
        } catch (IOException e) {
            // interrupt() closes the socket, which ends a waiting receive here
            if (!interrupted) {
                Log.e(TAG, "executeForResults: " + e);
            }
        } finally {
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        if (interrupted) {
            return cancelledOr(results);
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null, null));
        }
        return results;
    }

    private static List<IEsptouchResult> cancelledOr(List<IEsptouchResult> results) {
        if (results.isEmpty()) {
            results.add(new Result(false, true, null, null));
        }
        return results;
    }

    @Override
    public synchronized void interrupt() {
        interrupted = true;
        if (socket != null) {
            socket.close();
        }
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress inetAddress;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.inetAddress = inetAddress;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}
