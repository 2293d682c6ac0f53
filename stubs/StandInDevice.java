// StandInDevice: a plain stand-in for an Android device with the server's app on it, for machines that have none.
// Not part of the build: run it as `java stubs/StandInDevice.java PORT`. It listens on 127.0.0.1:PORT, runs
// `adb connect localhost:PORT` and speaks adb's transport protocol with the adb server, which lists it as the
// device `localhost:PORT`. It serves exec:/shell: (`am start ... -n COMPONENT` starts the app), reverse:forward:
// (answers OKAY) and tcp:12980, the app itself once started: it prints each writeUTF frame it reads and sends it
// back unchanged, an event whose type is the command's type. `shell say TEXT` makes the app send TEXT as an event,
// such as its farewell `bye`. It prints each service that is opened.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class StandInDevice {
    static boolean appStarted = false;

    static class Stream {
        int ours, theirs;
        boolean app, waiting;
        Deque<byte[]> out = new LinkedList<>(); // data to WRTE, one after each OKAY; null stands for CLSE
        ByteArrayOutputStream in = new ByteArrayOutputStream();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            new ProcessBuilder("adb", "connect", "localhost:" + port).inheritIO().start();
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException e) {
                    System.out.println("adb connection ended: " + e);
                }
            }
        }
    }

    static void serve(DataInputStream input, OutputStream output) throws IOException {
        Map<Integer, Stream> streams = new HashMap<>();
        int nextId = 1;
        while (true) {
            byte[] header = new byte[24];
            input.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            String command = new String(header, 0, 4, "US-ASCII");
            int arg0 = h.getInt(4), arg1 = h.getInt(8);
            byte[] payload = new byte[h.getInt(12)];
            input.readFully(payload);
            Stream s = streams.get(arg1);
            if (command.equals("CNXN")) {
                send(output, "CNXN", 0x01000001, 4096, "device::ro.product.name=standin;\0".getBytes("US-ASCII"));
            } else if (command.equals("OPEN")) {
                String service = new String(payload, "UTF-8").replace("\0", "");
                System.out.println("open " + service);
                s = new Stream();
                s.ours = nextId++;
                s.theirs = arg0;
                streams.put(s.ours, s);
                send(output, "OKAY", s.ours, s.theirs, new byte[0]);
                if ((service.startsWith("exec:") || service.startsWith("shell:"))
                        && service.contains("am start") && service.contains(" -n ")) {
                    appStarted = true;
                    s.out.add("Status: ok\n".getBytes("UTF-8"));
                } else if (service.startsWith("reverse:forward:")) {
                    s.out.add("OKAY".getBytes("US-ASCII"));
                } else if (service.startsWith("shell:say ")) {
                    ByteArrayOutputStream event = new ByteArrayOutputStream();
                    new DataOutputStream(event).writeUTF(service.substring(10));
                    for (Stream app : streams.values()) {
                        if (app.app) {
                            app.out.add(event.toByteArray());
                            flush(output, streams, app);
                        }
                    }
                }
                s.app = service.equals("tcp:12980") && appStarted;
                if (!s.app) {
                    s.out.add(null);
                }
                flush(output, streams, s);
            } else if (s != null && command.equals("OKAY")) {
                s.waiting = false;
                flush(output, streams, s);
            } else if (s != null && command.equals("WRTE")) {
                send(output, "OKAY", s.ours, s.theirs, new byte[0]);
                if (s.app) {
                    s.in.write(payload);
                    readFrames(s);
                    flush(output, streams, s);
                }
            } else if (s != null && command.equals("CLSE")) {
                streams.remove(s.ours);
            }
        }
    }

    // takes each whole writeUTF frame out of what the app has read, prints it and queues it to be sent back
    static void readFrames(Stream s) throws IOException {
        byte[] data = s.in.toByteArray();
        int at = 0;
        while (data.length - at >= 2) {
            int length = 2 + ((data[at] & 0xff) << 8 | (data[at + 1] & 0xff));
            if (data.length - at < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(data, at, at + length);
            System.out.println("app got: " + new DataInputStream(new ByteArrayInputStream(frame)).readUTF());
            s.out.add(frame);
            at += length;
        }
        s.in.reset();
        s.in.write(data, at, data.length - at);
    }

    static void flush(OutputStream output, Map<Integer, Stream> streams, Stream s) throws IOException {
        while (!s.waiting && !s.out.isEmpty()) {
            byte[] data = s.out.poll();
            if (data == null) {
                send(output, "CLSE", s.ours, s.theirs, new byte[0]);
                streams.remove(s.ours);
            } else {
                send(output, "WRTE", s.ours, s.theirs, data);
                s.waiting = true;
            }
        }
    }

    static void send(OutputStream output, String command, int arg0, int arg1, byte[] payload) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int name = ByteBuffer.wrap(command.getBytes("US-ASCII")).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        h.putInt(name).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(name ^ 0xffffffff);
        output.write(h.array());
        output.write(payload);
        output.flush();
    }
}
