/*
 * Drives the running server end to end over port 4000, with device processes reached through adb,
 * sending writeUTF frames and reading readUTF answers. Tests run in name order because later ones
 * depend on state left by earlier ones: only one device exists until test7 adds the second, and
 * test8 counts app connections opened so far. Device output is collected into buffers that waitFor
 * polls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.vidstige.jadb.JadbConnection;
import se.vidstige.jadb.JadbDevice;
import utils.CommandUtils;
import utils.SocketUtils;

// Runs Server.main against stand-in devices (stubs/StandInDevice.java) through Debian's adb, as a client does
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    /**
     * StringBuffer is synchronized, because reader threads append to it while the test thread
     * searches it.
     */
    static StringBuffer output1 = new StringBuffer(), output2 = new StringBuffer();
    static Process device1, device2;

    @BeforeClass
    public static void startDeviceAndServer() throws Exception {
        // The device must be listed in Device state before the server starts, so the server finds
        // it at startup.
        device1 = startDevice(5600, output1);
        waitFor(() -> listed("localhost:5600"));
        Server.main(new String[0]);
    }

    @AfterClass
    public static void stopDevices() {
        device1.destroy();
        if (device2 != null) {
            device2.destroy();
        }
        // Disconnecting both serials keeps the adb server from retaining these devices after the
        // run.
        CommandUtils.runAdbCommand("disconnect localhost:5600");
        CommandUtils.runAdbCommand("disconnect localhost:5601");
    }

    @Test
    public void test1DevicesAreListed() throws Exception {
        Socket client = client(null);
        SocketUtils.send(client, "devices:");
        // Only 5600 exists here, since the second device is started in test7.
        assertEquals("devices:localhost:5600", read(client));
    }

    @Test
    public void test2EventsGoToTheDeviceAndAllDevicesSubscribers() throws Exception {
        // One client subscribes by serial and one by "*"; each echoed event must reach both, in
        // the order it was sent.
        Socket device = client("localhost:5600.tap");
        Socket all = client("*.tap");
        SocketUtils.send(device, "tap:1,2");
        SocketUtils.send(device, "tap:3,4");
        for (Socket client : new Socket[] {device, all}) {
            assertEquals("tap:1,2", read(client));
            assertEquals("tap:3,4", read(client));
        }
    }

    @Test
    public void test3HandshakeWithoutDeviceSendsToTheOnlyDevice() throws Exception {
        // A handshake without a serial must go to localhost:5600, the single attached device; the
        // "*.ping" subscriber sees its echo.
        Socket ping = client("ping");
        Socket subscriber = client("*.ping");
        SocketUtils.send(ping, "ping:1");
        assertEquals("ping:1", read(subscriber));
    }

    @Test
    public void test4AppCommandReversesTheUrlsPort() throws Exception {
        Socket client = client("*.app(http%3A%2F%2Flocalhost%3A8080)");
        // The percent-encoded URL carries port 8080, so the device must be asked for
        // reverse:forward:tcp:8080;tcp:8080.
        SocketUtils.send(client, "app(http%3A%2F%2Flocalhost%3A8080):open");
        assertEquals("app(http%3A%2F%2Flocalhost%3A8080):open", read(client));
        waitFor(() -> output1.indexOf("open reverse:forward:tcp:8080;tcp:8080") >= 0);

        SocketUtils.send(client, "app(http%3A%2F%2Flocalhost):open");
        waitFor(() -> output1.indexOf("app got: app(http%3A%2F%2Flocalhost):open") >= 0);
        // For a URL without a port, no second reverse may be opened. Splitting with -1 keeps empty
        // ends, so the piece count minus one is the occurrence count: one match gives 2 pieces,
        // which gives 1.
        assertEquals(1, output1.toString().split("open reverse:", -1).length - 1);
    }

    @Test
    public void test5CloseEndsTheConnection() throws Exception {
        Socket client = client(null);
        SocketUtils.send(client, "close:");
        // After close: the server shuts the socket, and readUTF hits end of stream.
        assertThrows(EOFException.class, () -> read(client));
    }

    @Test
    public void test6ClientSendsItsTenLines() throws Exception {
        Socket subscriber = client("*.data no");
        // Client.main must produce ten events in order, "data no: 0" through "data no: 9".
        Client.main(new String[0]);
        for (int i = 0; i < 10; i++) {
            assertEquals("data no: " + i, read(subscriber));
        }
    }

    @Test
    public void test7SecondDeviceIsAttachedByTheRefresh() throws Exception {
        device2 = startDevice(5601, output2);
        // The server's refresh must attach the new device and open its app on tcp:12980 before
        // events can reach it.
        waitFor(() -> output2.indexOf("open tcp:12980") >= 0);
        Socket all = client("*.tap");
        SocketUtils.send(all, "tap:9");
        // One send goes to both devices, so the "*" subscriber gets two echoes.
        assertEquals("tap:9", read(all));
        assertEquals("tap:9", read(all));
        waitFor(() -> output1.indexOf("app got: tap:9") >= 0 && output2.indexOf("app got: tap:9") >= 0);
    }

    @Test
    public void test8FarewellClosesTheConnectionAndTheRefreshReopensIt() throws Exception {
        Socket bye = client("*.bye");
        // The app on 5600 sends the farewell "bye", which must reach the "*.bye" subscriber.
        CommandUtils.runAdbCommand("-s localhost:5600 shell say bye");
        assertEquals("bye", read(bye));
        // Three pieces mean a second tcp:12980 open, which shows the refresh reconnected the app
        // after the farewell.
        waitFor(() -> output1.toString().split("open tcp:12980", -1).length == 3);
        Socket device = client("localhost:5600.tap");
        SocketUtils.send(device, "tap:10");
        assertEquals("tap:10", read(device));
    }

    static Process startDevice(int port, StringBuffer output) throws IOException {
        String java = System.getProperty("java.home") + "/bin/java";
        // The same Java runs the device, with stderr merged so one reader captures all of its
        // output.
        Process process = new ProcessBuilder(java, "stubs/StandInDevice.java", "" + port).redirectErrorStream(true).start();
        // The reader thread echoes each line with its port and ends when the process's output
        // closes.
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println("device " + port + ": " + line);
                    output.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return process;
    }

    static boolean listed(String serial) {
        try {
            // Any failure to query adb counts as not listed, so waitFor keeps polling.
            for (JadbDevice device : new JadbConnection().getDevices()) {
                if (device.getSerial().equals(serial) && device.getState() == JadbDevice.State.Device) {
                    return true;
                }
            }
        } catch (Exception e) {
            // adb's daemon is not up yet
        }
        return false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times, 200 ms apart (about 30 s). The final check still passes if the
        // condition became true after the last poll.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    // connects to port 4000 as a client; a handshake is followed by devices:, whose answer shows it was taken
    static Socket client(String handshake) throws Exception {
        Socket socket = null;
        // Allows 51 attempts 200 ms apart (about 10 s) while the server binds its port, then
        // rethrows the last error.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 4000);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // A missing answer then fails with a timeout after 10 s instead of hanging the test.
        socket.setSoTimeout(10000);
        if (handshake != null) {
            SocketUtils.send(socket, "handshake:" + handshake);
            SocketUtils.send(socket, "devices:");
            read(socket);
        }
        return socket;
    }

    static String read(Socket socket) throws IOException {
        // DataInputStream does not buffer, so a new one per call loses no bytes of later frames.
        return new DataInputStream(socket.getInputStream()).readUTF();
    }
}
