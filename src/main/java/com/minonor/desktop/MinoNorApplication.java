/*
 * Loads the FXML layout as the root of a 1280 by 800 scene and applies the stylesheet. It then
 * titles the stage, sets a 1024 by 680 minimum window size and shows it. Both resources are the
 * same two paths DesktopSelfTest checks for.
 */
package com.minonor.desktop;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** JavaFX entry point. */
public final class MinoNorApplication extends Application {
    @Override
    public void start(Stage stage) throws IOException {
        Parent root = FXMLLoader.load(MinoNorApplication.class.getResource("/com/minonor/desktop/minonor.fxml"));
        // These sizes only set the first window size; the minimums set below are smaller, so the
        // user can shrink the window.
        Scene scene = new Scene(root, 1_280, 800);
        scene.getStylesheets().add(MinoNorApplication.class.getResource("/com/minonor/desktop/minonor.css")
                .toExternalForm());
        stage.setTitle("MinoNor · Campaign Workspace");
        stage.setMinWidth(1_024);
        stage.setMinHeight(680);
        stage.setScene(scene);
        stage.show();
    }
}
