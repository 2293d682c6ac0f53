import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.SocketUtils;

public class Client{

    Socket socket;
    /**
     * The pool's worker thread is not a daemon, so the process stays alive after main returns for
     * as long as the reader loop is waiting.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    public static void main(String[] args) {
        String hostname = "127.0.0.1";
        int port = 4000;

        Client client = new Client();

        client.init(hostname, port, (data) -> System.out.println(data));

        // These sends run on the main thread right after init returns, concurrently with the
        // reader task.
        for(int i = 0; i < 10; i++){
            SocketUtils.send(client.socket, "data no: " + i);
        }
    }

    private void init(String hostname, int port, ClientReader reader) {

        try {
            socket = new Socket(hostname, port);

                Runnable runnableTask = () -> {
                    try {
                        InputStream input = socket.getInputStream();
                        DataInputStream dataInput = new DataInputStream(input);
                        String text = "";

                        do {
                            text = dataInput.readUTF();
                            reader.receive(text);
                        } while (!text.equals("bye"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                };

                executor.execute(runnableTask);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
