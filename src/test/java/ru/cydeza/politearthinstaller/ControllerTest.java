/*
 * Drives single Controller steps on the JavaFX thread through the FxTest helpers. Before each step
 * the test sets what that step reads: the registry file, user.home, the HTTP proxy or programData.
 * It then confirms every dialog the step shows, in the order shown, and checks the label text and
 * the files left behind.
 */
package ru.cydeza.politearthinstaller;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest extends FxTest {
    Controller controller;

    @BeforeEach
    void load() throws Exception {
        controller = controller();
    }

    @Test
    void checkNetAcceptsNewReleaseOnly() throws Exception {
        // The test treats Release 00080ff3 as new enough and 00070000 below as too old.
        registry("\"Release\"=dword:00080ff3\n");
        // get waits at most 5 seconds, so a dialog left open here would fail the test by timeout.
        fx(controller::checkNET).get(5, SECONDS);
        assertEquals("Необходимый .NET Framework установлен...", controller.progressText.getText());

        registry("\"Release\"=dword:00070000\n");
        // The task is awaited only after its dialog has been confirmed, because the step does not
        // finish while its dialog is open.
        FutureTask<Object> check = fx(controller::checkNET);
        assertEquals("Обнаружена проблема: Версия .NET Framework устарела", closeDialog());
        check.get(5, SECONDS);

        // With no Release value under NET, readRegistry gives null, which takes the not-found
        // branch.
        registry("");
        check = fx(controller::checkNET);
        assertEquals("Обнаружена проблема: .NET Framework не найден", closeDialog());
        check.get(5, SECONDS);
        assertEquals("Ошибка получения версии .NET!", controller.progressText.getText());
    }

    @Test
    void checkExistingCreatesProgramFolder(@TempDir Path dir) throws Exception {
        // Redirecting user.home keeps the program folder inside the temporary directory.
        System.setProperty("user.home", dir.toString());
        fx(controller::checkExisting).get(5, SECONDS);
        assertTrue(new File(dir + "\\PolitEarth").isDirectory());
    }

    @Test
    void checkExistingDeletesOldVersionAndSettingsOnOk(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        File program = new File(dir + "\\PolitEarth", "PolitEarth.exe");
        // The settings folder sits under LOCALAPPDATA, so the test run needs that environment
        // variable set.
        File settings = new File(System.getenv("LOCALAPPDATA") + "\\PolitEarth", "settings.ini");
        program.getParentFile().mkdirs();
        settings.getParentFile().mkdirs();
        program.createNewFile();
        settings.createNewFile();

        FutureTask<Object> check = fx(controller::checkExisting);
        // The installed-program dialog comes first and the old-settings dialog second; pressing OK
        // on each lets the step delete both folders.
        assertEquals("Конфликт: Обнаружена установленная версия PolitEarth Launcher", closeDialog());
        assertEquals("Конфликт: Обнаружены старые настройки PolitEarth Launcher", closeDialog());
        check.get(5, SECONDS);
        assertFalse(program.getParentFile().exists());
        assertFalse(settings.getParentFile().exists());
    }

    @Test
    void failedDownloadShowsError() throws Exception {
        // The port comes from a socket that is already closed, so nothing listens on it and the
        // download through this proxy fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        controller.downloadLatest();
        assertTrue(closeDialog().startsWith("Ошибка скачивания: "));
    }

    @Test
    void missingArchiveShowsError(@TempDir Path dir) throws Exception {
        // An empty temporary folder means there is no update.zip to unpack.
        controller.programData = dir.toString();
        controller.unZip();
        assertEquals("Ошибка распаковки: Не удаётся распаковать " + dir + "\\update.zip", closeDialog());
    }
}
