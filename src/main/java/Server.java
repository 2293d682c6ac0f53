/*
 * Starts the server. It runs an initial adb devices command and a device refresh, then refreshes
 * again every five seconds on a Timer thread, and starts ServerThread with the shared
 * DeviceManager and ConnectionManagement.
 */
import java.util.Timer;
import java.util.TimerTask;

import utils.CommandUtils;
import utils.ConnectionManagement;

public class Server {
    public static void main(String[] args) {
        ConnectionManagement connectionManagement = new ConnectionManagement();
        CommandUtils.runAdbCommand("devices");
        DeviceManager deviceManager = new DeviceManager(connectionManagement);
        deviceManager.refreshDeviceLists();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                deviceManager.refreshDeviceLists();
            }
        }, 5000, 5000);
        new ServerThread(deviceManager, connectionManagement).start();
    }
}
