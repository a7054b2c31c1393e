/*
 * Plays the free kick, penalty and time trial minigames through key presses, and shortens them by
 * writing GameState fields directly. Navigation rests on go, which repeats a key until
 * currentState moves and then waits for the target screen, and on row, which presses DOWN until
 * selectedIndex matches. Tests about saved data split into two static methods run by
 * Driver.session with the same home, and the second starts with restart. kick waits in awaitAim
 * for the aiming phase, then holds and releases fire to build power.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MinigameTest {
    // Presses the key until the screen changes (a press is lost when frames stall), then waits
    // for the given screen.
    static void go(int key, int state) throws Exception {
        // from is read before any press, so a screen change caused by anything else also ends the
        // retries.
        int from = GameCanvas.currentState;
        // At most four presses, each given up to a second to show an effect; the longer await
        // below then decides whether the target screen is reached.
        for (int i = 0; i < 4 && GameCanvas.currentState == from; i++) {
            Driver.press(key);
            for (long end = System.currentTimeMillis() + 1000; GameCanvas.currentState == from
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
        }
        Driver.await(state, 25000);
    }

    static void row(int n) throws Exception {
        // Only DOWN is pressed, so a row above the current one is reached only if the list wraps;
        // after 20 presses the assert fails.
        for (int i = 0; i < 20 && !Integer.valueOf(n).equals(Driver.field("selectedIndex")); i++) {
            Driver.press(Driver.DOWN);
        }
        assertEquals(Integer.valueOf(n), Driver.field("selectedIndex"));
    }

    // Main menu, play, minigames, then the row: 0 free kicks, 1 penalties, 2 time trial.
    static void toMinigame(int n, int next) throws Exception {
        go(Driver.FIRE, 6);
        row(5);
        go(Driver.FIRE, 67);
        row(n);
        go(Driver.FIRE, next);
    }

    static void restart() throws Exception {
        Driver.start();
        Driver.await(1, 10000);
        // Unlike Driver.toMainMenu, the start-up screens are walked here: 1, FIRE to 4, a wait on
        // 3, then FIRE to 5.
        go(Driver.FIRE, 4);
        Driver.await(3, 6000);
        go(Driver.FIRE, 5);
    }

    // A new free kick series with the kicker in slot 9.
    static void startSeries() throws Exception {
        toMinigame(0, 41);
        go(Driver.FIRE, 42);
        go(Driver.FIRE, 68);
        row(9);
        go(Driver.FIRE, 13);
        go(Driver.FIRE, 63);
        // The kicker picked on screen 68 must reach GameState as both slot and unit before play.
        assertEquals(9, GameState.selectedSlot);
        assertSame(GameCanvas.players[9], GameState.selectedUnit);
    }

    static void awaitAim() throws Exception {
        // Aiming is phase 1 on screen 63; the assert fails the test after 20 seconds instead of
        // waiting for ever.
        for (long end = System.currentTimeMillis() + 20000; GameState.phase != 1 || GameCanvas.currentState != 63;) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // Holds fire to build power and lets go (again if the press was lost).
    static void kick() throws Exception {
        awaitAim();
        // Fire is held 650 ms, then released; tries stop once phase reaches 3 or after three, so a
        // lost press is repeated but a taken kick is not.
        for (int i = 0; i < 3 && GameState.phase < 3; i++) {
            Driver.canvas.keyPressed(Driver.FIRE);
            Thread.sleep(650);
            Driver.canvas.keyReleased(Driver.FIRE);
            Thread.sleep(200);
        }
    }

    @Test
    public void aFreeKickRecordStaysAfterARestartAndUnlocksTheTimeTrial() throws Exception {
        String home = Driver.home();
        Driver.session(home, "MinigameTest", "playSeries");
        Driver.session(home, "MinigameTest", "seeRecord");
    }

    static void playSeries() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        startSeries();
        kick();
        Driver.await(69, 8000);
        // The first round has neither wall nor keeper, and a kick at the middle of the goal scores.
        assertEquals(0, GameState.round);
        assertTrue(GameState.distanceScore > 0);
        // Worked case: distance 0x0500 gives 5 * 40 = 200; with a base of 600 and a position score
        // of 100, the condition score is 700 * 3 / 10 = 210.
        assertEquals((GameState.distance >> 8) * 40, GameState.distanceScore);
        assertEquals(GameState.distanceScore + GameState.angleScore + GameState.timeScore, GameState.baseScore);
        assertEquals((GameState.baseScore + GameState.positionScore) * 3 / 10, GameState.conditionScore);
        // After the first round the running total equals this round's difficulty score alone.
        assertEquals(GameState.difficultyScore, GameState.totalScore);
        go(Driver.FIRE, 63);
        kick();
        Driver.await(69, 8000);
        assertEquals(1, GameState.round);
        // Straight on to the last round, with points enough for the top of the table.
        GameState.round = 8;
        GameState.totalScore = 30000;
        go(Driver.FIRE, 63);
        kick();
        Driver.await(69, 8000);
        assertEquals(9, GameState.round);
        go(Driver.FIRE, 71);
        go(Driver.FIRE, 54);
        assertEquals(GameCanvas.texts[434], Driver.field("messageText"));
        go(Driver.FIRE, 73);
        int[] table = (int[]) Driver.field("recordTable");
        assertEquals(5, table[0]);
        // The new total must sit at index 2, the slot seeRecord checks after the restart.
        assertEquals(GameState.totalScore, table[2]);
    }

    static void seeRecord() throws Exception {
        restart();
        row(3);
        go(Driver.FIRE, 58);
        row(1);
        go(Driver.FIRE, 73);
        int[] table = (int[]) Driver.field("recordTable");
        assertEquals(5, table[0]);
        // At least, not equal: only that a score of 30000 or more survived the restart is checked.
        assertTrue(table[2] >= 30000);
        go(Driver.SOFT_RIGHT, 58);
        row(2);
        go(Driver.FIRE, 74);
    }

    @Test
    public void aSavedSeriesResumesAtItsRound() throws Exception {
        String home = Driver.home();
        Driver.session(home, "MinigameTest", "saveSeries");
        Driver.session(home, "MinigameTest", "resumeSeries");
    }

    static void saveSeries() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        startSeries();
        kick();
        Driver.await(69, 8000);
        go(Driver.FIRE, 63);
        awaitAim();
        // Pause: another kicker, then save.
        go(Driver.SOFT_RIGHT, 62);
        row(3);
        go(Driver.FIRE, 68);
        row(10);
        go(Driver.FIRE, 62);
        assertSame(GameCanvas.players[10], GameState.selectedUnit);
        row(2);
        Driver.press(Driver.FIRE);
        Thread.sleep(2000);
        // Bit 0x10 of saveFlags must be set and progressRound must be 1 once the save has had two
        // seconds.
        assertEquals(0x10, ((Byte) Driver.field("saveFlags")) & 0x10);
        assertEquals(1, GameState.progressRound);
        // The band under the nine-item pause menu frames the eight rows shown.
        assertEquals(9, Driver.field("itemCount"));
        // Paused, then drawListBand is run with GameCanvas.graphics pointed at a 220 x 176 image,
        // so the band is drawn where its pixels can be read.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        Image image = Image.createImage(220, 176);
        GameCanvas.graphics = image.getGraphics();
        Method band = GameCanvas.class.getDeclaredMethod("drawListBand");
        band.setAccessible(true);
        band.invoke(null);
        int[] rgb = new int[1];
        // The pixel is read at x 0, y = listTop + 8 * 12 = listTop + 96, the line under eight
        // 12-pixel rows.
        image.getRGB(rgb, 0, 1, 0, (Integer) Driver.field("listTop") + 8 * 12, 1, 1);
        assertEquals(13421772, rgb[0] & 0xffffff);
    }

    static void resumeSeries() throws Exception {
        restart();
        toMinigame(0, 28);
        go(Driver.FIRE, 63);
        assertEquals(1, GameState.round);
        assertEquals(10, GameState.selectedSlot);
        assertSame(GameCanvas.players[10], GameState.selectedUnit);
        assertTrue(GameState.totalScore > 0);
        // The resumed total must match seriesScore, the score kept with the save.
        assertEquals(Driver.field("seriesScore"), GameState.totalScore);
        kick();
        Driver.await(69, 8000);
        assertEquals(1, GameState.round);
    }

    @Test
    public void theTimeTrialOnceUnlockedEndsInItsRecordTable() throws Exception {
        String home = Driver.home();
        Driver.session(home, "MinigameTest", "unlockTimeTrial");
        Driver.session(home, "MinigameTest", "playTimeTrial");
    }

    // The unlock bit a points record sets, saved as the main menu saves the settings.
    static void unlockTimeTrial() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        Driver.set("rewardFlags", 2);
        go(Driver.FIRE, 6);
        // The trip to screen 6 and back to 5 is what stores the forced flag before the session
        // ends.
        go(Driver.SOFT_RIGHT, 5);
    }

    static void playTimeTrial() throws Exception {
        restart();
        toMinigame(2, 41);
        go(Driver.FIRE, 42);
        go(Driver.FIRE, 44);
        go(Driver.FIRE, 63);
        // FIRE is pressed again and again until matchStage is PLAY, failing after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; GameState.matchStage != GameState.PLAY;) {
            assertTrue(System.currentTimeMillis() < end);
            Driver.press(Driver.FIRE);
        }
        Thread.sleep(1000);
        // The clock must be running before the goal is forced, or the stored time would be zero.
        assertTrue(GameState.timeTaken > 0);
        // A goal of the user's team ends the trial.
        GameState.scores[0] = 1;
        Driver.await(70, 3000);
        assertEquals(1, GameState.results[0]);
        go(Driver.FIRE, 71);
        go(Driver.FIRE, 74);
        int[] table = (int[]) Driver.field("recordTable");
        assertEquals(5, table[0]);
        // The time trial stores its time taken at index 2, where free kicks store points.
        assertEquals(GameState.timeTaken, table[2]);
    }

    @Test
    public void aPenaltyShootOutIsPlayedToItsEnd() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toMinigame(1, 41);
        go(Driver.FIRE, 42);
        go(Driver.FIRE, 41);
        go(Driver.FIRE, 42);
        // RIGHT changes the choice on the second screen 42 before FIRE confirms it.
        Driver.press(Driver.RIGHT);
        go(Driver.FIRE, 43);
        go(Driver.FIRE, 13);
        go(Driver.FIRE, 63);
        for (long end = System.currentTimeMillis() + 150000; GameCanvas.currentState == 63;) {
            assertTrue(System.currentTimeMillis() < end);
            // Kicks are made only for a side-0 taker in the aiming phase; other kicks are left to
            // the game, for up to 150 seconds.
            if (GameState.phase == 1 && GameState.pitchPlayers[GameState.taker].team == 0) {
                kick();
            }
            Thread.sleep(50);
        }
        Driver.await(52, 3000);
        assertNotEquals(GameState.scores[0], GameState.scores[1]);
        // matchFlags is 0 when side 0 has more goals and 1 otherwise; unequal scores mean the
        // shoot-out did not end level.
        assertEquals(GameState.scores[0] > GameState.scores[1] ? 0 : 1, GameState.matchFlags);
        assertTrue(GameState.round >= 5);
    }
}
