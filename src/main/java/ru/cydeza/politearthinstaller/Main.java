/*
 * Starts the JavaFX application and shows a fixed-size 500×300 window whose content is loaded from
 * main.fxml, found next to this class.
 */
package ru.cydeza.politearthinstaller;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws IOException {
        Parent root = FXMLLoader.load(getClass().getResource("main.fxml"));
        primaryStage.setTitle("PolitEarth");
        primaryStage.setResizable(false);
        primaryStage.setScene(new Scene(root, 500, 300));
        primaryStage.show();


    }

    public static void main(String[] args) {
        // Hands control to the JavaFX runtime, which calls start on the FX thread.
        launch();
    }
}
