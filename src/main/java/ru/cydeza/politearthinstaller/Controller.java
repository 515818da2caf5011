/*
 * Runs an installer screen with JavaFX. When the screen initializes, it first checks a .NET
 * registry value. It then deals with an existing install folder under the user's home directory.
 * Next, a background thread downloads an archive into that folder, extracts it, makes a desktop
 * shortcut and exits. The programData field is set by checkExisting and read by downloadLatest and
 * unZip, so checkExisting must finish before the worker thread starts. The checks run on the FX
 * thread and block on modal alerts, while worker threads touch the UI only through
 * Platform.runLater.
 */
package ru.cydeza.politearthinstaller;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import mslinks.ShellLink;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

public class Controller {
    @FXML
    public ProgressBar progressBar;
    /**
     * Written directly by the checks on the FX thread and through Platform.runLater by the worker
     * threads.
     */
    public Label progressText;
    /**
     * Install folder path, built with backslash separators; it stays null until checkExisting
     * assigns it.
     */
    String programData;


    /**
     * Parses the trimmed text in base 16, so " 1A" gives 26; a leading "0x" would throw
     * NumberFormatException, which is why checkNET strips it first.
     */
    public static int hexToDec(String hexString) {
        return Integer.parseInt(hexString.trim(), 16);
    }

    public void initialize() {

        // Order matters: checkExisting must set programData before the download thread builds its
        // paths from it.
        checkNET();
        checkExisting();

        // The download and extraction run off the FX thread so the window keeps repainting;
        // extraction starts only when downloadLatest returned true.
        Thread process = new Thread(new Runnable() {
            @Override
            public void run() {
                if (downloadLatest()) {
                    unZip();
                }
            }
        });
        process.start();

    }

    public void unZip() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressText.setText("Распаковка...");
            }
        });
        try {
            // Same path that downloadLatest writes the archive to.
            String source = programData + "\\update.zip";

            Thread process = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ZipFile zipFile = new ZipFile(source);
                        zipFile.extractAll(programData);
                        // Alerts must be built and shown on the FX thread, so the shortcut and the
                        // final dialogs are posted there.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    progressText.setText("Завершение...");
                                    // The shortcut target is PolitEarth.exe from the extracted
                                    // files, and the desktop folder is read from the Shell Folders
                                    // registry value.
                                    ShellLink.createLink(programData + "\\PolitEarth.exe",
                                            ReadRegistry.readRegistry("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                                                    "Desktop") + "/PolitEarth Launcher.lnk");

                                    Alert a = new Alert(Alert.AlertType.INFORMATION);
                                    a.setTitle("Завершение");
                                    a.setHeaderText("PolitEarth Launcher был успешно установлен на Ваш компьютер!");
                                    a.setResizable(true);
                                    a.showAndWait();
                                    // The process ends whether or not the shortcut was made, once
                                    // the user closes the alert.
                                    System.exit(0);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Alert a = new Alert(Alert.AlertType.INFORMATION);
                                    a.setTitle("Завершение");
                                    a.setHeaderText("Ошибка при создании ярлыка");
                                    a.setResizable(true);
                                    a.showAndWait();
                                    System.exit(0);
                                }
                            }
                        });
                    } catch (ZipException e) {
                        e.printStackTrace();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                error("Ошибка распаковки", "Не удаётся распаковать " + source);
                            }
                        });
                    }

                }
            });
            process.start();
        } catch (Exception e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    error("Ошибка скачивания", "При скачивании произошла неизвестная ошибка");
                }
            });
        }

    }

    /**
     * Returns true only after copyURLToFile has written the whole response. Any exception posts an
     * error with the stack trace and returns false, so initialize skips unZip.
     */
    public boolean downloadLatest() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressText.setText("Скачивание последней версии...");
            }
        });

        try {
            URL url = new URL("http://downloads.example/update.zip");

            // Commons IO creates missing parent folders and overwrites an existing file, so this
            // works even after checkExisting deleted the folder.
            FileUtils.copyURLToFile(url, new File(programData + "\\update.zip"));
            return true;
        } catch (Exception e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    error("Ошибка скачивания", "При скачивании произошла неизвестная ошибка. " + Arrays.toString(e.getStackTrace()));
                }
            });

        }
        return false;
    }

    // Рекурсивно удаляет директорию
    void deleteDir(File file) throws Exception
    {
        // Deletes children depth-first before their parent. listFiles returns null for plain
        // files, which ends the recursion there, and a missing path is ignored.
        if (file.exists()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    deleteDir(f);
                }
            }
            try {
                FileUtils.forceDelete(file);
            } catch (Exception e) {
                System.out.println("Can't delete " + file.getName());
                // Rethrowing stops the rest of the walk at the first failure, and the caller
                // reports it.
                throw e;
            }
        }

    }

    /**
     * Modal; it blocks until closed and must run on the FX thread, which is why worker threads
     * wrap calls in Platform.runLater.
     */
    public void error(String title, String text) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle(title);
        a.setHeaderText(text);
        a.setResizable(true);
        a.showAndWait();
    }


    public void checkExisting()
    {
        try {
            // Проверка на существование старой версии
            progressText.setText("Проверка существующей версии...");
            // Settings folder; it is offered for deletion only when the program folder already
            // exists.
            String dataFolder = System.getenv("LOCALAPPDATA") + "\\PolitEarth";
            String programsFolder = System.getProperty("user.home") + "\\PolitEarth";
            // Assigned before any branch, so the download target is set on every path, including
            // the deletion path.
            programData = programsFolder;

            if (new File(programsFolder).exists()) {

                Alert a = new Alert(Alert.AlertType.CONFIRMATION);
                a.setTitle("Конфликт");
                a.setHeaderText("Обнаружена установленная версия PolitEarth Launcher");
                a.setResizable(true);
                a.setContentText("Старая версия PolitEarth будет удалена с Вашего ПК.");

                Optional<ButtonType> result = a.showAndWait();
                // OK removes the old install; any other button exits before anything is
                // downloaded.
                if (result.get() == ButtonType.OK){
                    // ... user chose OK
                    try {
                        deleteDir(new File(programsFolder));
                        System.out.println(programsFolder);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // A failed deletion is only reported, and installation goes on afterwards.
                        error("Ошибка удаления", "Не удаётся удалить " +  programsFolder);
                    }
                    Alert a1 = new Alert(Alert.AlertType.CONFIRMATION);
                    a1.setTitle("Конфликт");
                    a1.setHeaderText("Обнаружены старые настройки PolitEarth Launcher");
                    a1.setResizable(true);
                    a1.setContentText("Удалить старые настройки?");

                    Optional<ButtonType> result2 = a1.showAndWait();
                    if (result2.get() == ButtonType.OK){
                        try {
                            System.out.println(dataFolder);
                            deleteDir(new File(dataFolder));
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            error("Ошибка удаления", "Не удаётся удалить " + dataFolder);
                        }
                    }
                } else {
                    System.exit(0);
                }
            } else {
                // No existing install: creates the single-level folder so the download has a place
                // to go.
                new File(programsFolder).mkdir();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception during the check ends in this alert; initialize still starts the
            // download afterwards.
            progressText.setText("Ошибка проверки версии");

            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setTitle("Обнаружена проблема");
            a.setHeaderText("Ошибка проверки версии");
            a.setResizable(true);
            String content = String
                    .format(e.getLocalizedMessage());

            a.setContentText(content);
            a.showAndWait();
        }
    }

    /**
     * Reads the Release value, strips "0x", parses it as hex and compares it with 461310. A
     * missing key or unparsable value lands in the catch block. Neither outcome stops initialize,
     * so installation continues once the alert is closed.
     */
    public void checkNET()
    {
        progressText.setText("Проверка .NET...");
        try {
            String value = ReadRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full",
                    "Release");

            // Example: "0x1A" becomes "1A", then 26, which is below 461310, so the error alert is
            // shown.
            if (hexToDec(value.replace("0x", "")) < 461310)
            {
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setTitle("Обнаружена проблема");
                a.setHeaderText("Версия .NET Framework устарела");
                a.setResizable(true);
                a.setContentText("Для работы лаунчера необходим .NET Framework 4.7.1 или выше! Установите его и попробуйте ещё раз.");
                a.showAndWait();
            } else
            {
                progressText.setText("Необходимый .NET Framework установлен...");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            progressText.setText("Ошибка получения версии .NET!");

            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setTitle("Обнаружена проблема");
            a.setHeaderText(".NET Framework не найден");
            a.setResizable(true);
            a.setContentText("Для работы лаунчера необходим .NET Framework 4.7.1 или выше! Установите его и попробуйте ещё раз.");
            a.showAndWait();
        }
    }
}
