import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    // Main menu, play, quick match: the squads come from the team and player files.
    static void toQuickMatch() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.FIRE);
        Driver.await(6, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(7, 3000);
        Driver.await(63, 20000);
    }

    @Test
    public void aQuickMatchLoadsBothSquads() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toQuickMatch();
        assertEquals(32, GameCanvas.players.length);
        for (int i = 0; i < 32; i++) {
            Command p = GameCanvas.players[i];
            assertEquals(i, p.number);
            assertEquals(i >> 4, p.side);
            assertNotNull(p.label);
            assertEquals(1, Integer.bitCount(p.mask));
            for (int s = 0; s < 6; s++) {
                assertTrue(p.ids[s] >= 0 && p.ids[s] < 16);
            }
        }
        Thread.sleep(3000);
    }
}
