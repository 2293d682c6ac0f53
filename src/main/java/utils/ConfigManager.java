/*
 * Looks up one key in the classpath resource /config.properties and reloads the file on every
 * call. A read failure is only printed, and a key that is absent gives null.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {
    public static String getProperties(String key) {
        Properties properties = new Properties();
        try (InputStream input = ConfigManager.class.getResourceAsStream("/config.properties")) {
            properties.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }
}
