/*
 * End-to-end run of Main. The test packs an update.zip with two empty entries and serves it from
 * stubs/UpdateServer in a child JVM, which it sets as the HTTP proxy. It points user.home and the
 * registry at passing values, starts Main on a new Stage, waits for the final progress text and
 * then checks that both entries were unpacked.
 */
package ru.cydeza.politearthinstaller;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest extends FxTest {

    @Test
    void startChecksDownloadsAndUnpacks(@TempDir Path dir) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("update.zip")))) {
            zip.putNextEntry(new ZipEntry("PolitEarth.exe"));
            zip.putNextEntry(new ZipEntry("data/settings.txt"));
        }
        // Port 0 lets the server take a free port; its first output line holds the address, and
        // the part after the last colon is that port.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", dir.toString(), "0").start();
        try {
            String address = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            // With the proxy set, every HTTP request the installer makes goes to the stub,
            // whatever host it names.
            System.setProperty("http.proxyPort", address.substring(address.lastIndexOf(':') + 1));
            System.setProperty("user.home", dir + "/home");
            registry("\"Release\"=dword:00080ff3\n");

            Stage stage = fx(() -> {
                Stage s = new Stage();
                new Main().start(s);
                return s;
            }).get(10, SECONDS);
            Label progressText = (Label) stage.getScene().lookup("#progressText");
            assertEquals("PolitEarth", stage.getTitle());
            // programData is user.home joined with "\\PolitEarth", the same form the folder checks
            // in ControllerTest use.
            String programData = dir + "/home\\PolitEarth";
            // Waits up to about 10 seconds for the run to reach its last step.
            for (int i = 0; i < 100 && !progressText.getText().equals("Завершение..."); i++) {
                Thread.sleep(100);
            }
            assertEquals("Завершение...", progressText.getText());
            assertTrue(new File(programData, "PolitEarth.exe").isFile());
            assertTrue(new File(programData, "data/settings.txt").isFile());
            fx(stage::close).get(5, SECONDS);
        } finally {
            // The server never stops on its own, so it is ended here even when an assertion fails.
            server.destroy();
        }
    }
}
