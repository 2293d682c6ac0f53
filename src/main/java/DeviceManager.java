/*
 * Tracks device sockets by serial. refreshDeviceLists, which the timer calls repeatedly, connects
 * each adb device that has no open socket and starts a DeviceClient reader for it. CLI threads
 * then call getDevices for a live serial list and sendCommand to write to one or all of these
 * sockets. deviceSockets is shared between the timer thread and the CLI threads.
 */
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import se.vidstige.jadb.JadbConnection;
import se.vidstige.jadb.JadbDevice;
import se.vidstige.jadb.JadbException;

import utils.CommandUtils;
import utils.ConfigManager;
import utils.ConnectionManagement;
import utils.SocketUtils;

public class DeviceManager {

    private JadbConnection jadbConnection = null;
    private Map<String, JadbDevice> devices = null;
    private Map<String, Socket> deviceSockets = null;
    private ExecutorService threadPool = null;
    private ConnectionManagement connectionManagement;


    public DeviceManager(ConnectionManagement connectionManagement) {
        this.connectionManagement = connectionManagement;
        jadbConnection = new JadbConnection();
        devices = new HashMap<>();
        // Concurrent map because the timer thread writes it while CLI threads read it.
        deviceSockets = new ConcurrentHashMap<>();
        // At most ten DeviceClient readers run at once, and any further devices wait in the pool
        // queue.
        threadPool = Executors.newFixedThreadPool(10);
    }

    public void refreshDeviceLists() {
        try {
            List<JadbDevice> devices = jadbConnection.getDevices();

            for(JadbDevice device : devices) {
                Socket socket = deviceSockets.get(device.getSerial());
                // A missing socket means the device is new, and a closed one means its
                // DeviceClient ended, so both cases get a full setup again.
                if(socket == null || socket.isClosed()) {
                    System.out.println("New Device Connected: " + device.getSerial());
                    // Forwards local port 12980 to the device, then waits one second before
                    // launching the app named by the "application" property with the extra
                    // debug=true. The -W flag waits for the launch, and the socket connects
                    // through the forward.
                    CommandUtils.runAdbCommand("-s " + device.getSerial() + " forward tcp:12980 tcp:12980");
                    Thread.sleep(1000);
                    device.execute("am", "start", "-W", "-n", ConfigManager.getProperties("application"), "--es", "debug", "true");
                    socket = new Socket("127.0.0.1", 12980);
                    deviceSockets.put(device.getSerial(), socket);
                    threadPool.execute(new DeviceClient(device.getSerial(), socket, connectionManagement));
                }
            }
        } catch (IOException | JadbException | InterruptedException e) {
            // One failure ends this pass, so the remaining devices are retried on the next timer
            // tick.
            e.printStackTrace();
        }
    }

    public List<String> getDevices() {
        try {
            // Queries adb directly rather than deviceSockets, so the list can include devices that
            // have no socket yet.
            return jadbConnection.getDevices().stream().map(JadbDevice::getSerial).collect(Collectors.toList());
        } catch (IOException | JadbException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void sendCommand(String deviceName, String command) {
        List<Socket> sockets = new ArrayList<>();
        // Target rules: a null name with exactly one socket selects that socket, "*" selects all
        // of them, and any other name is looked up by serial.
        if(deviceName == null && deviceSockets.size() == 1) {
            sockets.add(deviceSockets.entrySet().iterator().next().getValue());
        } else if(deviceName != null && deviceName.equals("*")) {
            sockets.addAll(deviceSockets.values());
        } else {
            sockets.add(deviceSockets.get(deviceName));
        }

        for(Socket socket : sockets) {
            SocketUtils.send(socket, command);
            System.out.println("command sent:" + command);
        }
    }
}
