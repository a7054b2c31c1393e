import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {
    // A message banner waits on its tenth last frame until fire is pressed.
    static void read() throws Exception {
        for (int i = 0; i < 300 && (GameCanvas.bandTimer != 10 || !Integer.valueOf(4).equals(Driver.field("bandMode"))); i++) {
            Thread.sleep(20);
        }
        Driver.press(Driver.FIRE);
    }

    // Play, challenges, the first unlocked one: its briefing, then the match up to its time limit.
    static void playChallenge(int scored) throws Exception {
        Driver.press(Driver.FIRE);
        Driver.await(6, 3000);
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        Driver.await(84, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(85, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 20000);
        Driver.kickOff();
        GameState.scores[0] += scored;
        GameState.clock = (Integer) Driver.field("challengeEndMinute") - 1;
        GameState.ticks = 1070;
        Driver.await(85, 10000);
    }

    @Test
    public void aChallengeWonUnlocksTheNextForGoodAndOneIsLostByTheTimeLimit() throws Exception {
        String home = Driver.home();
        Driver.session(home, "ModesTest", "winTheFirstChallenge");
        Driver.session(home, "ModesTest", "loseTheSecondChallenge");
    }

    static void winTheFirstChallenge() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        playChallenge(1);
        assertEquals(GameCanvas.texts[281], Driver.field("statusText"));
        assertEquals(Byte.valueOf((byte) 1), Driver.field("unlockedChallenge"));
        Driver.press(Driver.FIRE);
        Driver.await(84, 6000);
    }

    static void loseTheSecondChallenge() throws Exception {
        Driver.start();
        Driver.await(1, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(3, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(5, 3000);
        playChallenge(0);
        assertEquals(Integer.valueOf(1), Driver.field("challengeIndex"));
        assertEquals(1, GameState.scores[1]);
        assertEquals(GameCanvas.texts[280], Driver.field("statusText"));
        assertEquals(Byte.valueOf((byte) 1), Driver.field("unlockedChallenge"));
    }

    @Test
    public void theTutorialRunsThroughItsStagesBackToTheMainMenu() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        Driver.await(83, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(13, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 20000);
        assertEquals(0, GameCanvas.tutorialStage);
        // Lesson 1: read it, then run up and right to the marked area.
        read();
        Driver.canvas.keyPressed(Driver.RIGHT);
        Driver.canvas.keyPressed(Driver.UP);
        for (int i = 0; i < 50 && GameState.stageIndex == 0; i++) {
            Thread.sleep(200);
        }
        Driver.canvas.keyReleased(Driver.RIGHT);
        Driver.canvas.keyReleased(Driver.UP);
        assertEquals(1, GameState.stageIndex);
        // On to lesson 7 with the pause menu's "Restart stage"; its clean sheet is kept for the
        // time it asks, and lesson 8 is left out.
        GameState.stageIndex = 6;
        Driver.press(Driver.SOFT_LEFT);
        Driver.await(62, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        assertEquals(6, GameCanvas.tutorialStage);
        read();
        GameState.clock = 10;
        Thread.sleep(500);
        GameState.stageIndex = 7;
        read();
        Driver.await(5, 6000);
        assertEquals(11, GameState.stageIndex);
    }

    // Main menu, training, training match, the first region's first team, then its setup.
    static void toTrainingSetup() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        Driver.await(83, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(41, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(42, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(13, 3000);
    }

    @Test
    public void aTrainingMatchIsPlayedToTheEnd() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toTrainingSetup();
        Driver.press(Driver.FIRE);
        Driver.await(63, 20000);
        Driver.kickOff();
        GameState.clock = 44;
        Driver.await(48, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        for (int i = 0; i < 60 && GameState.resultCode == 0; i++) {
            Thread.sleep(100);
        }
        // A goal up: the match ends at full time, with no extra time.
        GameState.scores[0] = 1;
        GameState.clock = 89;
        Driver.await(49, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(52, 3000);
    }

    // The opponents on the pitch, and whether a marker is drawn over the controlled player.
    static int opponents() {
        int n = 0;
        for (int i = 0; i < 22; i++) {
            n += GameState.pitchPlayers[i].onPitch && GameState.pitchPlayers[i].team != GameCanvas.currentTeam ? 1 : 0;
        }
        return n;
    }

    static boolean marked() {
        for (int i = 0; i < 22; i++) {
            if (GameState.snap[i * 3 + 5] >= 0 && (GameState.snap[i * 3 + 5] & 256) != 0) {
                return true;
            }
        }
        return false;
    }

    // The training match's opponents (option 51, 1 at first) set in its setup, then none and the
    // markers (option 53, off at first) switched on from the pause menu's options.
    @Test
    public void aTrainingMatchHasTheOpponentsAndMarkersOfItsOptions() throws Exception {
        if (Driver.fork()) {
            return;
        }
        toTrainingSetup();
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.RIGHT, 2);
        Driver.press(Driver.FIRE);
        Driver.await(63, 20000);
        Driver.kickOff();
        assertEquals(3, opponents());
        assertFalse(marked());
        Driver.press(Driver.SOFT_LEFT);
        Driver.await(62, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(14, 3000);
        Driver.press(Driver.LEFT, 3);
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(62, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        for (int i = 0; i < 50 && !marked(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, opponents());
        assertTrue(marked());
    }
}
