package unlimited.util;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class DatagramSockets {

    public static DatagramSocket createDatagramSocket(int udpport) throws SocketException {
        return createBoundDatagramSocket(udpport, "0.0.0.0");
    }

    public static DatagramSocket createBoundDatagramSocket(int udpport, String bindingaddress) throws SocketException {
        DatagramSocket srvsocket = null;
        boolean ok = false;
        int times100mswaited = 0;

        do {
            try {
                srvsocket = new DatagramSocket(new InetSocketAddress(bindingaddress, udpport));
                ok = true;
            } catch (SocketException ex) {
                String errmsg = ex.getMessage();

                // Only a message containing "cannot bind", matched case-insensitively, is retried;
                // any other SocketException is rethrown at once.
                if (errmsg.toLowerCase().indexOf("cannot bind") != -1) {
                    if (times100mswaited < 10000) {
                        try {
                            // An interrupt during the sleep is swallowed, and the 10 ms still
                            // counts toward the limit.
                            Thread.sleep(10);
                        } catch (InterruptedException ie) {
                        }

                        times100mswaited += 10;
                    } else {
                        throw ex;
                    }
                } else {
                     throw ex;
                }
            }
        } while (ok == false); // retries in 10 ms steps for up to 10 seconds, then throws

        return srvsocket;
    }
}
