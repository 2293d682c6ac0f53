/*
 * Serves one CLI connection by reading length-prefixed modified UTF-8 messages of the form
 * type:body in a loop and acting on the type. A handshake records the target device and registers
 * this socket with ConnectionManagement under the full body. A devices message is answered with
 * the serial list from DeviceManager, and exit stops the whole process. Any other message is
 * forwarded whole to the chosen device, after enablePort sets up a port reverse for app(...)
 * messages. The loop ends after a close message.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import utils.CommandUtils;
import utils.ConnectionManagement;
import utils.SocketUtils;

public class CliServerThread extends Thread {
    private Socket socket;
    private ConnectionManagement connectionManagement;
    private DeviceManager deviceManager;
    /**
     * Set by the last handshake to the text before its first dot. It is null until then, or when
     * the body has no dot, and sendCommand then targets the device only if exactly one is
     * connected.
     */
    private String deviceName;

    public CliServerThread(Socket socket, ConnectionManagement connectionManagement, DeviceManager deviceManager) {
        this.socket = socket;
        this.connectionManagement = connectionManagement;
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        try {
            InputStream input = socket.getInputStream();
            DataInputStream dataInput = new DataInputStream(input);
            String type = null;

            do {
                String data = dataInput.readUTF();
                int index = data.indexOf(":");
                // The type is everything before the first colon, so for "app(x):y" the type is
                // "app(x)" and the body "y" keeps any later colons.
                type = data.substring(0, index);
                String body = data.substring(index + 1);

                if (type.equals("handshake")) {
                    if (body.contains(".")) {
                        // A body of "emulator-5554.log" selects "emulator-5554", while "*.log"
                        // selects "*", which sendCommand treats as every device.
                        deviceName = body.split("\\.")[0];
                    } else {
                        deviceName = null;
                    }
                    connectionManagement.set(body, socket);
                } else if (type.equals("devices")) {
                    StringBuilder sb = new StringBuilder();
                    deviceManager.getDevices().forEach(d -> sb.append(d).append(","));
                    if(sb.length() > 0){
                        // Drops the trailing comma, so serials a and b give "devices:a,b", and no
                        // devices gives "devices:".
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    SocketUtils.send(socket, "devices:" + sb.toString());
                } else if (type.equals("exit")) {
                    System.out.println("exiting...");
                    socket.close();
                    System.exit(0);
                } else {
                    // A close message also reaches this branch, so it is forwarded to the device
                    // before the loop condition ends the session.
                    enablePort(data);
                    deviceManager.sendCommand(deviceName, data);
                }
            } while (!type.equals("close"));

            socket.close();
        } catch (IOException e) {
            // An EOFException from readUTF when the CLI disconnects also lands here.
            e.printStackTrace();
            try {
                socket.close();
                System.out.println(socket.isClosed());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void enablePort(String message) {
        String optionsStr = message.substring(0, message.indexOf(":"));
        String options[] = null;
        if (optionsStr.startsWith("app(")) {
            optionsStr = message.substring(0, optionsStr.length() - 1).substring(4);
            options = optionsStr.split(",");
            if (options != null && options.length > 0) {
                try {
                    String url = URLDecoder.decode(options[0], "utf-8");
                    // reverse-forward the port taken from the url so the device can reach this host
                    int i = url.indexOf(":");
                    if (i >= 0) {
                        int port = new URI(url).getPort();
                        if (port > 0 && port <= 65535) {
                            CommandUtils.runAdbCommand("reverse tcp:" + port + " tcp:" + port);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
