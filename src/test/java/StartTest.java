import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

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
        assertEquals(2, GameCanvas.charCodes[4]);
        assertEquals(1, GameCanvas.charCodes[10]);
        assertEquals(1, GameCanvas.charCodes[6]);
        assertEquals(436, GameCanvas.texts.length);
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        int[] screens = {6, 27, 83, 58, 14, 16, 26};
        for (int row = 0; row < screens.length; row++) {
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
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.await(26, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Thread.sleep(500);
        assertNotSame(Navigator.instance, MIDletBridge.getCurrentMIDlet());
    }
}
