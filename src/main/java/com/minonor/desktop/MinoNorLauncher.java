package com.minonor.desktop;

import java.util.Arrays;

import javafx.application.Application;

/** Launcher that either runs the self-test or starts the JavaFX application. */
public final class MinoNorLauncher {
    private MinoNorLauncher() {
    }

    public static void main(String[] arguments) {
        // The flag may appear anywhere among the arguments. In self-test mode JavaFX is never
        // launched, so no window opens.
        if (Arrays.asList(arguments).contains("--self-test")) {
            int result = DesktopSelfTest.run();
            // Exits explicitly only on failure so the process status reports it; on success main
            // returns normally with status 0.
            if (result != 0) {
                System.exit(result);
            }
            return;
        }
        Application.launch(MinoNorApplication.class, arguments);
    }
}
