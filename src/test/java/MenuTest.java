/*
 * Walks the game's menus with Driver key presses, checking after each step the screen id reached
 * with Driver.await, and reading GameCanvas settings, texts and private fields to confirm what
 * each menu changed. The persistence test runs changeOptions and checkOptions as two
 * Driver.session calls with the same home, so values set in the first must come back on the second
 * start. The reset test calls loadRecordTable by reflection and compares the table it builds with
 * the first five entries of a list read straight from the resource /m.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
    @Test
    public void helpControlsAndAboutPages() throws Exception {
        // When Driver.fork returns true the test returns at once, so the menu walk below runs only
        // where it returns false.
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.DOWN, 5);
        Driver.press(Driver.FIRE);
        Driver.await(16, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(17, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(20, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(17, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(16, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(19, 3000);
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        Driver.await(22, 3000);
        Driver.press(Driver.RIGHT);
        assertEquals(Integer.valueOf(4), Driver.field("selectedIndex"));
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(19, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(16, 3000);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.await(23, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(16, 3000);
    }

    @Test
    public void optionsTakeEffectAndSurviveARestart() throws Exception {
        String home = Driver.home();
        // Both sessions get the same home, so checkOptions starts the game again on whatever
        // changeOptions left behind there.
        Driver.session(home, "MenuTest", "changeOptions");
        Driver.session(home, "MenuTest", "checkOptions");
    }

    static void changeOptions() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.DOWN, 4);
        Driver.press(Driver.FIRE);
        Driver.await(14, 3000);
        // Each DOWN moves one row and each RIGHT steps that row's value; the asserts read
        // settingValues right after the key, so a change takes effect at once, not on leaving the
        // screen.
        Driver.press(Driver.DOWN);
        Driver.press(Driver.RIGHT, 2);
        assertEquals(2, GameCanvas.settingValues[2]);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.RIGHT);
        assertEquals(1, GameCanvas.settingValues[6]);
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.RIGHT);
        assertEquals(1, GameCanvas.settingValues[10]);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(61, 3000);
        // Text 240 is taken before the choice on screen 61, so the later assert shows that choice
        // rewrote the text as well as setting 4.
        String before = GameCanvas.texts[240];
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        Driver.await(14, 3000);
        assertEquals(3, GameCanvas.settingValues[4]);
        assertNotEquals(before, GameCanvas.texts[240]);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(5, 3000);
    }

    static void checkOptions() throws Exception {
        Driver.start();
        // Only screen 1 is awaited, so the values checked come from start-up loading, with no menu
        // visited.
        Driver.await(1, 10000);
        assertEquals(2, GameCanvas.settingValues[2]);
        assertEquals(1, GameCanvas.settingValues[10]);
        assertEquals(3, GameCanvas.settingValues[4]);
    }

    @Test
    public void resetSaveDataClearsTheProgress() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        // Seven low bits are set so the reset has progress to clear.
        Driver.set("unlockMask", (short) 0x7f);
        Driver.press(Driver.DOWN, 4);
        Driver.press(Driver.FIRE);
        Driver.await(14, 3000);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.await(59, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(60, 3000);
        // Screen 60 returns to 14 with no key pressed, hence the second, longer wait.
        Driver.await(14, 4000);
        assertEquals(Short.valueOf((short) 0), Driver.field("unlockMask"));
        // The time records start again with five teams drawn from /m's list 0, not its first five.
        byte[] m = new byte[1188 + 919];
        // readFully throws EOFException if /m is shorter than 1188 + 919 bytes, so a short
        // resource fails the test instead of leaving zeros.
        new DataInputStream(MenuTest.class.getResourceAsStream("/m")).readFully(m);
        // The first two bytes are a big-endian count that moves the list's start: bytes 0x00, 0x0A
        // give 1188 + 10 + 1 = 1199.
        int list = 1188 + ((m[0] & 255) << 8 | m[1] & 255) + 1;
        int[] firstFive = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each entry is two bytes, big-endian: 0x01, 0x2C gives 300.
            firstFive[i] = (m[list + 2 * i] & 255) << 8 | m[list + 2 * i + 1] & 255;
        }
        Method load = GameCanvas.class.getDeclaredMethod("loadRecordTable", boolean.class);
        load.setAccessible(true);
        // The target is null because loadRecordTable is static; reflection is needed since it is
        // not public.
        load.invoke(null, true);
        int[] table = (int[]) Driver.field("recordTable");
        // The five teams are read from every third int starting at index 1; the test passes if any
        // of them, or their order, differs from the list's first five.
        assertFalse(Arrays.equals(firstFive, new int[] {table[1], table[4], table[7], table[10], table[13]}));
    }

    @Test
    public void trophiesAndRecordTables() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        Driver.await(58, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(76, 3000);
        Driver.press(Driver.RIGHT, 2);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(58, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(73, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(58, 3000);
        // The real check is that each await above reaches its screen in time.
        assertTrue(GameCanvas.texts != null);
    }
}
