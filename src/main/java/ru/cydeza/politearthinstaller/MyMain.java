/*
 * Entry class that does not extend Application and only forwards its arguments to Main.main.
 */
package ru.cydeza.politearthinstaller;

public class MyMain {
    public static void main(String[] args)
    {
        Main.main(args);
    }
}
