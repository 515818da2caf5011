/*
 * Runs Windows reg query for one value, then scans its output for a line that splits into name,
 * type and data on runs of four spaces. It returns the data text, or null when no line matches or
 * the command fails.
 */
package ru.cydeza.politearthinstaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ReadRegistry {

    // Читает значение из реестра через "reg query", null если его нет
    public static String readRegistry(String location, String key) {
        try {
            Process process = new ProcessBuilder("reg", "query", location, "/v", key).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any spaces inside the data, so a path containing spaces
                // comes back whole.
                String[] parts = line.trim().split(" {4}", 3);
                if (parts.length == 3 && parts[0].equals(key)) {
                    return parts[2];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
