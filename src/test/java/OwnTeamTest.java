/*
 * Drives the game's own-team mode through key presses and checks the results in the game's static
 * fields. Each test runs two Driver sessions with the same home value: the first builds or
 * advances a team and wins a match through `winMatch`, and the second starts with `restart` and
 * checks what the first left behind. `toOwnTeam`, `winMatch` and `restart` are shared key
 * sequences, and each step waits for a numbered screen state before the next press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OwnTeamTest {
    /**
     * The skill bytes player 2 is expected to have after the edit; the test never writes it, and
     * both sessions compare against it.
     */
    static final byte[] STATS = {5, 6, 5, 7, 7, 2};

    @Test
    public void anOwnTeamIsBuiltBeatsAnOpponentAndKeepsAllOfItAfterARestart() throws Exception {
        // Both sessions get the same home value, so the second session sees only what the first
        // stored there.
        String home = Driver.home();
        Driver.session(home, "OwnTeamTest", "buildTeamAndBeatTheFirstOpponent");
        Driver.session(home, "OwnTeamTest", "teamAndUnlockedOpponentAreBack");
    }

    // Main menu, play, own team.
    static void toOwnTeam(int state) throws Exception {
        // The caller passes the screen it expects after the own-team row: 78 on a first run, 28
        // when a team is already stored.
        Driver.press(Driver.FIRE);
        Driver.await(6, 3000);
        Driver.press(Driver.DOWN, 4);
        Driver.press(Driver.FIRE);
        Driver.await(state, 3000);
    }

    // Kit, pre-match menu and a match the own team wins 3-0.
    static void winMatch() throws Exception {
        Driver.press(Driver.FIRE);
        Driver.await(44, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 20000);
        // Keeps pressing FIRE until the match leaves its kickoff stage, however many presses that
        // takes.
        while (GameState.matchStage == GameState.KICKOFF) {
            Driver.press(Driver.FIRE);
        }
        // Writing the score and the clock directly moves the match on without play; the score is
        // set first, so it stands when the clock reaches 44 and the game shows state 48.
        GameState.scores[GameCanvas.currentTeam] = 3;
        GameState.clock = 44;
        Driver.await(48, 20000);
        Driver.press(Driver.FIRE);
        Driver.await(63, 3000);
        // A second clock jump, to 89, ends the match and brings up state 49.
        GameState.clock = 89;
        Driver.await(49, 20000);
        Driver.press(Driver.FIRE);
    }

    static void buildTeamAndBeatTheFirstOpponent() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        toOwnTeam(78);
        Driver.press(Driver.FIRE);
        Driver.await(79, 3000);
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        Driver.await(80, 3000);
        // These presses on screen 80 are what give player 2 the name asserted below.
        Driver.press(Driver.LEFT);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.UP, 3);
        Driver.press(Driver.FIRE);
        Driver.await(81, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(80, 3000);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.await(79, 3000);
        assertEquals("K. SELRU", GameCanvas.players[2].playerName);
        // SOFT_LEFT goes through state 57 before screen 78 returns, so both waits are needed.
        Driver.press(Driver.SOFT_LEFT);
        Driver.await(57, 3000);
        Driver.await(78, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(82, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(43, 3000);
        winMatch();
        Driver.await(52, 3000);
        assertEquals("K. SELRU", GameCanvas.players[2].playerName);
        assertArrayEquals(STATS, GameCanvas.players[2].skills);
        // One win leaves currentRound at 1.
        assertEquals(1, Driver.field("currentRound"));
        Driver.press(Driver.FIRE);
        Driver.await(78, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(82, 3000);
        // After that win the opponent list opens with row 1 selected rather than row 0.
        assertEquals(1, Driver.field("selectedIndex"));
        Driver.press(Driver.FIRE);
        Driver.await(43, 3000);
    }

    @Test
    public void beatingTheLastOpponentMakesTheTeamChampionAndUnlocksExpertUntilAReset() throws Exception {
        String home = Driver.home();
        Driver.session(home, "OwnTeamTest", "beatTheLastOpponent");
        Driver.session(home, "OwnTeamTest", "expertIsAChoiceUntilAReset");
    }

    static void beatTheLastOpponent() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        toOwnTeam(78);
        Driver.press(Driver.FIRE);
        Driver.await(79, 3000);
        Driver.press(Driver.SOFT_LEFT);
        Driver.await(78, 3000);
        // Setting currentRound to 31 skips straight to the last opponent, so one win reaches round
        // 32.
        Driver.set("currentRound", 31);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(82, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(43, 3000);
        assertEquals(31, ((int[]) Driver.field("slotIds"))[1]);
        winMatch();
        Driver.await(53, 3000);
        assertEquals(32, Driver.field("currentRound"));
        assertEquals(5, Driver.field("rewardFlags"));
        // Pages through the reward screen with FIRE until pageIndex leaves 0 or the state changes;
        // the next assert requires the state to still be 53.
        while (GameCanvas.currentState == 53 && Integer.valueOf(0).equals(Driver.field("pageIndex"))) {
            Driver.press(Driver.FIRE);
        }
        assertEquals(53, GameCanvas.currentState);
        assertEquals(GameCanvas.texts[164], Driver.field("messageText"));
        Driver.press(Driver.FIRE);
        Driver.await(52, 3000);
        assertEquals(32, Driver.field("currentRound"));
    }

    // A start with saved settings: the sound question, the disclaimer and the title.
    static void restart() throws Exception {
        Driver.start();
        Driver.await(1, 10000);
        Driver.press(Driver.FIRE);
        Driver.await(4, 3000);
        Driver.await(3, 6000);
        Driver.press(Driver.FIRE);
        Driver.await(5, 3000);
    }

    // After a restart the difficulty option runs Easy to Expert; a reset takes Expert away.
    static void expertIsAChoiceUntilAReset() throws Exception {
        restart();
        // On the title screen, four presses down from the top row reach the options screen, state
        // 14.
        Driver.press(Driver.DOWN, 4);
        Driver.press(Driver.FIRE);
        Driver.await(14, 3000);
        Driver.press(Driver.DOWN);
        // RIGHT lands on 0 and LEFT from 0 lands on 3, so the difficulty wraps over four values.
        Driver.press(Driver.RIGHT);
        assertEquals(0, GameCanvas.settingValues[2]);
        Driver.press(Driver.LEFT);
        assertEquals(3, GameCanvas.settingValues[2]);
        Driver.press(Driver.UP, 2);
        Driver.press(Driver.FIRE);
        // Going up two rows and pressing FIRE opens state 59, where the second row is the reset.
        Driver.await(59, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(14, 4000);
        assertEquals(0, GameCanvas.settingValues[2]);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.LEFT);
        // After the reset, LEFT from 0 lands on 2, so only three values remain.
        assertEquals(2, GameCanvas.settingValues[2]);
    }

    static void teamAndUnlockedOpponentAreBack() throws Exception {
        restart();
        toOwnTeam(28);
        Driver.press(Driver.FIRE);
        Driver.await(78, 3000);
        Driver.press(Driver.FIRE);
        Driver.await(79, 3000);
        assertEquals("K. SELRU", GameCanvas.players[2].playerName);
        assertArrayEquals(STATS, GameCanvas.players[2].skills);
        // SOFT_RIGHT returns from screen 79 to 78 without the SOFT_LEFT path's pass through 57.
        Driver.press(Driver.SOFT_RIGHT);
        Driver.await(78, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.await(82, 3000);
        assertEquals(1, Driver.field("selectedIndex"));
        Driver.press(Driver.FIRE);
        Driver.await(43, 3000);
        // Opponent slot 1 now holds id 1, the opponent unlocked by the first session's win.
        assertEquals(1, ((int[]) Driver.field("slotIds"))[1]);
    }
}
