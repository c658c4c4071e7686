package com.dalrevio.giinii.ui;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpScan {
    private static final String TAG = UdpScan.class.getSimpleName();
    private static final int port = 49142;
    private static final int UDP_TIMEOUT = 10 * 1000;
    public static boolean alive;
    private final String listenIP;
    private static DatagramSocket socket = null;
    private static byte[] buffer = new byte[4096];
    private static DatagramPacket packet;

    public UdpScan() {
        listenIP = "192.72.1.1";
        // the socket is shared, so it is created only once
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                packet = new DatagramPacket(buffer, buffer.length);

                socket = new DatagramSocket(port, InetAddress.getByName(listenIP));
                socket.setBroadcast(true);
                socket.setSoTimeout(UDP_TIMEOUT);
                alive = true;
            } catch (IOException e) {
                alive = false;
                Log.i("CAMERASNIFFER", "===Create DatagramSocket Failed!");
            }
        }
    }


    public void toDo() {
        while (alive) {
            try {
                // receive shrinks the packet length to the size of the last datagram, so the
                // length is reset to the full buffer each time.
                packet.setLength(buffer.length);
                // After 10 seconds without data, receive throws a timeout, which is caught, and
                // the loop waits again.
                socket.receive(packet);
                String receiveData = new String(packet.getData(), packet.getOffset(), packet.getLength());
                Log.i("XXXX", receiveData);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
