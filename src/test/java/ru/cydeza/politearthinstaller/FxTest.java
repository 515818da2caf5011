/*
 * Test base that starts the JavaFX toolkit once per JVM and runs code on its thread as
 * FutureTasks. Tests queue an action with fx, then wait on it with get and a timeout. The base
 * also writes the registry file that reg answers from, loads main.fxml with an initialize that
 * does nothing, and finds and confirms open dialogs.
 */
package ru.cydeza.politearthinstaller;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

// Runs the JavaFX toolkit once under Xvfb; tests close the code's dialogs themselves
abstract class FxTest {
    /**
     * These keys are shared by registry and by the tests that read the values back.
     */
    static final String NET = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";
    static final String SHELL_FOLDERS = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    static {
        // Platform.startup may run only once per JVM, and the static block runs once, so every
        // subclass can use the same toolkit.
        Platform.startup(() -> {
        });
        // Without this, closing the last window would end the toolkit, and later tests, for
        // example the one after MainTest closes its stage, could no longer run on it.
        Platform.setImplicitExit(false);
    }

    /**
     * The task runs later on the FX thread; get on it blocks until it has run, and any exception
     * from the call comes back wrapped in an ExecutionException.
     */
    static <T> FutureTask<T> fx(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task;
    }

    /**
     * This overload lets void method references such as controller::checkNET go through the same
     * path, with null as the result.
     */
    static FutureTask<Object> fx(Runnable run) {
        return fx(() -> {
            run.run();
            return null;
        });
    }

    // Writes the registry that stubs/reg answers from, with these values under NET
    static void registry(String netValues) throws Exception {
        // The file path comes from the REGISTRY_FILE environment variable. The Shell Folders
        // section always holds the same Desktop value, and the doubled backslashes are .reg
        // escapes, so reg returns the path with single backslashes.
        Files.writeString(Path.of(System.getenv("REGISTRY_FILE")), "Windows Registry Editor Version 5.00\n\n[" + NET + "]\n"
                + netValues + "\n[" + SHELL_FOLDERS + "]\n\"Desktop\"=\"C:\\\\Users\\\\John Doe\\\\Desktop\"\n");
    }

    // main.fxml joined to a Controller whose initialize does nothing, so each step runs alone
    static Controller controller() throws Exception {
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
        // The factory ignores the requested type and always returns this subclass.
        loader.setControllerFactory(type -> new Controller() {
            @Override
            public void initialize() {
            }
        });
        loader.load();
        return loader.getController();
    }

    // Waits for a dialog, presses its OK and gives back "title: header"
    static String closeDialog() throws Exception {
        // Polls up to 100 times, 100 ms apart, which is about 10 seconds. The sleep sits in the
        // update part, so it runs only after a poll that found nothing. Each poll lists the
        // windows on the FX thread.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            String closed = fx(() -> {
                for (Window window : Window.getWindows()) {
                    // Firing OK closes the dialog, and the title and header are read from the
                    // window that held it.
                    if (window.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return ((Stage) window).getTitle() + ": " + pane.getHeaderText();
                    }
                }
                return null;
            }).get(5, SECONDS);
            if (closed != null) {
                return closed;
            }
        }
        throw new AssertionError("No dialog was shown");
    }
}
