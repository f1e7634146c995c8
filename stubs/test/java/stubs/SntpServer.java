/*
 * A daemon thread turns each 48-byte client request into the reply in place, and stops once close
 * shuts the socket.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Stands in for an NTP server (the pool hosts the app asks for network time): answers SNTP
 * requests (RFC 4330) over UDP on this machine's NTP port 123 with its own clock shifted by
 * offsetMillis, which its caller sets. Binding port 123 needs root (as the tests run here and in CI).
 */
public class SntpServer implements AutoCloseable {
    public volatile long offsetMillis;
    private final DatagramSocket socket;

    public SntpServer(long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(123);
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, 48);
                socket.receive(packet);
                long receive = System.currentTimeMillis() + offsetMillis;
                if (packet.getLength() < 48 || (buffer[0] & 7) != 3) continue;
                // Version as asked, mode 4 (server); stratum 1; the request's transmit time as originate.
                buffer[0] = (byte) ((buffer[0] & 0x38) | 4);
                buffer[1] = 1;
                System.arraycopy(buffer, 40, buffer, 24, 8);
                // Unlike real servers, which fill them in, root delay, dispersion and reference ID
                // keep the request's bytes.
                putTime(buffer, 16, receive);
                putTime(buffer, 32, receive);
                putTime(buffer, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(packet);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void putTime(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + 2208988800L, fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
