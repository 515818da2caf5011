/*
 * Checks readRegistry against the registry file written by FxTest: a DWORD comes back in hex as
 * reg prints it, a path with spaces stays whole, and a value absent under the key gives null.
 */
package ru.cydeza.politearthinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.cydeza.politearthinstaller.FxTest.NET;
import static ru.cydeza.politearthinstaller.FxTest.SHELL_FOLDERS;

import org.junit.jupiter.api.Test;

class ReadRegistryTest {

    @Test
    void readsDwordAndPathAndNullForMissingValue() throws Exception {
        FxTest.registry("\"Release\"=dword:00080ff3\n");
        assertEquals("0x80ff3", ReadRegistry.readRegistry(NET, "Release"));
        assertEquals("C:\\Users\\John Doe\\Desktop", ReadRegistry.readRegistry(SHELL_FOLDERS, "Desktop"));
        assertNull(ReadRegistry.readRegistry(SHELL_FOLDERS, "Release"));
    }
}
