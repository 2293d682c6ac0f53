package utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandUtils {
    public static void runAdbCommand(String args) {
        List<String> command = new ArrayList<>();
        command.add("adb");
        command.addAll(Arrays.asList(args.split(" ")));
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
