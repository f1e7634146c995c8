/*
 * Asks one time server for the current time with a single SNTP exchange. When the answer passes
 * its checks, it stores the server time together with the elapsed-realtime tick it belongs to.
 * Adding the ticks elapsed since referenceElapsedTime to ntpTimeMillis then gives the server time
 * later without asking again. requestTime returns false on any failure and leaves both fields as
 * they were, since they are assigned only after every check.
 */
package app.alarm;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.seiko.log.LogUtil;

/**
 * One SNTP request (RFC 4330) over UDP to a host's NTP port. After a success ntpTimeMillis is the
 * server's time (ms since 1970) at the answer and referenceElapsedTime the
 * SystemClock.elapsedRealtime() of that moment.
 */
public class SntpClient {
    public final static String TAG = SntpClient.class.getSimpleName();
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    /**
     * These are byte offsets of the 8-byte timestamps in the 48-byte header: originate at 24,
     * receive at 32, transmit at 40.
     */
    private static final int TRANSMIT_OFFSET = 40;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    // Seconds from 1900-01-01 (the NTP epoch) to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Server time in ms since 1970 at the moment the answer arrived. It changes only when
     * requestTime succeeds.
     */
    public long ntpTimeMillis;
    public long referenceElapsedTime;

    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // receive waits at most timeoutMs. A timeout throws, and the catch turns it into
            // false.
            socket.setSoTimeout(timeoutMs);
            // connect fixes the peer, so datagrams from other addresses are not received on this
            // socket.
            socket.connect(address, NTP_PORT);
            byte[] request = new byte[PACKET_SIZE];
            // LI 0, version 4, mode 3 (client).
            request[0] = (4 << 3) | 3;
            long requestTime = System.currentTimeMillis();
            // This tick is taken next to the wall time so the round trip is measured on the
            // monotonic clock.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(request, TRANSMIT_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, PACKET_SIZE));

            byte[] buffer = new byte[PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(buffer, PACKET_SIZE);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The arrival time is the send wall time plus the elapsed ticks, so a wall-clock
            // change during the wait does not skew it. Sent at 1000 and answered 40 ticks later
            // gives 1040.
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 3;
            int mode = buffer[0] & 7;
            int stratum = buffer[1] & 0xff;
            boolean echoed = true;
            // The server must echo our transmit timestamp as its originate timestamp, byte for
            // byte. Otherwise the answer belongs to some other request.
            for (int i = 0; i < 8; i++) {
                echoed &= buffer[ORIGINATE_OFFSET + i] == request[TRANSMIT_OFFSET + i];
            }
            // Rejects a short packet, leap indicator 3 (server clock not synchronized), a mode
            // other than server or broadcast, and a stratum outside 1 to 15. It also rejects a
            // missing echo and zero transmit seconds.
            if (response.getLength() < PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15 || !echoed || readUnsigned32(buffer, TRANSMIT_OFFSET) == 0) {
                LogUtil.e(TAG, "invalid answer from " + host);
                return false;
            }
            long receiveTime = readTimeStamp(buffer, RECEIVE_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_OFFSET);
            // Clock offset d = ((T2 - T1) + (T3 - T4)) / 2 (RFC 4330, section 5).
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            ntpTimeMillis = responseTime + clockOffset;
            // The tick at arrival pairs with ntpTimeMillis, so later ticks can be added to it.
            referenceElapsedTime = responseTicks;
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "request failed: " + e);
            return false;
        } finally {
            // The socket is closed on every path once it has been opened, including failures.
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Reads four bytes big-endian as an unsigned value in a long, so 0xFFFFFFFF stays 4294967295
     * rather than -1.
     */
    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /** An NTP timestamp (seconds since 1900 and a 32-bit fraction) in ms since 1970. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // With the top bit clear the seconds count from 2036-02-07, the next era (RFC 4330, section 3).
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        // The fraction scales by 1000 / 2^32, so 0x80000000 gives 500 ms. fraction * 1000 stays
        // below 2^42 and fits in a long.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        // Example: millis 1500 gives seconds 1 plus the 1970 offset, and a fraction of 500 * 2^32
        // / 1000 = 0x80000000.
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        // Writes both 32-bit values big-endian. The byte cast keeps the low 8 bits of each shifted
        // value.
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
