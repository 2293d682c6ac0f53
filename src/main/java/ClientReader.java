/**
 * Callback that receives the text of each message the client reads.
 */
public interface ClientReader {
    void receive(String data);
}
