package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;

import unlimited.util.DatagramSockets;

/**
 * A very naive attempt to discover the UDP port mapping of a NAT.
 */
public class UdpPortProbe{

    /**
     * Listen for UDP packets and return the remote socket port of the last packet
     * received before the socket times out.
     */
    public static int receiveSenderPort(int port){
        DatagramSocket s = null;
        int senderPort = -1;

            // Longer packets are truncated; only the sender port is used.
            byte[] bytes = new byte[16];
            DatagramPacket datagram = new DatagramPacket(bytes, bytes.length);
            boolean done = false;
            try{
                s = new DatagramSocket(port);
                s.setSoTimeout(5000);
                while(!done){
                    // The loop ends only when receive throws, normally on the 5000 ms timeout, so
                    // senderPort holds the port of the last packet received, or -1 if none
                    // arrived.
                    s.receive(datagram);
                    senderPort = datagram.getPort();
                }
            }catch(IOException e){
                e.printStackTrace();
            }

        try{
            s.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return senderPort;
    }

    /**
     * Send 50 probe packets to the given address and return the local port they were sent from.
     */
    public static int sendProbe(int localPort, String address, int port)
            throws SocketException, IOException {
        DatagramSocket s = null;
        int remotePort = -1;
        try{
            s = DatagramSockets.createDatagramSocket(localPort);
            // The port actually bound is returned, which matters when 0 was passed and the system
            // chose the port.
            localPort = s.getLocalPort();
            InetSocketAddress addr = new InetSocketAddress(address, port);
            s.connect(addr);
            byte[] bytes = new byte[16];
            bytes[3] = 5;
            DatagramPacket datagram;
            for(int x = 0; x < 50; x++){
                // An unreachable error on one send must not end the loop; the remaining probes are
                // still sent.
                try{
                    datagram = new DatagramPacket(bytes, bytes.length);
                    s.send(datagram);
                }catch(PortUnreachableException e){
                }
            }
        }finally{
            if(s != null){
                s.disconnect();
                s.close();
            }
        }
        return localPort;
    }

    public static void main(String[] args) {
    }
}
