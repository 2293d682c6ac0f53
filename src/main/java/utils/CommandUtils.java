/*
 * Runs adb with arguments split on single spaces, on this process's console, and blocks until it
 * exits; failures are only printed.
 */
package utils;

import java.io.IOException;

public class CommandUtils {
    public static void runAdbCommand(String args) {
        try {
            new ProcessBuilder(("adb " + args).split(" ")).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
