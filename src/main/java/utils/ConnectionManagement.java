package utils;

import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManagement {
    // the sockets of the clients that subscribed with each key: "<serial>.<event type>" or "*.<event type>"
    private Map<String, Set<Socket>> connections = new ConcurrentHashMap<>();

    public void set(String key, Socket socket) {
        connections.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(socket);
    }

    public boolean contains(String key) {
        return connections.containsKey(key);
    }

    public Set<Socket> get(String key) {
        return connections.get(key);
    }
}
