/*
 * Writes one string as a writeUTF frame (a two-byte big-endian length, then modified UTF-8) and
 * flushes it at once; write errors are printed, not thrown.
 */
package utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketUtils {
    public static void send(Socket socket, String data) {
        try {
            DataOutputStream dataOutput = new DataOutputStream(socket.getOutputStream());
            dataOutput.writeUTF(data);
            dataOutput.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
