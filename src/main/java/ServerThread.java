/*
 * Accepts TCP clients on port 4000 in an endless loop and starts one CliServerThread per accepted
 * socket. Every client thread gets the same DeviceManager and ConnectionManagement, so device
 * state and subscriptions are shared across all clients. An IOException from binding or accepting
 * ends the loop and closes the listening socket.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import utils.ConnectionManagement;

public class ServerThread extends Thread {
    private DeviceManager deviceManager;
    private ConnectionManagement connectionManagement;

    public ServerThread(DeviceManager deviceManager, ConnectionManagement connectionManagement) {
        this.deviceManager = deviceManager;
        this.connectionManagement = connectionManagement;
    }

    @Override
    public void run() {
        try (ServerSocket serverSocket = new ServerSocket(4000)) {
            System.out.println("Server is listening on port 4000");
            while (true) {
                Socket socket = serverSocket.accept();
                new CliServerThread(socket, connectionManagement, deviceManager).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
