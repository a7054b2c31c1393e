/*
 * Checks the boot flow and the main menu by key presses: the first-run questions and the settings
 * they store, that each menu row opens its screen and that back returns, that quitting ends the
 * MIDlet, and that demo and upsell attributes added to a copy of the JAD open the buy and upsell
 * screens. Each test returns at once when `Driver.fork()` is true and runs its steps only when it
 * is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunAsksLanguageControlsAndSoundThenShowsTheMainMenu() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.await(0, 10000);
        // The three first-run answers (DOWN twice, then DOWN, then DOWN) are read back below as
        // stored setting values 2, 1 and 1.
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        Driver.await(2, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(1, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(4, 3000);
        Driver.await(3, 6000);
        Driver.press(Driver.FIRE);
        Driver.await(5, 3000);
        assertEquals(2, GameCanvas.settingValues[4]);
        assertEquals(1, GameCanvas.settingValues[10]);
        assertEquals(1, GameCanvas.settingValues[6]);
        // The loaded text table must hold 436 entries.
        assertEquals(436, GameCanvas.texts.length);
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        // Row n of the main menu is expected to open screens[n].
        int[] screens = {6, 27, 83, 58, 14, 16, 26};
        for (int row = 0; row < screens.length; row++) {
            // Each pass presses DOWN from the top again, so the cursor must be back on the first
            // row after every return to state 5.
            Driver.press(Driver.DOWN, row);
            Driver.press(Driver.FIRE);
            Driver.await(screens[row], 3000);
            Driver.press(Driver.SOFT_RIGHT);
            Driver.await(5, 3000);
        }
    }

    @Test
    public void quitLeavesTheGame() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        // UP from the first row wraps to the last one, which opens state 26, the same screen the
        // loop reaches on its final row.
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.await(26, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Thread.sleep(500);
        // Half a second after the confirm, the current MIDlet must no longer be
        // `Navigator.instance`.
        assertNotSame(Navigator.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void demoBuyAndUpsellScreens() throws Exception {
        if (Driver.fork()) {
            return;
        }
        // A temporary JAD copies the real one and appends the demo and upsell attributes, so the
        // game starts with both turned on.
        File jad = File.createTempFile("demo", ".jad");
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("src/main/jad/football.jad")))
                + "ms-demoMode: 1\nms-demoUrl: http://localhost/buy\nms-upSell: 1\nms-upSellUrl: http://localhost/more\n")
                .getBytes());
        Driver.start(jad.getPath());
        Driver.toMainMenu();
        assertTrue(GameCanvas.demoMode);
        Driver.press(Driver.FIRE);
        // In demo mode the first menu row opens state 24 instead of 6.
        Driver.await(24, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(5, 3000);
        // The flagship competition is locked in the demo, so the upsell item is two rows down.
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        Driver.await(25, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(5, 3000);
    }
}
