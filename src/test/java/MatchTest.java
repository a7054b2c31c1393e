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
            assertEquals(i, p.playersIndex);
            assertEquals(i >> 4, p.side);
            assertNotNull(p.playerName);
            assertEquals(1, Integer.bitCount(p.positionMask));
            for (int s = 0; s < 6; s++) {
                assertTrue(p.skills[s] >= 0 && p.skills[s] < 16);
            }
        }
        Thread.sleep(3000);
    }

    @Test
    public void aShotBetweenThePostsIsAGoalAndCounted() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toQuickMatch();
        Driver.kickOff();
        for (int tries = 0; tries < 8 && GameState.scores[0] == 0; tries++) {
            // The player's striker gets the ball 100 px out in front of the other goal and shoots.
            int s = GameState.attackSign(0);
            PageSet p = GameState.pitchPlayers[9];
            p.x = GameState.bx = (GameState.CX + s * (GameState.HALF - 100)) << 4;
            p.y = GameState.by = GameState.CY << 4;
            p.dir = s > 0 ? 0 : 4;
            GameState.vx = GameState.vy = GameState.vz = GameState.bz = 0;
            GameState.owner = GameState.control = 9;
            Driver.press(Driver.FIRE);
            Thread.sleep(3000);
        }
        assertEquals(1, GameState.scores[0]);
        assertEquals(1, GameState.eventCounts[0]);
        // The goal goes to the player's side and striker, even when the keeper turned it in, and
        // the shot was on target.
        assertEquals(GameState.pitchPlayers[9].squadPlayer, GameState.eventPlayers[0]);
        assertEquals(0, GameState.eventData[1]);
        assertTrue(GameState.statistics[6] > 0);
    }

    @Test
    public void aSubstitutionChosenInThePauseMenuIsMadeAtTheNextStop() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toQuickMatch();
        Driver.kickOff();
        Command out = GameCanvas.players[9], in = GameCanvas.players[12];
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(62, 3000);
        // The replay item is locked until there is something to replay.
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(47, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(45, 3000);
        Driver.press(Driver.DOWN, 9);
        Driver.press(Driver.FIRE);
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        assertEquals(in, out.partner);
        assertEquals(out, GameCanvas.players[9]);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(47, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(62, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        // The ball goes over the touch line: play stops for a throw-in.
        GameState.by = (GameState.TL - 30) << 4;
        GameState.owner = -1;
        Thread.sleep(3000);
        assertEquals(in, GameCanvas.players[9]);
        assertEquals(out, GameCanvas.players[12]);
        assertEquals(9, in.playersIndex);
    }

    @Test
    public void aQuickMatchIsPlayedThroughHalfTimeToFullTime() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toQuickMatch();
        Driver.kickOff();
        GameState.clock = 44;
        Driver.await(48, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        Driver.kickOff();
        // With extra time off a level match ends at full time.
        GameCanvas.settingValues[12] = 0;
        GameState.clock = 89;
        Driver.await(49, 10000);
        // No goals: a draw, and possession was counted while the ball was played.
        assertEquals(2, GameState.matchFlags & 3);
        assertTrue(GameState.statistics[0] + GameState.statistics[1] > 0);
        Driver.press(Driver.FIRE);
        Driver.await(52, 3000);
    }
}
