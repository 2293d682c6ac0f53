/*
 * Relays every message from one device socket to subscribed CLI sockets until the device sends
 * "bye" or the stream fails. The routing key is the text before the first colon, and sockets
 * registered in ConnectionManagement under "<serial>.<key>" or "*.<key>" get the full text.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import utils.ConnectionManagement;
import utils.SocketUtils;

public class DeviceClient implements Runnable {
    private ConnectionManagement connectionManagement;
    private String deviceName;
    private Socket socket;

    public DeviceClient(String deviceName, Socket socket, ConnectionManagement connectionManagement) throws IOException {
        this.deviceName = deviceName;
        this.connectionManagement = connectionManagement;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            InputStream input = socket.getInputStream();
            DataInputStream dataInput = new DataInputStream(input);
            String text = "";

            do {
                text = dataInput.readUTF();
                System.out.println("From Device: " + text);

                // A limit of 2 makes "log:a:b" give the key "log", and text with no colon uses the
                // whole text as the key.
                String key = text.split(":", 2)[0];
                // A set, so a CLI registered under both the serial key and the wildcard key
                // receives one copy.
                Set<Socket> clis = new HashSet<>();
                if(connectionManagement.contains(deviceName + "." + key)) {
                    clis.addAll(connectionManagement.get(deviceName + "." + key));
                }

                if(connectionManagement.contains("*." + key)) {
                    clis.addAll(connectionManagement.get("*." + key));
                }

                for(Socket cli : clis) {
                    SocketUtils.send(cli, text);
                }
            } while (!text.equals("bye"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing here lets the next refreshDeviceLists pass see the socket as closed and
            // reconnect the device.
            try {
                socket.close();
                System.out.println("Device disconnected: " + deviceName);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
