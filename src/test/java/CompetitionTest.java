/*
 * Walks the game through its menus in the headless emulator with simulated key presses, plays
 * competition rounds by forcing the match clock and score, then checks the competition's private
 * arrays read by reflection through Driver.field. Most tests call Driver.fork first, so their body
 * runs again in a JVM of its own and the outer call returns at once.
 * continueResumesACupAtTheNextRound instead runs two sessions that share one temporary home
 * folder, so the second finds the record stores the first saved. Between presses the helpers wait
 * on GameCanvas.currentState and tickCount. League-style tables hold seven shorts per team in
 * teamStats, the cup holds three.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CompetitionTest {
    // Waits for the state and then for two whole frames after its setup, which may be slow and
    // would swallow a key press.
    static void at(int state, long millis) throws Exception {
        Driver.await(state, millis);
        // Counts from the frame seen once the state is reached and polls every 10 ms until
        // tickCount is two higher, with no timeout of its own.
        int frame = GameCanvas.tickCount;
        while (GameCanvas.tickCount < frame + 2) {
            Thread.sleep(10);
        }
    }

    // Play, competitions, then the row of the cup (0), league (1) or promotion league (2).
    static void toCompetition(int row) throws Exception {
        at(5, 3000);
        Driver.press(Driver.FIRE);
        at(6, 3000);
        // Two steps down from the first entry reach the competitions entry; the row press below
        // then moves within that list.
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        at(9, 3000);
        Driver.press(Driver.DOWN, row);
        Driver.press(Driver.FIRE);
    }

    // Match options, the first variant and the first team of its list, then the draw.
    static void chooseFirst(int table) throws Exception {
        at(27, 3000);
        Driver.press(Driver.FIRE);
        at(29, 3000);
        Driver.press(Driver.FIRE);
        at(42, 5000);
        Driver.press(Driver.FIRE);
        at(35, 5000);
        at(table, 10000);
    }

    // From the round's fixtures: kit, pre-match menu, then the match.
    static void toMatch() throws Exception {
        at(39, 3000);
        Driver.press(Driver.FIRE);
        at(43, 5000);
        Driver.press(Driver.FIRE);
        at(44, 5000);
        Driver.press(Driver.FIRE);
        at(63, 30000);
    }

    // Skips the match to the end of the period p with the score a-b; the kick-off may wait for a
    // key, and the clock moves on once the ball is in play.
    static void skipTo(int p, int a, int b) throws Exception {
        // The player's side is GameCanvas.currentTeam, so a is always the player's goals whichever
        // side they play on.
        GameState.scores[GameCanvas.currentTeam] = a;
        GameState.scores[1 - GameCanvas.currentTeam] = b;
        GameState.period = p;
        // For example p = 2 sets the clock to 89, so the next ticks close the period.
        GameState.clock = p * 30 + 29;
        // Fire is needed both to take a waiting kick-off and to keep frames moving; the loop ends
        // when the period number changes or the match state is left.
        while (GameState.period == p && GameCanvas.currentState == 63) {
            Driver.press(Driver.FIRE);
        }
    }

    // The round's match with its time skipped and the player's side winning 3-0, then the
    // after-match menu's first item.
    static void playMatch(int next) throws Exception {
        toMatch();
        endMatch(next);
    }

    static void endMatch(int next) throws Exception {
        // Forces the end of period 2 with the player's side ahead 3-0, so the match ends without
        // extra time.
        skipTo(2, 3, 0);
        toAfterMatch();
        Driver.press(Driver.FIRE);
        at(next, 5000);
    }

    // From full time past the statistics (49) to the after-match menu (52); the last fire of the
    // match may already have left the statistics.
    static void toAfterMatch() throws Exception {
        // When the match's last fire already moved past the statistics, waiting for 49 would time
        // out, so that wait is skipped.
        if (GameCanvas.currentState != 52) {
            at(49, 20000);
            Driver.press(Driver.FIRE);
        }
        at(52, 3000);
    }

    static int chosen() throws Exception {
        // The field is an int, boxed by reflection, hence the Integer cast.
        return (Integer) Driver.field("playerTeam");
    }

    static int round() throws Exception {
        return (Integer) Driver.field("currentRound");
    }

    static short[] values() throws Exception {
        return (short[]) Driver.field("teamStats");
    }

    static int goals(int entry) {
        // Unsigned shift keeps the top nine bits, so an entry of 0x01800000 gives 3 goals.
        return entry >>> 23;
    }

    // Every team of the table has played the rounds, goals for and against balance, and the
    // player's team has its win.
    static void checkTable(int teams, int rounds) throws Exception {
        short[] v = values();
        int scored = 0;
        int conceded = 0;
        for (int t = 0; t < teams; t++) {
            // Offsets 1, 2 and 3 of each seven-short row must add up to the rounds played, and
            // offset 0 must equal three per offset-1 count plus the offset-2 count; with one round
            // a 3-0 win gives 1, 0, 0 and 3.
            assertEquals(rounds, v[t * 7 + 1] + v[t * 7 + 2] + v[t * 7 + 3]);
            assertEquals(v[t * 7 + 1] * 3 + v[t * 7 + 2], v[t * 7]);
            scored += v[t * 7 + 4];
            conceded += v[t * 7 + 5];
        }
        // Summed over every team, offsets 4 and 5 must balance, as each goal scored is conceded by
        // someone.
        assertEquals(scored, conceded);
        // The forced 3-0 gives the player's team at least one in offset 1.
        assertTrue(v[chosen() * 7 + 1] >= 1);
    }

    // The scorers of the round's other matches are listed, and the screen shows them.
    static void checkScorers(int table) throws Exception {
        int[] scorers = (int[]) Driver.field("playerRecords");
        assertNotNull(scorers);
        int total = 0;
        for (int i = 0; i < scorers.length; i++) {
            // Adds the goals of every record, which must include the round's other scorers.
            total += goals(scorers[i]);
        }
        assertTrue(total > 0);
        // Reaching state 32 and back to 31 only proves the screen opens and closes; a paint that
        // throws is caught by Driver.main, which fails the run on any logged exception.
        Driver.press(Driver.FIRE);
        at(31, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        at(32, 3000);
        Driver.press(Driver.SOFT_RIGHT);
        at(31, 3000);
    }

    @Test
    public void aCupRoundSendsTheWinnersOn() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(0);
        chooseFirst(36);
        Driver.press(Driver.FIRE);
        playMatch(39);
        byte[] results = (byte[]) Driver.field("matchResults");
        // Each match result takes eight bytes; every first byte of the round's eight matches must
        // be filled.
        for (int m = 0; m < 8; m++) {
            assertTrue(results[m << 3] >= 0);
        }
        Driver.press(Driver.FIRE);
        at(36, 3000);
        assertEquals(1, round());
        int winners = 0;
        for (int t = 0; t < 16; t++) {
            // In the cup the stride is three shorts, and the offset-0 values across 16 teams must
            // total 8, one per winner.
            winners += values()[t * 3];
        }
        assertEquals(8, winners);
        assertEquals(1, values()[chosen() * 3]);
        checkScorers(36);
    }

    @Test
    public void aDrawnCupMatchIsSettledByExtraTimeAndAShootOut() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(0);
        chooseFirst(36);
        Driver.press(Driver.FIRE);
        toMatch();
        // A 0-0 at the end of period 2 must lead to period 3, and 1-1 after it to period 4.
        skipTo(2, 0, 0);
        assertEquals(3, GameState.period);
        skipTo(3, 1, 1);
        assertEquals(4, GameState.period);
        // The shoot-out is taken with the keys until it has a winner.
        while (GameCanvas.currentState == 63) {
            Driver.press(Driver.FIRE);
        }
        // After the shoot-out matchFlags holds the winning side, 0 or 1.
        int w = GameState.matchFlags;
        assertTrue(w < 2 && GameState.shootoutGoals(w) > GameState.shootoutGoals(1 - w));
        toAfterMatch();
        byte[] results = (byte[]) Driver.field("matchResults");
        int b = GameCanvas.playerMatch << 3;
        // The result's first byte is the fixture entry of the winning side; bytes 4 and 5 record
        // each side's shoot-out goals.
        assertEquals(GameCanvas.fixtures[(GameCanvas.playerMatch << 1) + w], results[b]);
        assertEquals(16, results[b + 1]);
        assertEquals(GameState.shootoutGoals(0), results[b + 4]);
        assertEquals(GameState.shootoutGoals(1), results[b + 5]);
    }

    @Test
    public void aLeagueRoundFillsTheTable() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(1);
        chooseFirst(37);
        Driver.press(Driver.FIRE);
        playMatch(39);
        Driver.press(Driver.FIRE);
        at(37, 3000);
        assertEquals(1, round());
        checkTable(16, 1);
        checkScorers(37);
    }

    @Test
    public void aBookingCarriesOnAndASendingOffMissesTheNextRound() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(1);
        chooseFirst(37);
        Driver.press(Driver.FIRE);
        toMatch();
        Driver.kickOff();
        // Soft right pauses the match (state 62) so the fouls below are applied while nothing
        // moves.
        Driver.press(Driver.SOFT_RIGHT);
        at(62, 3000);
        // With play paused, two fouls from behind at the halfway line by player 8 and one by 7.
        int me = GameCanvas.currentTeam;
        PageSet fouled = GameState.pitchPlayers[(1 - me) * 11 + 9];
        // Positions are map pixels times 16, hence the shift when placing the fouled player on the
        // centre spot.
        fouled.x = GameState.CX << 4;
        fouled.y = GameState.CY << 4;
        // Slot 7 commits one foul and slot 8 two, all on opposing slot 9.
        GameState.foul(me * 11 + 7, (1 - me) * 11 + 9, true);
        GameState.foul(me * 11 + 8, (1 - me) * 11 + 9, true);
        GameState.foul(me * 11 + 8, (1 - me) * 11 + 9, true);
        // The squad array uses sixteen entries per team, the pitch array eleven, so slot indexes
        // match but strides differ.
        Command booked = GameCanvas.players[me * 16 + 7];
        Command off = GameCanvas.players[me * 16 + 8];
        assertEquals(8, booked.cardState);
        assertEquals(24, off.cardState);
        assertTrue(!GameState.pitchPlayers[me * 11 + 8].onPitch && GameState.pitchPlayers[me * 11 + 7].onPitch);
        // The fouls must leave play waiting for a free kick to the other team.
        assertEquals(GameState.FK, GameState.restartKind);
        assertEquals(1 - me, GameState.kickTeam);
        Driver.press(Driver.FIRE);
        at(63, 3000);
        endMatch(39);
        Driver.press(Driver.FIRE);
        at(37, 3000);
        // Play enters the user's carded players, who did not score, before the scorers; the table
        // still leads to the competition menu and its scorers.
        boolean carded = false;
        for (int e : (int[]) Driver.field("playerRecords")) {
            // A record counts when any of bits 20 to 22 is set, it has no goals, and its low 20
            // bits shifted right by four equal the first slotData entry of the player's side.
            carded |= (e & 0x700000) != 0 && goals(e) == 0 && (e & 0xfffff) >> 4 == GameCanvas.slotData[me][0];
        }
        assertTrue(carded);
        checkScorers(37);
        Driver.press(Driver.FIRE);
        toMatch();
        // The next round: the booking stands as one earlier booking, the sent-off player is on
        // the bench and cannot play. The side may have changed with the fixture.
        me = GameCanvas.currentTeam;
        for (int k = 0; k < 16; k++) {
            Command p = GameCanvas.players[me * 16 + k];
            // Players are matched by code, not index, since squad order may differ in the new
            // match.
            if (p.code == booked.code) {
                assertEquals(1, p.cardState);
            } else if (p.code == off.code) {
                // The sent-off player must sit at index 11 or above and be unavailable.
                assertTrue(k >= 11 && p.unavailable);
                assertEquals(4, p.cardState);
            }
        }
    }

    @Test
    public void aPromotionLeagueRoundFillsTheTable() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(2);
        chooseFirst(37);
        Driver.press(Driver.FIRE);
        playMatch(39);
        Driver.press(Driver.FIRE);
        at(37, 3000);
        assertEquals(1, round());
        checkTable(16, 1);
        checkScorers(37);
    }

    @Test
    public void aFlagshipGroupRoundRanksEachGroup() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        at(5, 3000);
        // One step down from the first main-menu entry opens the grouped competition instead of
        // the competitions list.
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        at(27, 3000);
        Driver.press(Driver.FIRE);
        at(29, 3000);
        Driver.press(Driver.FIRE);
        at(33, 3000);
        Driver.press(Driver.FIRE);
        at(42, 5000);
        Driver.press(Driver.FIRE);
        at(35, 5000);
        at(38, 10000);
        Driver.press(Driver.FIRE);
        playMatch(39);
        Driver.press(Driver.FIRE);
        at(38, 3000);
        assertEquals(1, round());
        checkTable(32, 1);
        byte[] order = (byte[]) Driver.field("teamOrder");
        short[] v = values();
        // teamOrder holds eight groups of four: every entry in group g must have the index g with
        // its low two bits cleared, and points at offset 0 must not rise down the group.
        for (int g = 0; g < 32; g += 4) {
            for (int i = g; i < g + 4; i++) {
                assertEquals(g, order[i] & ~3);
                assertTrue(i == g || v[order[i - 1] * 7] >= v[order[i] * 7]);
            }
        }
        checkScorers(38);
    }

    @Test
    public void continueResumesACupAtTheNextRound() throws Exception {
        // Both sessions get this folder, so the record store written by the first is read by the
        // second; no fork is needed as session already starts a new JVM.
        String home = Driver.home();
        Driver.session(home, "CompetitionTest", "playFirstCupRound");
        Driver.session(home, "CompetitionTest", "continueCup");
    }

    static void playFirstCupRound() throws Exception {
        Driver.start();
        Driver.toMainMenu();
        toCompetition(0);
        chooseFirst(36);
        Driver.press(Driver.FIRE);
        playMatch(39);
        Driver.press(Driver.FIRE);
        at(36, 3000);
    }

    static void continueCup() throws Exception {
        Driver.start();
        // A save exists, so the start goes through states 1 and 3, and the competition row leads
        // to 28 rather than 27.
        at(1, 10000);
        Driver.press(Driver.FIRE);
        at(3, 8000);
        Driver.press(Driver.FIRE);
        at(5, 3000);
        toCompetition(0);
        at(28, 3000);
        Driver.press(Driver.FIRE);
        at(36, 3000);
        assertEquals(1, round());
        assertEquals(1, values()[chosen() * 3]);
        Driver.press(Driver.FIRE);
        at(31, 3000);
        Driver.press(Driver.FIRE);
        at(39, 3000);
        // After the first round's eight matches, the resumed round must hold four.
        assertEquals(4, Driver.field("matchCount"));
        playMatch(39);
        Driver.press(Driver.FIRE);
        at(36, 3000);
        assertEquals(2, round());
        assertEquals(2, values()[chosen() * 3]);
        // "New" drops the save and starts again from the first round.
        Driver.press(Driver.SOFT_RIGHT);
        at(6, 3000);
        Driver.press(Driver.DOWN, 2);
        Driver.press(Driver.FIRE);
        at(9, 3000);
        Driver.press(Driver.FIRE);
        at(28, 3000);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        chooseFirst(36);
        assertEquals(0, round());
        // Bit 2 of saveFlags must be clear once the new start drops the save.
        assertEquals(0, (Byte) Driver.field("saveFlags") & 2);
    }

    @Test
    public void aWonCupShowsItsTrophy() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        toCompetition(0);
        chooseFirst(36);
        Driver.press(Driver.FIRE);
        // Three rounds return to the table; the fourth match leads to state 53 instead.
        for (int r = 0; r < 3; r++) {
            playMatch(39);
            Driver.press(Driver.FIRE);
            at(36, 3000);
            Driver.press(Driver.FIRE);
            at(31, 3000);
            Driver.press(Driver.FIRE);
        }
        playMatch(53);
        Driver.press(Driver.FIRE, 2);
        at(55, 5000);
        // The first regional cup is gallery page 2, and its save is gone.
        assertEquals(4, (Short) Driver.field("unlockMask") & 4);
        assertEquals(0, (Byte) Driver.field("saveFlags") & 2);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        at(5, 3000);
        Driver.press(Driver.DOWN, 3);
        Driver.press(Driver.FIRE);
        at(58, 3000);
        Driver.press(Driver.FIRE);
        at(76, 3000);
        Driver.press(Driver.RIGHT, 2);
        int[] trophy = new int[1];
        ((Image) Driver.field("trophyImage")).getRGB(trophy, 0, 1, 40, 40, 1, 1);
        Driver.press(Driver.RIGHT);
        int[] locked = new int[1];
        ((Image) Driver.field("trophyImage")).getRGB(locked, 0, 1, 40, 40, 1, 1);
        // The next page's picture must differ at that pixel, which holds only while that page is
        // still locked.
        assertNotEquals(locked[0], trophy[0]);
    }

    @Test
    public void theKnockoutDrawAfterTheGroupsIsTheSameForTheSameTeam() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        at(5, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        at(27, 3000);
        Driver.press(Driver.FIRE);
        at(29, 3000);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        at(34, 3000);
        Driver.press(Driver.FIRE);
        at(41, 3000);
        Driver.press(Driver.FIRE);
        at(42, 5000);
        Driver.press(Driver.FIRE);
        at(35, 5000);
        at(38, 10000);
        // The six group rounds are skipped: the groups stand as drawn.
        Driver.set("currentRound", 6);
        String[] fields = {"teamOrder", "teamInfo", "entryNames", "teamStats", "headToHeadStats", "playerRecords", "teamCount",
                "totalTeams", "playerTeam", "formatFlags", "currentRound"};
        Object[] saved = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Each array is cloned so the draw cannot change the snapshot through shared
            // references.
            saved[i] = copy(Driver.field(fields[i]));
        }
        String[] first = draw();
        int[] teams = (int[]) Driver.field("teamInfo");
        byte[] groups = (byte[]) saved[0];
        int[] before = (int[]) saved[1];
        // Each pair is a group winner against the runner-up of another group.
        for (int p = 0; p < 8; p++) {
            int winner = -1;
            int second = -1;
            for (int g = 0; g < 8; g++) {
                // Before the draw teamInfo has three ints per team; after it, six per pair, the
                // winner at offset 0 and its opponent at offset 3. Group g's first and second
                // places are teamOrder entries g*4 and g*4+1.
                if (before[groups[g << 2] * 3] == teams[p * 6]) {
                    winner = g;
                }
                if (before[groups[(g << 2) + 1] * 3] == teams[p * 6 + 3]) {
                    second = g;
                }
            }
            // Each pair must have both teams found and drawn from different groups.
            assertTrue(winner >= 0 && second >= 0 && winner != second);
        }
        for (int i = 0; i < fields.length; i++) {
            // Restored from fresh copies, so the second draw starts from exactly the saved state.
            Driver.set(fields[i], copy(saved[i]));
        }
        // Re-entering state 38 runs its setup again before the second draw, whose names must match
        // the first.
        GameCanvas.setState(38);
        at(38, 3000);
        assertArrayEquals(first, draw());
    }

    static String[] draw() throws Exception {
        // Fire starts the draw; state 30 is waited for before 31 so a slow draw is not mistaken
        // for its end.
        Driver.press(Driver.FIRE);
        at(30, 3000);
        at(31, 5000);
        // Cloned so a later draw cannot alter the returned names.
        return ((String[]) Driver.field("entryNames")).clone();
    }

    static Object copy(Object o) {
        // Only the four array kinds need copies; boxed numbers are immutable and come back as they
        // are.
        if (o instanceof byte[]) {
            return ((byte[]) o).clone();
        } else if (o instanceof int[]) {
            return ((int[]) o).clone();
        } else if (o instanceof short[]) {
            return ((short[]) o).clone();
        } else if (o instanceof String[]) {
            return ((String[]) o).clone();
        }
        return o;
    }
}
