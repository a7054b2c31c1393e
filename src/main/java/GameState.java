/*
 * Runs a football match and its minigames one frame at a time. update reads the keys from
 * GameCanvas.keyState and moves the stage machine on: kick-off, open play, restarts, goals, the
 * breaks, and the free kick, penalty and time trial modes. Each frame that runs a stage is
 * recorded as a short snapshot into a ring buffer. render and drawScene draw the live snapshot or
 * a stored replay, then the HUD. Positions are map pixels times 16, so they carry 4 fraction bits.
 * toTeamX turns them into a team's own terms, with its own goal at -HALF and the goal it attacks
 * at +HALF. The init methods must run first: update returns early until currentMatch is set and
 * initHud has set loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The match engine: loads the match, plays it with the keys and draws it. */
public final class GameState {
    /**
     * Camera offset. scene draws map point (x, y) at screen (x + scrollX - 792, y + scrollY -
     * 358), so a value of 902 - x puts x at screen column 110, the middle of the 220-pixel width.
     */
    public static int scrollX;
    public static int scrollY;
    public static Image[][] fieldImages;
    public static Image[][] markerImages;
    public static Image[][] teamImages;
    public static byte[] fieldData;
    public static byte[] markerData;
    /**
     * One frame table per sprite sheet, 4 bytes (x, y, width, height) per frame, which sprite
     * reads when a sheet is a single image.
     */
    public static byte[][] teamImageData;
    /**
     * Each team's colour is read at index team << 1, for the radar, the keeper box and placeholder
     * sprites.
     */
    public static int[] teamColors = new int[4];
    public static Image overlayImage;
    public static PageSet[] pitchPlayers;
    /**
     * [0] and [1] are the match goals. [2 + t] counts team t's goals in the first five shoot-out
     * kicks, and [4 + t] its goals in sudden death.
     */
    public static int[] scores = new int[6];
    public static int restartKind = -1;
    public static int matchFlags;
    /**
     * Six rows of three: two per-team counters and the row's text id. The rows are possession
     * frames, shots, shots on target (goals from shots and saves), corners, tackles won and saves.
     */
    public static int[] statistics = new int[18];
    /**
     * Goal scorers in scoring order. For scorer n, eventData holds the minute at 2n and the team
     * at 2n + 1. eventCounts counts the goals per team.
     */
    public static Command[] eventPlayers = new Command[64];
    public static byte[] eventData = new byte[128];
    public static int[] eventCounts = new int[2];
    public static int clock;
    public static int elapsed;
    // The match phase: 1 and 2 the halves, 3 extra time, 4 the shoot-out's first five kicks each
    // and 5 its sudden death.
    public static int period;
    public static int ticks;
    public static Object currentMatch;
    public static Object replayFrames;
    public static int replayLength;
    public static Object cachedState;
    public static Object cachedData;
    public static Command selectedUnit;
    public static int activeTeam;
    public static int selectedSlot;
    public static Command[] lineup;
    public static boolean lineupChanged;
    public static byte[] presetGoalData;
    public static int phase = 3;
    public static int[] presetGoalCounts = new int[6];
    public static boolean pauseRequested;
    public static boolean showReplay;
    public static boolean autoMode;
    public static boolean paused;
    public static int resultCode;
    public static int resultType;
    public static int resultFlags;
    public static int stageIndex;
    public static int lastStageIndex;
    public static int stageMarker;
    public static int cardColor;
    public static int savedSlot;
    public static int savedRound = -1;
    public static int savedPosition;
    public static int savedScore;
    public static int round;
    public static int roundCount = 1;
    /**
     * Per free kick round: distance in metres, angle unit, 1 if a wall stands and 1 if a keeper
     * plays. finish reads these to apply the multipliers.
     */
    public static int[][] roundConditions = new int[16][4];
    public static int distance;
    public static int angle;
    /**
     * The time trial stores the user side's goal count here when it ends.
     */
    public static int[] results = new int[32];
    public static int timeTaken;
    public static int distanceScore;
    public static int angleScore;
    public static int timeScore;
    public static int baseScore;
    public static int position;
    public static int positionScore;
    public static int conditionScore;
    public static int difficultyScore;
    public static int totalScore;
    public static int progressRound;
    public static int progressPosition;
    public static int progressScore;

    // Pitch in map pixels: goal lines, touch lines, centre spot, half post gap, crossbar height,
    // penalty box depth and half width, half length.
    static final int GL = 72, GR = 1512, TL = 64, BL = 624, CX = 792, CY = 344, POST = 40, BAR = 30,
            BOXD = 176, BOXW = 192, HALF = 720;
    // Match stages.
    static final int KICKOFF = 0, PLAY = 1, RESTART = 2, GOAL = 3, HALFTIME = 4, FULLTIME = 5, OVER = 6;
    // Restart kinds (mode) after a foul, next to the throw-in 6, corner 10 and goal kick 14.
    static final int FK = 18, PEN = 22;
    // Text ids: half-time title, its continue label, the half/full time banners, statistics rows.
    static final int T_HALF = 373, T_CONT = 374, T_HBAN = 373, T_FBAN = 375, T_REPLAY = 328, T_EXTRA = 394, T_PENS = 395;
    static final int[] T_STATS = {376, 377, 378, 379, 380, 381};
    // Unit vectors times 16 for the 8 facings: 0 right, then clockwise (2 down, 4 left, 6 up).
    static final int[] DX = {16, 11, 0, -11, -16, -11, 0, 11}, DY = {0, 11, 16, 11, 0, -11, -16, -11};
    // Snapshot: ball x, y, z, then x, y, sprite code per player, then the landing spot of a
    // lofted ball; REC frames are kept. The markers (256 on the controlled player, the landing
    // spot) are set only with the markers option (53, GameCanvas.settingValues[8]) on.
    static final int SNAP_SIZE = 71, REC = 90, REPLAY = 66;

    /**
     * Ball position and velocity are in fixed point, with z as height. obx and oby hold the ball's
     * position before this frame's move, for segDist. The remaining fields are indexes into
     * pitchPlayers, or -1 for none: the holder, the last toucher, the player the user steers, a
     * pass's receiver, the set-piece taker and the last shooter.
     */
    static int bx, by, bz, vx, vy, vz, obx, oby, owner = -1, lastTouch = -1, control = -1, receiver = -1, taker = -1, shooter = -1;
    /**
     * timer counts frames since the current stage or phase began. spotX and spotY are the restart
     * spot in fixed point. recCount counts every snapshot ever recorded and so gives the next ring
     * slot.
     */
    static int matchStage = OVER, timer, kickTeam, firstKick, spotX, spotY, ticksPerMinute = 36, difficultySetting, userSide, heldKeys, pressedKeys, replayPos, recCount, lastUserOwner;
    /**
     * When teleport is set, the next kick-off frame puts players straight on their targets.
     * shotLive stays true from a shot until someone touches the ball or it stops.
     */
    static boolean loaded, autoReplay, replayed, teleport, shotLive;
    /**
     * formWord holds, per team, the formation word last copied; -1 forces a copy. order is the
     * drawing order of the ball and the 22 players, sorted by y.
     */
    static int[] formWord = new int[2], order = new int[23];
    /**
     * snap is the current frame. rec holds REC snapshots back to back as a ring.
     */
    static short[] snap = new short[SNAP_SIZE], rec;
    static Image digits;

    public static byte[] readBytes(int pos, int n) {
        return GameCanvas.readBytes(pos, n);
    }

    public static Image readImage(int pos, int n) {
        return GameCanvas.loadImage(pos, n);
    }

    // The PNG stays in GameCanvas.dataBlock; its frame table is read next by the caller.
    public static Image[] loadImageSet(int pos, int n) {
        return new Image[] {GameCanvas.loadImage(pos, n)};
    }

    // One PNG cut into 16x16 tiles, row by row (repeated up to 4 if it holds fewer).
    public static Image[] loadBlockImages(int pos, int n) {
        Image im = GameCanvas.loadImage(pos, n);
        // Tiles per row and tile rows. The image must be at least 16 pixels each way, because both
        // values are used as divisors below.
        int c = im.getWidth() >> 4, r = im.getHeight() >> 4;
        Image[] a = new Image[c * r < 4 ? 4 : c * r];
        for (int i = 0; i < a.length; i++) {
            // Tile i sits at column i % c and row i / c. The extra % r wraps past the last tile,
            // so a 2x1-tile image fills its 4 entries as tiles 0, 1, 0, 1.
            a[i] = Image.createImage(im, (i % c) << 4, (i / c % r) << 4, 16, 16, 0);
        }
        return a;
    }

    // Patches palette bytes from dataBlock2[src..] into the PNG in dataBlock at dst, rewrites the
    // PLTE CRC and cuts the image into k equal frames side by side.
    public static Image[] cutFrames(int dst, int src, int len, int k) {
        byte[] d = GameCanvas.dataBlock;
        // The bytes from dst to dst + len are the chunk data being replaced. The chunk's 4-byte
        // CRC is written right after them.
        System.arraycopy(GameCanvas.dataBlock2, src, d, dst, len);
        int[] t = GameCanvas.crcTable;
        // Builds the standard CRC-32 table once, with the reflected polynomial, and keeps it in
        // GameCanvas for later calls.
        if (t == null) {
            t = GameCanvas.crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int j = 0; j < 8; j++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
        }
        int c = -1, end = dst + len;
        // A PNG CRC covers the chunk type and data. Byte 37 is where the type of the chunk after
        // IHDR begins: 8 signature bytes, 25 IHDR bytes, then that chunk's 4-byte length.
        for (int i = 37; i < end; i++) {
            c = t[(c ^ d[i]) & 255] ^ (c >>> 8);
        }
        // The final inversion, then the CRC is written big-endian, as PNG stores it.
        c = ~c;
        d[end] = (byte) (c >> 24);
        d[end + 1] = (byte) (c >> 16);
        d[end + 2] = (byte) (c >> 8);
        d[end + 3] = (byte) c;
        Image im = Image.createImage(d, 0, d.length);
        // Each frame gets the integer share of the width. With a width of 50 and k of 3, frames
        // are 16 wide and the last 2 columns go unused.
        int w = im.getWidth() / k;
        Image[] a = new Image[k];
        for (int i = 0; i < k; i++) {
            a[i] = Image.createImage(im, i * w, 0, w, im.getHeight(), 0);
        }
        return a;
    }

    public static void loadPitch() {
        // Only drops the cached images and the replay; loaded stays false until initHud.
        release();
    }

    public static void loadPlayers() {
        if (pitchPlayers == null) {
            PageSet.init();
        }
    }

    public static void resetMatch(boolean b) {
        // For each of the six rows: clears both teams' goals or shoot-out counts and both
        // statistics counters, and puts the row's text id in its third cell.
        for (int i = 0; i < 6; i++) {
            scores[i] = 0;
            statistics[i * 3] = statistics[i * 3 + 1] = 0;
            statistics[i * 3 + 2] = T_STATS[i];
        }
        for (int i = 0; i < eventPlayers.length; i++) {
            eventPlayers[i] = null;
        }
        eventCounts[0] = eventCounts[1] = 0;
        clock = elapsed = ticks = matchFlags = resultCode = resultType = resultFlags = replayLength = recCount = 0;
        restartKind = -1;
        period = 1;
        // 0 means no minigame, so update plays an ordinary match.
        minigameKind = 0;
        replayFrames = null;
        selectedUnit = null;
        showReplay = pauseRequested = autoReplay = false;
        // A fresh ring for the recorder. update writes into rec every frame that runs a stage, and
        // release sets it to null, so this must run before such a frame.
        rec = new short[SNAP_SIZE * REC];
    }

    public static void loadBall() { }
    public static void loadGoals() { }
    public static void loadCrowd() { }
    public static void loadSprites() { }
    public static void loadShadows() { }
    public static void loadEffects() { }
    // The score digits: ten equal cells side by side.
    public static void loadFonts() {
        digits = GameCanvas.loadImage(0, 1622);
    }
    public static void loadIcons() { }

    public static void initCamera() {
        // 902 - 792 = 110 and 446 - 344 = 102 put the centre spot at screen (110, 88), the middle
        // of the 220x176 view.
        scrollX = 902 - CX;
        scrollY = 446 - CY;
        TileMap.clampViewport();
    }

    public static void initPlayers() {
        // -1 matches no formation word, so copyForm copies both teams' home positions now.
        formWord[0] = formWord[1] = -1;
        copyForm();
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            Command c = pl[i];
            c.swapState = 0;
            c.partner = null;
            // The cards of a match played again with the same squads are gone; a suspension
            // (the low bits) stays.
            if ((c.cardState & 16) != 0) {
                c.unavailable = false;
            }
            // Clears the booking and sending-off bits 8 and 16 and keeps the low three.
            c.cardState &= 7;
            // A player with no primary role gets role 8.
            if (c.primaryRole == 0) {
                c.primaryRole = 8;
            }
        }
        refreshPitchPlayers();
    }

    public static void initTeams() {
        // Frames per match minute. A challenge uses 1080, which is 60 seconds at the 18 frames a
        // second formatTime assumes; otherwise option 0 chooses 36, 60 or 120.
        ticksPerMinute = GameCanvas.modeBit == 8 ? 1080 : GameCanvas.settingValues[0] == 0 ? 36 : GameCanvas.settingValues[0] == 1 ? 60 : 120;
    }

    public static void initBall() {
        // The centre spot in fixed point, 792 << 4 = 12672 across.
        bx = obx = CX << 4;
        by = oby = CY << 4;
        bz = vx = vy = vz = 0;
        owner = lastTouch = receiver = -1;
        shotLive = false;
    }

    public static void initKickOff(int team) {
        // A non-null currentMatch marks a match in progress; update does nothing while it is null.
        currentMatch = pitchPlayers;
        GameCanvas.pendingSwaps = 0;
        firstKick = team;
        // A challenge is one period of real minutes that starts with the goals of its record.
        if (GameCanvas.modeBit == 8) {
            period = 2;
            // Copies up to 5 preset scorers with their 10 bytes of (minute, team), so the HUD and
            // the scorer list start from the record's score.
            System.arraycopy(lineup, 0, eventPlayers, 0, 5);
            System.arraycopy(presetGoalData, 0, eventData, 0, 10);
            eventCounts[0] = scores[0] = presetGoalCounts[0];
            eventCounts[1] = scores[1] = presetGoalCounts[1];
        }
        kickOff(team, true);
        // The tutorial sets up its stage 0 through nextStage. Any other mode shows a band, and
        // startMini decides from modeBit whether a minigame takes over.
        if (GameCanvas.modeBit == 16) {
            stageIndex = 0;
            nextStage();
        } else {
            GameCanvas.startBand(-1, 3);
            startMini();
        }
    }

    public static void initHud() {
        loaded = true;
    }

    // ---- match flow ----

    public static void update() {
        int[] k = GameCanvas.keyState;
        userSide = GameCanvas.currentTeam;
        // Mirrors this frame's presses into the user side's slot, k[4] for team 0 and k[5] for
        // team 1.
        k[4 + userSide] = k[4];
        // Bits 0x60 ask for the pause. In mode 32 the first player of the user's squad, index
        // userSide * 16, is then selected.
        if ((k[4] & 0x60) != 0) {
            pauseRequested = true;
            if (selectedUnit == null && GameCanvas.modeBit == 32) {
                selectedUnit = GameCanvas.players[userSide << 4];
            }
            return;
        }
        // While a goal replay runs, the match stands still.
        if (autoReplay) {
            return;
        }
        showReplay = false;
        if (GameCanvas.checkChallengeEnd(false)) {
            currentMatch = null;
            matchStage = OVER;
        }
        if (currentMatch == null || !loaded) {
            return;
        }
        copyForm();
        // A training match takes its opponents' number (option 51) as it changes.
        if (GameCanvas.modeBit == 4) {
            refreshPitchPlayers();
        }
        if (GameCanvas.modeBit == 16 && lesson()) {
            return;
        }
        difficultySetting = GameCanvas.settingValues[2];
        heldKeys = k[0];
        pressedKeys = k[4];
        timer++;
        // Cooldowns and action timers count down here once a frame, before any stage logic reads
        // them.
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            if (p.cooldown > 0) {
                p.cooldown--;
            }
            if (p.actionTimer > 0) {
                p.actionTimer--;
            }
        }
        // mini returns true when it handled the frame itself. The time trial returns false until
        // it ends, so it plays as a normal match.
        if (minigameKind != 0 && mini()) {
            return;
        }
        switch (matchStage) {
        case KICKOFF:
            applySubs();
            kickTargets();
            // Only the user's own kick-off taker is steered; otherwise nobody is.
            control = kickTeam == userSide ? taker : -1;
            for (int i = 0; i < 22; i++) {
                PageSet p = pitchPlayers[i];
                if (!p.onPitch) {
                    continue;
                }
                // After kickOff(t, true) players appear on their targets at once. After a goal
                // they walk back at 1.5 times their speed instead.
                if (teleport) {
                    p.x = p.tx;
                    p.y = p.ty;
                }
                moveTo(p, p.tx, p.ty, speed(p) * 3 >> 1);
            }
            teleport = false;
            // With no outfield taker, play starts at once. Otherwise the kick waits for 20 frames
            // and the end of the band. The user kicks with fire (0x1010) or after 270 frames; the
            // computer kicks after 45.
            if (taker < 0) {
                startPlay();
            } else if (timer > 20 && GameCanvas.bandTimer == 0
                    && (kickTeam == userSide ? (pressedKeys & 0x1010) != 0 || timer > 270 : timer > 45)) {
                if (receiver >= 0) {
                    passTo(taker, receiver, 0);
                } else {
                    // With no receiver, the ball rolls slowly to a point 60 pixels below the
                    // centre spot.
                    kick(taker, CX << 4, (CY + 60) << 4, 80, 0);
                }
                startPlay();
            }
            break;
        case PLAY:
            // tick can end the period and change matchStage, so the frame is played only if the
            // stage is still PLAY.
            tick();
            if (matchStage == PLAY) {
                playFrame();
            }
            break;
        case RESTART:
            tick();
            if (matchStage == RESTART) {
                restartFrame();
            }
            break;
        case GOAL:
            obx = bx;
            ballStep();
            // The stop line is 20 pixels behind the goal line the ball went over.
            int gx = bx < CX << 4 ? GL - 20 : GR + 20;
            // The sign flips the test for the left goal. At the right goal gx is 1532, so a ball
            // at 1540 gives (1540 - 1532) * 1 > 0 and is pinned at 1532.
            if ((bx - (gx << 4)) * (bx < CX << 4 ? -1 : 1) > 0) {
                bx = gx << 4;
                vx = vy = 0;
            }
            for (int i = 0; i < 22; i++) {
                PageSet p = pitchPlayers[i];
                // kickTeam is now the conceding team, so this is the scorer's team. Its last
                // toucher shows frame 34 for the first 40 frames.
                if (p.team != kickTeam && i == lastTouch && timer < 40) {
                    p.actionTimer = 2;
                    p.actionFrame = 34;
                }
                moveTo(p, p.x, p.y, 0);
            }
            // At frame 14 the last recorded frames, which include the goal, become the replay.
            if (timer == 14) {
                copyReplay();
            }
            if (timer > 40 && GameCanvas.bandTimer == 0) {
                // Plays the replay once, only with option 18 on. replayed stops a second showing
                // until the next goal.
                if (!replayed && replayLength > 0 && GameCanvas.settingValues[18] != 0) {
                    replayed = showReplay = autoReplay = true;
                    replayPos = 0;
                    return;
                }
                kickOff(kickTeam, false);
            }
            break;
        case HALFTIME:
        case FULLTIME:
            for (int i = 0; i < 22; i++) {
                moveTo(pitchPlayers[i], pitchPlayers[i].x, pitchPlayers[i].y, 0);
            }
            if (timer > 40 && GameCanvas.bandTimer == 0) {
                // A decided result ends the match. A draw goes on only when level() allows extra
                // time.
                if (matchStage == FULLTIME && !level()) {
                    finishMatch();
                    return;
                }
                // Still level after extra time: the penalties minigame's rounds, taken with the keys.
                if (period > 2) {
                    // Period 4 is the shoot-out's first five kicks each. The penalty rounds run as
                    // minigame 128 in stage MINI.
                    period = 4;
                    minigameKind = 128;
                    round = 0;
                    resultCode = 16;
                    matchStage = MINI;
                    setup();
                    return;
                }
                // ++period turns 1 into 2, where attackSign swaps the ends and the team that did
                // not kick off first starts. It turns 2 into 3, and extra time starts with
                // firstKick.
                kickOff(++period < 3 ? 1 - firstKick : firstKick, true);
                // Only half time opens the break screen, state 48.
                if (period < 3) {
                    resultCode = 0;
                    GameCanvas.breakTitleId = T_HALF;
                    GameCanvas.continueLabelId = T_CONT;
                    GameCanvas.setState(48);
                }
            }
            break;
        default:
            return;
        }
        // The ring slot is recCount % REC, so the last 90 recorded frames are always kept. Stages
        // that return early record nothing.
        snapshot();
        System.arraycopy(snap, 0, rec, recCount++ % REC * SNAP_SIZE, SNAP_SIZE);
    }

    static void startPlay() {
        matchStage = PLAY;
        timer = 0;
        restartKind = -1;
        selectedUnit = null;
        resultCode = 1;
    }

    static void tick() {
        // The time trial counts frames into timeTaken and has no match clock.
        if (minigameKind == 64) {
            timeTaken++;
            return;
        }
        // ticks counts frames within the current minute. At 36 a minute, a 45-minute half takes 45
        // * 36 = 1620 frames.
        if (++ticks < ticksPerMinute) {
            return;
        }
        ticks = 0;
        elapsed = ++clock;
        // A challenge ends at GameCanvas.challengeEndMinute. The tutorial's clock never ends a
        // period.
        if (clock >= (GameCanvas.modeBit == 8 ? GameCanvas.challengeEndMinute : periodEnd()) && GameCanvas.modeBit != 16) {
            matchStage = period < 2 ? HALFTIME : FULLTIME;
            timer = 0;
            owner = -1;
            restartKind = -1;
            selectedUnit = null;
            // The banner is the half-time one, the full-time one when the score decides, the extra
            // time one when level after period 2, and the penalties one when level after extra
            // time.
            GameCanvas.startBand(period < 2 ? T_HBAN : !level() ? T_FBAN : period < 3 ? T_EXTRA : T_PENS, 2);
            Navigator.play(5, false);
        }
    }

    // The minute the period ends at: 45, 90, or 120 after extra time.
    static int periodEnd() {
        return period > 2 ? 120 : 45 * period;
    }

    // Level at the end of normal or extra time with the extra time setting on: the match goes on.
    static boolean level() {
        return scores[0] == scores[1] && GameCanvas.settingValues[12] == 1 && GameCanvas.modeBit != 8;
    }

    // The shoot-out goals of team t.
    static int shootoutGoals(int t) {
        return scores[2 + t] + scores[4 + t];
    }

    static void finishMatch() {
        matchStage = OVER;
        // The goal difference decides; if the goals are level, the shoot-out totals decide.
        // matchFlags is 0 for a team 0 win, 1 for a team 1 win and 2 for a draw.
        int d = scores[0] != scores[1] ? scores[0] - scores[1] : shootoutGoals(0) - shootoutGoals(1);
        matchFlags = d > 0 ? 0 : d < 0 ? 1 : 2;
        restartKind = -1;
        selectedUnit = null;
        currentMatch = null;
        showReplay = false;
        // State 49 follows only if the challenge check did not take over.
        if (!GameCanvas.checkChallengeEnd(true)) {
            GameCanvas.setState(49);
        }
    }

    // ---- minigames: 32 free kicks, 64 time trial, 128 penalties ----

    // Free kick positions as (metres to the goal, angle unit) pairs, easiest first.
    static final int MINI = 7, LIMIT = 2160;
    static final int[] SPOT = {18, 0, 20, 12, 22, 20, 24, 8, 25, 28, 27, 16, 29, 24, 32, 12};
    /**
     * aimY is the aim across the goal mouth in pixels from the centre, and aimZ its height. power
     * runs from 0 to 100. dive is the user keeper's -1, 0 or 1. keeperIndex is -1 when no keeper
     * plays. camX and camY shift the camera.
     */
    static int minigameKind, aimY, aimZ, power, dive, keeperIndex, camX, camY;
    static boolean hit, wall;

    static void startMini() {
        // Keeps only bits 0xE0 of modeBit: 32 free kicks, 64 time trial, 128 penalties. A value of
        // 0 leaves an ordinary match.
        minigameKind = GameCanvas.modeBit & 0xE0;
        userSide = GameCanvas.currentTeam;
        camX = camY = results[userSide] = timeTaken = round = 0;
        if (minigameKind == 32) {
            // The free kick series uses the player list itself as its lineup.
            lineup = GameCanvas.players;
            roundCount = 10;
            totalScore = position = 0;
            restartKind = 0;
            // A series restored from "fkcp" goes on at its round, position and points.
            if (savedRound >= 0) {
                round = savedRound;
                position = savedPosition;
                totalScore = savedScore;
                selectedSlot = savedSlot;
                savedRound = -1;
            }
            for (int s = 0; s < 11; s++) {
                // Every one of the first 11 except the chosen kicker is made unavailable, so
                // refreshPitchPlayers leaves them off the pitch.
                lineup[s].unavailable = s != selectedSlot;
            }
        }
        // 0xA0 covers free kicks and penalties, which run in their own stage. The time trial keeps
        // the kick-off just set.
        if ((minigameKind & 0xA0) != 0) {
            matchStage = MINI;
            setup();
        }
    }

    // Puts the ball on the spot of this round (free kicks) or kick (penalties, team 0 first).
    static void setup() {
        phase = timer = power = dive = aimY = 0;
        aimZ = 8;
        hit = wall = false;
        // d 11 and angle 0 give a penalty straight in front of the goal. s puts an angled spot
        // above or below the centre line at random.
        int d = 11, a = 0, s = rnd(2) * 2 - 1;
        // Team 0 kicks in even rounds and team 1 in odd rounds. Each team goes from slot 10
        // downward: round 0 uses index 10, round 1 index 21, round 2 index 9. The other team's
        // keeper faces the kick.
        taker = (round & 1) * 11 + 10 - (round >> 1) % 10;
        keeperIndex = (1 - (round & 1)) * 11;
        if (minigameKind == 32) {
            // Position 0 means no spot yet, so one of the 8 is picked at random.
            if (position == 0) {
                position = 1 + rnd(8);
            }
            d = SPOT[position * 2 - 2];
            a = SPOT[position * 2 - 1];
            int[] c = roundConditions[round];
            c[0] = d;
            c[1] = a;
            // Rounds 0-1 have neither a wall nor a keeper, 2-3 a wall, 4-5 a keeper, and 6-9 both.
            c[2] = round > 1 && (round < 4 || round > 5) ? 1 : 0;
            c[3] = round > 3 ? 1 : 0;
            wall = c[2] == 1;
            // The keeper is always team 1's, index 11, or none.
            keeperIndex = c[3] == 1 ? 11 : -1;
            // distance is kept in 1/256 metres; finish shifts it back by 8.
            distance = d << 8;
            angle = a;
            progressRound = round;
            progressPosition = position;
            progressScore = totalScore;
            GameCanvas.startBand(205, 2);
        }
        // An angle unit is 90/64 degrees and a metre is 14 pixels. For d 20 and a 12: r is about
        // 16.9 degrees, spotX = 1512 - 267 = 1245 and spotY = 344 ± 81, before the shift to fixed
        // point.
        double r = Math.toRadians(a * 90 / 64.0);
        spotX = GR - (int) (d * 14 * Math.cos(r)) << 4;
        // The shift applies to the whole sum, because << binds looser than + and -.
        spotY = CY + s * (int) (d * 14 * Math.sin(r)) << 4;
    }

    // One frame of a minigame. Phases: 0 places the players, 1 aims, 2 builds power while fire
    // is held, 3 flies, 4 shows the outcome, 5 waits for the round result. The time trial is a
    // match that ends at the user's first goal or at the time limit.
    static boolean mini() {
        if (minigameKind == 64) {
            // The time trial plays on until the user's side scores and its goal stage is over, or
            // LIMIT frames pass. LIMIT is 2160, 120 seconds at 18 frames a second.
            if (matchStage == GOAL || scores[userSide] == 0 && timeTaken < LIMIT) {
                return false;
            }
            // The goals scored are the result.
            results[userSide] = scores[userSide];
            end(70);
            return true;
        }
        if (minigameKind == 32) {
            // In free kicks the user's chosen slot always takes the kick.
            taker = selectedSlot;
            selectedUnit = lineup[taker];
        }
        refreshPitchPlayers();
        for (int i = 0; i < 22; i++) {
            // Only the taker, the keeper and, in a wall round, indexes 12 to 15 stand on the
            // pitch.
            pitchPlayers[i].onPitch = pitchPlayers[i].squadPlayer != null && (i == taker || i == keeperIndex || wall && i > 11 && i < 16);
        }
        // The user shoots when the taker is on the user's side, and keeps goal otherwise.
        boolean user = pitchPlayers[taker].team == userSide;
        control = user ? taker : keeperIndex;
        // Pans by half the ball's distance from the goal line, up to 80 pixels, and by half its
        // vertical offset, up to 36 either way.
        camX = clamp(GR - (bx >> 4) >> 1, 0, 80);
        camY = clamp(CY - (by >> 4) >> 1, -36, 36);
        // Until the kick, place pins the ball and the players every frame.
        if (phase < 3) {
            place();
        }
        switch (phase) {
        case 0:
            if (timer > 18 && GameCanvas.bandTimer == 0) {
                phase = 1;
                timer = 0;
            }
            break;
        case 1:
        case 2:
            if (!user) {
                // As keeper, the user's left or right sets the dive side, which stays after the
                // key is let go.
                dive = keyX(heldKeys) != 0 ? keyX(heldKeys) : dive;
                if (timer > 30) {
                    // The computer aims at the centre or 30 pixels toward a post, ±4 pixels, at a
                    // height of 0 to 25 and a power of 55 to 84.
                    aimY = (rnd(3) - 1) * (POST - 10) + rnd(9) - 4;
                    aimZ = rnd(BAR - 4);
                    power = 55 + rnd(30);
                    shot();
                }
            } else if (phase == 1) {
                // The user's aim is limited to ±50 pixels across and 0 to 38 high. A fire press
                // moves on to the power phase.
                aimY = clamp(aimY + keyX(heldKeys) * 2, -POST - 10, POST + 10);
                aimZ = clamp(aimZ - keyY(heldKeys), 0, BAR + 8);
                phase = (pressedKeys & 0x1010) != 0 ? 2 : 1;
            } else if ((heldKeys & 0x1010) != 0) {
                // Power rises 6 a frame while fire is held and caps at 100, which 17 frames from 0
                // reach. Letting go shoots.
                power = power > 94 ? 100 : power + 6;
            } else {
                shot();
            }
            break;
        case 3:
            fly();
            break;
        case 4:
            // After a goal the ball stops once it is 14 pixels behind the line.
            if (hit && bx > (GR + 14) << 4) {
                vx = vy = 0;
            }
            ballStep();
            if (timer > 36 && GameCanvas.bandTimer == 0) {
                boolean m = period > 3;
                // n0 and n1 are the kicks each team has taken so far, since team 0 kicks in even
                // rounds; a and b are the goals. Before round 9 it is decided when one side cannot
                // catch up even by scoring all its remaining kicks of five. After round 5 at 3-0
                // (n0 3, n1 3), b + 5 - 3 = 2 < 3. From round 9 on it ends once both have kicked
                // equally and the goals differ.
                int n0 = round / 2 + 1, n1 = (round + 1) / 2, a = m ? shootoutGoals(0) : scores[0], b = m ? shootoutGoals(1) : scores[1];
                if (minigameKind == 32) {
                    phase = 5;
                    GameCanvas.setState(69);
                } else if (round < 9 ? a + 5 - n0 < b || b + 5 - n1 < a : n0 == n1 && a != b) {
                    // A shoot-out after a drawn match ends the match. The standalone penalty game
                    // plays cue 8 if the user's side won or cue 9 otherwise, then goes to state
                    // 52.
                    if (m) {
                        finishMatch();
                        return true;
                    }
                    matchFlags = a > b ? 0 : 1;
                    Navigator.play(matchFlags == userSide ? 8 : 9);
                    end(52);
                } else {
                    // The sixth kick each is sudden death.
                    period += ++round == 10 && m ? 1 : 0;
                    // When round reaches 10 in a match's shoot-out, period has just become 5, so
                    // outcome counts later goals in scores[4 + t].
                    setup();
                }
            }
            break;
        default:
            // Phase 5 is reached again after the round's result: the series moves to the next
            // round at a fresh random spot.
            round++;
            position = 0;
            setup();
        }
        return true;
    }

    // The kicker behind the ball, the wall 9 m in front of it covering the near post side, and
    // the keeper on the goal line.
    static void place() {
        bx = spotX;
        by = spotY;
        bz = vx = vy = vz = 0;
        // The + 1 keeps the divisions below from dividing by zero.
        int dx = (GR << 4) - bx, dy = (CY << 4) - by, d = dist(dx, dy) + 1;
        PageSet p = pitchPlayers[taker];
        // The kicker stands 192 / 16 = 12 pixels behind the ball, on the line from the goal
        // centre.
        p.x = bx - dx * 192 / d;
        p.y = by - dy * 192 / d;
        // Moves the point the wall lines up on 16 pixels toward the ball's side of the goal, the
        // near post.
        dy += by > CY << 4 ? 256 : by < CY << 4 ? -256 : 0;
        d = dist(dx, dy) + 1;
        for (int j = 0; wall && j < 4; j++) {
            p = pitchPlayers[12 + j];
            // Each wall man stands 2016 / 16 = 126 pixels (9 m) toward the goal and 15 or 5 pixels
            // to either side of that line.
            p.x = bx + (dx * 2016 - dy * (j * 10 - 15) * 16) / d;
            p.y = by + (dy * 2016 + dx * (j * 10 - 15) * 16) / d;
        }
        p = pitchPlayers[keeperIndex < 0 ? 11 : keeperIndex];
        // The keeper stands 6 pixels in front of the right goal line. Index 11 is placed even in
        // rounds without a keeper, though it is off the pitch then.
        p.x = GR - 6 << 4;
        p.y = CY << 4;
        for (int i = 0; i < 22; i++) {
            moveTo(pitchPlayers[i], pitchPlayers[i].x, pitchPlayers[i].y, 0);
        }
    }

    // Kicks towards the aimed point of the goal mouth; the kicker's shooting skill spreads it
    // and more than 85 power lifts it.
    static void shot() {
        PageSet k = pitchPlayers[taker];
        // The spread comes from shooting skill: skill 16 gives 1 pixel and skill 1 gives 6.
        int e = (16 - k.squadPlayer.skills[1]) / 3 + 1;
        // Power above 85 raises the target height: power 100 adds 30 pixels.
        int ty = CY + aimY + rnd(e * 2 + 1) - e, tz = aimZ + (power > 85 ? power - 85 << 1 : 0) + rnd(e + 1);
        // t is the flight time in frames: distance over 100 + 2 * power, plus 1. A 4480-unit
        // distance at power 70 gives 4480 / 240 + 1 = 19.
        int dx = (GR << 4) - bx, dy = (ty << 4) - by, t = dist(dx, dy) / (100 + power * 2) + 1;
        vx = dx / t;
        vy = dy / t;
        // Gravity takes off 6 before each step, so after t frames the height is t * vz - 3t(t +
        // 1). This vz reaches tz pixels at the goal line.
        vz = ((tz << 4) + 3 * t * (t + 1)) / t;
        k.actionTimer = 4;
        k.actionFrame = 32;
        // timeTaken is the frames from the start of aiming to the kick, which finish scores.
        timeTaken = timer;
        phase = 3;
        timer = 0;
    }

    static void fly() {
        obx = bx;
        oby = by;
        bx += vx;
        by += vy;
        // Gravity is 6 a frame. A bounce keeps a third of the upward speed and three quarters of
        // the ground speed.
        bz += vz -= 6;
        if (bz < 0) {
            bz = 0;
            vz = -vz / 3;
            vx = vx * 3 / 4;
            vy = vy * 3 / 4;
        }
        for (int i = 12; wall && i < 16; i++) {
            // A wall man within 6 pixels of the ball's path blocks any ball lower than 22 pixels.
            if (segDist(pitchPlayers[i].x, pitchPlayers[i].y) < 6 && bz < 22 << 4) {
                vx = -vx / 4;
                outcome(false);
                return;
            }
        }
        if (keeperIndex >= 0) {
            PageSet g = pitchPlayers[keeperIndex];
            boolean userKeeps = pitchPlayers[taker].team != userSide;
            // The user's keeper heads 30 pixels per dive step from the centre. The computer's
            // keeper heads for where the ball will cross his x: by plus vy times the frames still
            // needed.
            int ty = userKeeps ? CY + dive * 30 << 4 : by + vy * ((g.x - bx) / (vx > 0 ? vx : 1));
            if (userKeeps || g.x - bx < 70 << 4) {
                // The most the keeper moves a frame in fixed point: 80 for the user; for the
                // computer, 24 plus 10 per difficulty level plus keeping skill.
                int sp = userKeeps ? 80 : 24 + difficultySetting * 10 + g.squadPlayer.skills[5];
                g.actionTimer = 2;
                // Frames 16 and 17 are the dives up and down.
                g.actionFrame = ty < g.y ? 16 : 17;
                g.y += clamp(ty - g.y, -sp, sp);
            }
            // A save happens when the ball crosses the keeper's x this frame, within 10 pixels of
            // him and lower than 34 pixels.
            if (bx >= g.x && obx < g.x && abs(g.y - by) < 10 << 4 && bz < 34 << 4) {
                vx = -vx / 3;
                vy = rnd(96) - 48;
                outcome(false);
                return;
            }
        }
        if (bx >= GR << 4) {
            // A goal needs the ball within 40 pixels of the centre and under the 30-pixel bar.
            outcome(abs((by >> 4) - CY) < POST && bz < BAR << 4);
        } else if (timer > 90 || vx <= 0) {
            // The shot counts as missed after 90 frames in flight, or once the ball stops moving
            // toward the goal.
            outcome(false);
        }
    }

    static void outcome(boolean isGoal) {
        hit = isGoal;
        phase = 4;
        timer = 0;
        if (isGoal) {
            // Free kicks and penalties before period 4 count in scores[team]. Period 4 counts in
            // scores[2 + team] and period 5 in scores[4 + team].
            scores[pitchPlayers[taker].team + (period > 3 ? period * 2 - 6 : 0)]++;
            GameCanvas.startBand(-1, 1);
        }
    }

    static void end(int st) {
        // Ends a minigame and goes to state st with the result kept.
        matchStage = OVER;
        restartKind = -1;
        currentMatch = null;
        showReplay = false;
        GameCanvas.setState(st);
    }

    // The goal mouth seen from the kicker: the aim, the keeper and the power bar.
    static void miniHud(Graphics g) {
        if (phase < 1 || phase > 3) {
            return;
        }
        boolean user = pitchPlayers[taker].team == userSide;
        g.setColor(0x103010);
        g.fillRect(148, 24, 68, 36);
        g.setColor(0xffffff);
        g.drawRect(152, 28, 60, 26);
        if (keeperIndex >= 0) {
            g.setColor(teamColors[keeperIndex / 11 << 1]);
            // The 60-pixel box shows the goal mouth at 3/4 scale around x 182. A keeper at CY + 20
            // draws at 179 + 15.
            g.fillRect(179 + ((user ? pitchPlayers[keeperIndex].y >> 4 : CY + dive * 30) - CY) * 3 / 4, 38, 6, 16);
        }
        if (user) {
            g.setColor(0xff4040);
            // The aim square uses the same scale, and the power bar is 60 pixels wide at full
            // power.
            g.drawRect(180 + aimY * 3 / 4, 50 - aimZ * 3 / 4, 4, 4);
            g.fillRect(152, 56, power * 60 / 100, 3);
        }
    }

    static void kickOff(int t, boolean jump) {
        matchStage = KICKOFF;
        timer = 0;
        kickTeam = activeTeam = t;
        teleport = jump;
        restartKind = -1;
        selectedUnit = null;
        initBall();
        taker = receiver = -1;
        // Among the team's outfield players on the pitch, the one furthest forward by homeAlong
        // takes the kick-off and the next furthest receives.
        for (int i = t * 11 + 1; i < t * 11 + 11; i++) {
            PageSet p = pitchPlayers[i];
            if (!p.onPitch) {
                continue;
            }
            if (taker < 0 || p.homeAlong > pitchPlayers[taker].homeAlong) {
                receiver = taker;
                taker = i;
            } else if (receiver < 0 || p.homeAlong > pitchPlayers[receiver].homeAlong) {
                receiver = i;
            }
        }
        kickTargets();
    }

    static void kickTargets() {
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            // Half the home depth less 30, capped at -20 so everyone starts in his own half.
            // homeAlong 300 gives 120, capped to -20; -200 gives -130.
            int u = p.homeAlong / 2 - 30, v = p.homeAcross;
            if (u > -20) {
                u = -20;
            }
            if (p.team != kickTeam && u > -110 && abs(v) < 110) {
                u = -110;
            }
            // Keepers stand 14 pixels out from their own goal line.
            if (p.slot == 0) {
                u = 14 - HALF;
                v = 0;
            }
            // The taker stands 6 pixels behind the spot; the receiver stands 12 back and 56 to the
            // side.
            if (i == taker) {
                u = -6;
                v = 0;
            } else if (i == receiver) {
                u = -12;
                v = 56;
            }
            p.tx = toMapX(p.team, u);
            p.ty = (CY + v) << 4;
        }
    }

    static void setPiece(int kind, int t, int x, int y) {
        matchStage = RESTART;
        timer = 0;
        restartKind = kind;
        activeTeam = kickTeam = t;
        spotX = x << 4;
        spotY = y << 4;
        owner = receiver = -1;
        // A goal kick (14) goes to the team's keeper when he is on the pitch. Otherwise, and for
        // every other kind, the nearest outfield player of t takes it.
        taker = kind == 14 && pitchPlayers[t * 11].onPitch ? t * 11 : nearest(t, spotX, spotY, true);
        selectedUnit = taker < 0 ? null : pitchPlayers[taker].squadPlayer;
        // Corners are counted in statistics row 3, index 9 + t.
        if (kind == 10) {
            statistics[9 + t]++;
        }
    }

    static void restartFrame() {
        // For 10 frames the ball rolls on, then it is put on the spot.
        if (timer < 10) {
            obx = bx;
            oby = by;
            ballStep();
        } else if (timer == 10) {
            bx = spotX;
            by = spotY;
            bz = vx = vy = vz = 0;
        }
        applySubs();
        // Replaces a taker who has left the pitch. If the team has nobody left to take it, play
        // simply resumes.
        if (taker < 0 || !pitchPlayers[taker].onPitch) {
            taker = nearest(kickTeam, spotX, spotY, true);
            if (taker < 0) {
                startPlay();
                return;
            }
            selectedUnit = pitchPlayers[taker].squadPlayer;
        }
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            if (!p.onPitch) {
                continue;
            }
            if (i == taker) {
                p.tx = spotX;
                p.ty = spotY;
            } else if (p.slot == 0) {
                keeperTarget(p);
            } else {
                formTarget(p, spotX, spotY, p.team == kickTeam);
                // Opponents keep 64 pixels away at a throw-in, corner or goal kick, and 128 at a
                // free kick or penalty. They are pushed out along the line from the spot.
                int dx = p.tx - spotX, dy = p.ty - spotY, d = dist(dx, dy), r = (restartKind < FK ? 64 : 128) << 4;
                if (p.team != kickTeam && d < r) {
                    // Someone standing exactly on the spot is pushed straight along x.
                    if (d == 0) {
                        dx = d = 1;
                    }
                    p.tx = spotX + dx * r / d;
                    p.ty = spotY + dy * r / d;
                }
                // At a penalty only the taker and the keepers are in the box.
                if (restartKind == PEN) {
                    // The outfielders go back to 20 pixels outside the box edge in the kicking
                    // team's terms: HALF - BOXD - 20 = 524.
                    p.tx = toMapX(kickTeam, Math.min(toTeamX(kickTeam, p.tx), HALF - BOXD - 20));
                }
            }
            // Both keepers go onto the centre of their own goal line.
            if (restartKind == PEN && p.slot == 0) {
                p.tx = toMapX(p.team, 14 - HALF);
                p.ty = CY << 4;
            }
            // The taker runs to the spot at double speed.
            moveTo(p, p.tx, p.ty, i == taker ? speed(p) << 1 : speed(p));
        }
        PageSet p = pitchPlayers[taker];
        // The kick waits at least 24 frames, and until the taker is within 2 pixels (32 fixed
        // units) of the spot; then he is snapped onto it.
        if (timer < 24 || dist(p.x - spotX, p.y - spotY) > 32) {
            return;
        }
        p.x = spotX;
        p.y = spotY;
        // s is the direction the kicking team attacks, gx that goal's x, and gd the taker's
        // distance to it in pixels.
        int s = attackSign(kickTeam), gx = (CX + s * HALF) << 4, gd = dist(gx - p.x, (CY << 4) - p.y) >> 4;
        boolean human = kickTeam == userSide;
        if (human) {
            control = taker;
            int kx = keyX(heldKeys), ky = keyY(heldKeys);
            if ((kx | ky) != 0) {
                p.dir = dirOf(kx, ky);
            } else if (timer == 24) {
                // On the first ready frame with no key held, a throw-in, corner or goal kick faces
                // the taker toward the pitch's middle line y = CY, leaning forward. A free kick or
                // penalty faces him at the goal.
                p.dir = restartKind < FK ? dirOf(s * 16, (CY << 4) - p.y) : dirOf(gx - p.x, (CY << 4) - p.y);
            }
        }
        if (p.slot != 0) {
            // A throw-in shows frame 35; other kicks show the standing frame for the facing, 4
            // frames per direction.
            p.actionFrame = restartKind == 6 ? 35 : p.dir << 2;
            p.actionTimer = 2;
        }
        // The user kicks with fire or after 300 frames, the computer after 45, and never while a
        // band shows.
        if (GameCanvas.bandTimer > 0 || (human ? (pressedKeys & 0x1010) == 0 && timer < 300 : timer < 45)) {
            return;
        }
        // A penalty, and a free kick near the goal taken towards it, is a shot.
        if (restartKind == PEN || restartKind == FK && gd < 300 && (human ? DX[p.dir] * s > 0 : gd < 240)) {
            // A free kick is a shot for the user when he faces forward within 300 pixels, and for
            // the computer within 240. Up or down aims ±28 pixels; 999 makes shoot pick a post at
            // random.
            shoot(taker, human && !autoMode ? keyY(heldKeys) * (POST - 12) : 999);
            startPlay();
            return;
        }
        // Lift is 40 for a throw-in, 56 for a corner and 64 otherwise.
        int lift = restartKind == 6 ? 40 : restartKind == 10 ? 56 : 64;
        // Range is 220 pixels for a throw-in and up to 480 otherwise. The computer wants a mate at
        // least 120 pixels away at a goal kick, or 40 at other kicks.
        int j = human ? findMate(taker, DX[p.dir], DY[p.dir], restartKind == 6 ? 220 : 480)
                : bestMate(taker, restartKind == 14 ? 120 : 40, restartKind == 6 ? 220 : 460);
        if (j >= 0) {
            passTo(taker, j, lift);
            if (human) {
                control = j;
            }
        } else if (restartKind == 10) {
            // A corner with no mate goes 90 pixels out from the goal line and up to 60 pixels to
            // either side of the centre.
            kick(taker, (CX + s * (HALF - 90)) << 4, (CY + rnd(120) - 60) << 4, 150, lift);
        } else {
            // Otherwise the ball goes along the facing: 100 pixels for a throw-in and 300 for
            // other kicks.
            kick(taker, bx + DX[p.dir] * (restartKind == 6 ? 100 : 300), by + DY[p.dir] * (restartKind == 6 ? 100 : 300), restartKind == 6 ? 110 : 190, lift);
        }
        startPlay();
    }

    static void playFrame() {
        // Only a userSide of 0 or 1 has a steered player.
        if (userSide < 2) {
            pickControl();
        }
        // Each team's nearest outfield player to the ball is its chaser for this frame.
        int[] chasers = {nearest(0, bx, by, true), nearest(1, bx, by, true)};
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            if (!p.onPitch) {
                continue;
            }
            // A player in frame 33, tackling or knocked down, stands still until the frame runs
            // out.
            if (p.actionTimer > 0 && p.actionFrame == 33) {
                p.run = 0;
            } else if (i == control) {
                human(p, i);
            } else if (i == owner) {
                aiOwner(p, i);
            } else if (p.slot == 0) {
                keeperTarget(p);
                int sp = speed(p);
                moveTo(p, p.tx, p.ty, p.actionTimer > 0 ? sp * 3 >> 1 : sp);
            } else if (owner >= 0 ? pitchPlayers[owner].team != p.team && pitchPlayers[owner].slot != 0 && p.team != userSide && i == chasers[p.team]
                    : i == receiver || p.team != userSide && i == chasers[p.team]) {
                // This branch is taken when the ball is held by an outfield opponent and this is
                // the computer's chaser, or when the ball is loose and this is the receiver or the
                // computer's chaser. It runs at the holder, or 6 frames ahead of a loose ball.
                PageSet o = owner >= 0 ? pitchPlayers[owner] : null;
                int tx = o != null ? o.x : bx + vx * 6, ty = o != null ? o.y : by + vy * 6;
                moveTo(p, tx, ty, speed(p));
                // A chaser tackles within 12 pixels and off cooldown. He then waits 16 - 3 *
                // difficulty frames before the next try.
                if (o != null && p.cooldown == 0 && dist(o.x - p.x, o.y - p.y) < 12 << 4) {
                    p.cooldown = 16 - difficultySetting * 3;
                    tackle(i);
                }
            } else {
                // Everyone else holds formation around the ball at 3/4 speed. They push further up
                // while their team has the ball or touched it last.
                formTarget(p, bx, by, owner >= 0 ? pitchPlayers[owner].team == p.team : lastTouch >= 0 && pitchPlayers[lastTouch].team == p.team);
                moveTo(p, p.tx, p.ty, speed(p) * 3 >> 2);
            }
            // Players may stand up to 30 pixels past the goal lines and 20 past the touch lines.
            p.x = clamp(p.x, (GL - 30) << 4, (GR + 30) << 4);
            p.y = clamp(p.y, (TL - 20) << 4, (BL + 20) << 4);
            // Keepers stay in their box: from 10 pixels in front of the goal line to the box edge,
            // and within BOXW across.
            if (p.slot == 0) {
                p.x = toMapX(p.team, clamp(toTeamX(p.team, p.x), 10 - HALF, BOXD - HALF));
                p.y = clamp(p.y, (CY - BOXW) << 4, (CY + BOXW) << 4);
            }
        }
        obx = bx;
        oby = by;
        ballStep();
        touch();
        // Possession counts one frame for the holder's team, or for the last toucher's team while
        // the ball is loose.
        int t = owner >= 0 ? pitchPlayers[owner].team : lastTouch >= 0 ? pitchPlayers[lastTouch].team : -1;
        if (t >= 0) {
            statistics[t]++;
        }
        int x = bx >> 4, y = by >> 4;
        // Over a touch line the throw-in goes to the other side of the last toucher, or to team 0
        // if nobody has touched. It is taken at least 8 pixels inside the goal lines.
        if (y < TL || y > BL) {
            setPiece(6, t < 0 ? 0 : 1 - t, clamp(x, GL + 8, GR - 8), y < TL ? TL : BL);
        } else if (x < GL || x > GR) {
            // att is the team attacking this end: team 0 when it attacks toward s.
            int s = x < GL ? -1 : 1, att = attackSign(0) == s ? 0 : 1;
            // Between the posts and under the bar it is a goal. Otherwise it is a corner if the
            // defenders put it out, else a goal kick 48 pixels in front of the line.
            if (abs(y - CY) < POST && bz < BAR << 4) {
                goal(att);
            } else if (t != att) {
                setPiece(10, att, s > 0 ? GR : GL, y < CY ? TL : BL);
            } else {
                setPiece(14, 1 - att, s > 0 ? GR - 48 : GL + 48, CY);
            }
        }
    }

    static void pickControl() {
        // A user player holding the ball is always the one steered.
        if (owner >= 0 && pitchPlayers[owner].team == userSide) {
            control = owner;
            return;
        }
        // A steered receiver keeps control while the pass is still loose.
        if (control >= 0 && control == receiver && owner < 0) {
            return;
        }
        int n = nearest(userSide, bx, by, true);
        // Switches when the steered player is gone, off the pitch, on the other side or a keeper,
        // or when the nearest player is at least 20 pixels (320 units) closer to the ball.
        if (control < 0 || !pitchPlayers[control].onPitch || pitchPlayers[control].team != userSide || pitchPlayers[control].slot == 0
                || n >= 0 && dist(pitchPlayers[n].x - bx, pitchPlayers[n].y - by) + 320 < dist(pitchPlayers[control].x - bx, pitchPlayers[control].y - by)) {
            control = n;
        }
    }

    static void human(PageSet p, int i) {
        int kx = keyX(heldKeys), ky = keyY(heldKeys), sp = speed(p);
        if (owner == i) {
            // Dribbling runs at 7/8 speed. A keeper who holds the ball more than 90 frames
            // releases it as if fire were pressed.
            sp = sp * 7 >> 3;
            if (p.slot == 0 && ++p.hold > 90) {
                pressedKeys |= 0x10;
            }
        } else if (p.actionTimer > 0 && p.actionFrame == 40) {
            // A sprint (frame 40) gives 1.5 times speed for its 6 frames.
            sp = sp * 3 >> 1;
        }
        if ((kx | ky) != 0) {
            p.dir = dirOf(kx, ky);
            // With DX and DY at 16 or 11, a diagonal step is 11/16 of the speed on each axis.
            p.x += DX[p.dir] * sp >> 4;
            p.y += DY[p.dir] * sp >> 4;
            p.run = 1;
            p.anim++;
        } else if (i == receiver && owner < 0) {
            // With no keys held, a receiver runs to where the ball will be in 4 frames.
            moveTo(p, bx + vx * 4, by + vy * 4, sp);
        } else {
            moveTo(p, p.x, p.y, 0);
        }
        if ((pressedKeys & 0x1010) == 0) {
            return;
        }
        if (owner == i) {
            int s = attackSign(p.team);
            int gd = dist(((CX + s * HALF) << 4) - p.x, (CY << 4) - p.y) >> 4;
            // An outfielder within 300 pixels who faces the goal, or any one in autoMode, shoots.
            // Up or down aims ±28 pixels, autoMode picks a post, and no key aims at the centre.
            if (gd < 300 && p.slot != 0 && (DX[p.dir] * s > 0 || autoMode)) {
                shoot(i, ky != 0 ? ky * (POST - 12) : autoMode ? 999 : 0);
                return;
            }
            // Otherwise he passes to the mate in his facing cone within 440 pixels, and control
            // moves to that mate. Without one he kicks 200 pixels ahead, lofted 64 by a keeper and
            // 16 by anyone else.
            int j = findMate(i, DX[p.dir], DY[p.dir], 440);
            if (j >= 0) {
                passTo(i, j, p.slot == 0 ? 56 : 0);
                control = j;
            } else {
                kick(i, bx + DX[p.dir] * 200, by + DY[p.dir] * 200, 170, p.slot == 0 ? 64 : 16);
            }
        } else if (owner >= 0 && pitchPlayers[owner].team != p.team && dist(pitchPlayers[owner].x - p.x, pitchPlayers[owner].y - p.y) < 22 << 4) {
            // Without the ball, fire near an opponent holder (within 22 pixels) tackles.
            if (p.cooldown == 0) {
                tackle(i);
            }
        } else if (p.cooldown == 0) {
            // Otherwise fire starts a 6-frame sprint, with 18 frames before the next.
            p.actionTimer = 6;
            p.actionFrame = 40;
            p.cooldown = 18;
        }
    }

    static void aiOwner(PageSet p, int i) {
        int t = p.team, s = attackSign(t), sp = speed(p) * 7 >> 3;
        p.hold++;
        if (p.slot == 0) {
            moveTo(p, p.x, p.y, 0);
            // The computer's keeper holds the ball for 27 frames. Then he passes 120 to 460
            // pixels, or kicks long to the centre line.
            if (p.hold > 27) {
                int j = bestMate(i, 120, 460);
                if (j >= 0) {
                    passTo(i, j, 56);
                } else {
                    kick(i, toMapX(t, 0), CY << 4, 200, 64);
                }
            }
            return;
        }
        int gx = (CX + s * HALF) << 4, gy = CY << 4;
        int gd = dist(gx - p.x, gy - p.y) >> 4;
        // Shoots within 250 pixels plus 10 per difficulty level, after 6 frames on the ball, with
        // a 1 in (6 - difficulty) chance each frame.
        if (gd < 250 + difficultySetting * 10 && p.hold > 6 && rnd(6 - difficultySetting) == 0) {
            shoot(i, 999);
            return;
        }
        int o = nearest(1 - t, p.x, p.y, false);
        int od = o < 0 ? 9999 : dist(pitchPlayers[o].x - p.x, pitchPlayers[o].y - p.y) >> 4, u = toTeamX(t, p.x), v = (p.y >> 4) - CY;
        // Deep in its own half (u < -520) with an opponent within 56 pixels, it clears 300 pixels
        // forward with up to 320 pixels of spread across, one frame in four.
        if (u < 200 - HALF && od < 56 && rnd(4) == 0) {
            kick(i, toMapX(t, u + 300), p.y + (rnd(640) - 320 << 4), 210, 72);
            return;
        }
        // Within 180 pixels of the goal line and wide of the box, one frame in three, it crosses.
        // The cross goes to a mate more than 504 pixels up, or else into the box 100 to 179 pixels
        // from the line.
        if (u > HALF - 180 && abs(v) > BOXW - 20 && rnd(3) == 0) {
            int j = bestMate(i, 60, 300);
            if (j >= 0 && toTeamX(t, pitchPlayers[j].x) > HALF - BOXD - 40) {
                passTo(i, j, 56);
            } else {
                kick(i, toMapX(t, HALF - 100 - rnd(80)), (CY + rnd(120) - 60) << 4, 170, 60);
            }
            return;
        }
        // Passes under pressure, or after holding the ball for 40 to 99 frames.
        if (od < 48 && rnd(7 - difficultySetting) == 0 || p.hold > 40 + rnd(60)) {
            int j = bestMate(i, 40, 380);
            if (j >= 0) {
                passTo(i, j, 0);
                return;
            }
        }
        // Dribbles at the goal when within 400 pixels, otherwise straight ahead. An opponent ahead
        // within 64 pixels makes him veer 100 pixels away; he stays 24 pixels inside the touch
        // lines.
        int ty = gd < 400 ? gy : p.y;
        // The check reads pitchPlayers[o] only when od < 64, which means an opponent was found.
        if (od < 64 && (pitchPlayers[o].x - p.x) * s > 0) {
            ty = p.y + (p.y < pitchPlayers[o].y ? -1600 : 1600);
        }
        moveTo(p, gx, clamp(ty, (TL + 24) << 4, (BL - 24) << 4), sp);
    }

    static void keeperTarget(PageSet p) {
        int t = p.team, s = attackSign(t), bu = toTeamX(t, bx), bv = (by >> 4) - CY;
        // By default the keeper stands 14 pixels off his line, shifted across by a third of the
        // ball's offset and kept at least 8 pixels inside each post.
        int tu = 14 - HALF, tv = clamp(bv / 3, 8 - POST, POST - 8);
        p.actionTimer = 0;
        // A loose ball coming toward his goal faster than 3 pixels a frame, and more than 570
        // pixels from his half's centre... then the keeper heads for where it will cross the line:
        // fr is the frames left, the distance to the line over the speed, limited to 16 pixels
        // outside a post.
        if (owner < 0 && vx * s < -48 && bu < -150) {
            int fr = ((bu + HALF) << 4) / (-vx * s);
            tv = clamp(bv + (vy * fr >> 4), -POST - 16, POST + 16);
            p.actionTimer = 2;
            p.actionFrame = tv < (p.y >> 4) - CY ? 16 : 17;
        } else if (bu < BOXD - HALF && abs(bv) < BOXW
                && (owner < 0 && nearest(t, bx, by, false) == p.team * 11 || owner >= 0 && pitchPlayers[owner].team != t
                && dist(bx - p.x, by - p.y) < 90 << 4)) {
            // He comes out to the ball in his box when it is loose and he is his team's nearest,
            // or when an opponent has it within 90 pixels.
            tu = bu;
            tv = bv;
        }
        p.tx = toMapX(t, tu);
        p.ty = (CY + tv) << 4;
    }

    static void formTarget(PageSet p, int x, int y, boolean poss) {
        int bu = toTeamX(p.team, x);
        // Mixes 3/4 of the home depth with 5/8 of the ball's depth, plus 120 in possession or 40
        // without. The result stays between 40 pixels from the own goal line and 60 from the
        // other. Home 200 with the ball at 0 in possession gives 150 + 120 = 270.
        int tu = clamp(p.homeAlong * 3 / 4 + bu * 5 / 8 + (poss ? 120 : 40), 40 - HALF, HALF - 60);
        p.tx = toMapX(p.team, tu);
        // Across, a player keeps his home offset plus a quarter of the ball's offset from the
        // centre.
        p.ty = (CY + p.homeAcross + ((y >> 4) - CY) / 4) << 4;
    }

    // A tackle from behind, and now and then one that misses, is a foul; the computer's side
    // fouls more at a higher difficulty.
    static void tackle(int i) {
        PageSet a = pitchPlayers[i], o = pitchPlayers[owner];
        // c out of 24 is the chance to win: 7 plus tackling skill, minus half the holder's skill
        // 4, plus 3 for the user or 2 per difficulty level for the computer. f raises the
        // computer's foul odds.
        int c = 7 + a.squadPlayer.skills[3] - (o.squadPlayer.skills[4] >> 1) + (a.team == userSide ? 3 : difficultySetting * 2), f = a.team == userSide ? 0 : difficultySetting;
        // back means the tackler is behind the way the holder faces.
        boolean back = DX[o.dir] * (a.x - o.x) + DY[o.dir] * (a.y - o.y) < 0, won = rnd(24) < c;
        a.actionTimer = 6;
        a.actionFrame = 33;
        // The foul chance is out of 16. From behind it is 12 for the user and 2 + 2f for the
        // computer. From the front it is 0 when the tackle is won and 1 + f when it is lost.
        if (rnd(16) < (back ? a.team == userSide ? 12 : 2 + f * 2 : won ? 0 : 1 + f)) {
            foul(i, owner, back);
        } else if (won) {
            o.cooldown = 18;
            o.actionTimer = 12;
            o.actionFrame = 33;
            owner = lastTouch = i;
            a.hold = 0;
            statistics[12 + a.team]++;
            // A won tackle knocks the ball loose 2 times in 5.
            if (rnd(5) < 2) {
                loose(i, 64 + rnd(64));
            }
        } else {
            // A missed tackle leaves the tackler down for 10 frames and unable to tackle again for
            // 16.
            a.cooldown = 16;
            a.actionTimer = 10;
        }
    }

    // Player i fouls player j. A foul from behind is booked (state 8); a second booking, or one
    // that stops j near the goal, sends i off (state 16) for the rest of the match. The other
    // side restarts with a free kick where it happened, or a penalty in i's own box.
    static void foul(int i, int j, boolean back) {
        Command c = pitchPlayers[i].squadPlayer;
        PageSet o = pitchPlayers[j];
        // The spot is the fouled player's position, kept 8 pixels inside the lines.
        int t = o.team, x = clamp(o.x >> 4, GL + 8, GR - 8), y = clamp(o.y >> 4, TL + 8, BL - 8);
        // box is true when the foul is in the box the fouled team attacks.
        boolean box = toTeamX(t, x << 4) > HALF - BOXD && abs(y - CY) < BOXW;
        if (back) {
            // A second booking sends off, and so does one more than 480 pixels up in the fouled
            // team's terms; any other booking sets bit 8.
            c.cardState |= (c.cardState & 8) != 0 || toTeamX(t, o.x) > HALF - 240 ? 16 : 8;
            c.unavailable = (c.cardState & 16) != 0;
            cardColor = c.unavailable ? 0xff0000 : 0xffdd00;
            GameCanvas.startBand(-1, 5);
            // Refreshing at once takes a sent-off player off the pitch.
            refreshPitchPlayers();
        } else {
            // Without a card, the band shows text 387 before a penalty and 389 before a free kick.
            GameCanvas.startBand(box ? 387 : 389, 2);
        }
        // The penalty spot is 154 pixels, 11 m at 14 pixels a metre, out from the goal line.
        setPiece(box ? PEN : FK, t, box ? toMapX(t, HALF - 154) >> 4 : x, box ? CY : y);
    }

    static void touch() {
        if (owner >= 0) {
            PageSet o = pitchPlayers[owner];
            // A held ball sits 8 pixels ahead of the holder along his facing.
            bx = o.x + DX[o.dir] * 8;
            by = o.y + DY[o.dir] * 8;
            bz = vx = vy = vz = 0;
            return;
        }
        int best = -1, bd = 1 << 30;
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            // A keeper in his box reaches 18 pixels and up to 40 high; anyone else reaches 10
            // pixels and 14 high.
            boolean gk = p.slot == 0 && toTeamX(p.team, p.x) < BOXD - HALF;
            int d = segDist(p.x, p.y);
            // Of those able to reach it, the player closest to the ball's path this frame gets it.
            if (p.onPitch && p.cooldown == 0 && d < (gk ? 18 : 10) && bz < (gk ? 40 : 14) << 4 && d < bd) {
                best = i;
                bd = d;
            }
        }
        if (best < 0) {
            return;
        }
        PageSet p = pitchPlayers[best];
        int spd = dist(vx, vy);
        // shot is true when a live shot reaches a player of the side it was aimed at.
        boolean shot = shotLive && lastTouch >= 0 && p.team != pitchPlayers[lastTouch].team;
        if (p.slot == 0 && toTeamX(p.team, p.x) < BOXD - HALF) {
            // The keeper catches a slow ball (under 120) outright. Otherwise the chance is 30 + 3
            // * skill 5 - speed / 12 - 2 per pixel off, plus 6 per difficulty for the computer or
            // 6 for the user. Skill 10, speed 240, 4 pixels off, for the user: 30 + 30 - 20 - 8 +
            // 6 = 38 percent.
            if (spd < 120 || rnd(100) < 30 + p.squadPlayer.skills[5] * 3 - spd / 12 - bd * 2 + (p.team != userSide ? difficultySetting * 6 : 6)) {
                take(best);
            } else if (rnd(2) == 0) {
                // A missed catch is a parry half the time, which sends the ball back out. The
                // other half it goes by, and no save is counted.
                loose(best, spd / 2);
                // The parry turns the ball back and adds 2 pixels a frame away from his goal.
                vx = -vx / 4 - attackSign(p.team) * 32;
            } else {
                shot = false;
            }
            p.cooldown = 12;
            // A catch or parry of an opposing shot counts as a save for the keeper's team and a
            // shot on target for the shooter's.
            if (shot) {
                statistics[15 + p.team]++;
                statistics[7 - p.team]++;
            }
            return;
        }
        // An outfielder controls a ball slower than 180, or a faster one one time in three.
        // Otherwise it deflects at a third of its speed.
        if (spd < 180 || rnd(3) == 0) {
            take(best);
        } else {
            loose(best, spd / 3);
        }
    }

    // The ball bounces off player i in a random direction at speed sp.
    static void loose(int i, int sp) {
        int d = rnd(8);
        owner = -1;
        lastTouch = i;
        vx = DX[d] * sp >> 4;
        vy = DY[d] * sp >> 4;
        // Starting at height 1 makes ballStep treat the ball as airborne.
        vz = sp >> 2;
        bz = 1;
        pitchPlayers[i].cooldown = 8;
        shotLive = false;
    }

    static void take(int i) {
        if (pitchPlayers[i].slot == 0) {
            // A keeper who takes the ball faces the goal he attacks.
            pitchPlayers[i].dir = attackSign(pitchPlayers[i].team) > 0 ? 0 : 4;
        }
        owner = lastTouch = i;
        receiver = -1;
        shotLive = false;
        pitchPlayers[i].hold = 0;
    }

    static void goal(int t) {
        matchStage = GOAL;
        timer = 0;
        scores[t]++;
        // Only a goal from a live shot counts as a shot on target.
        if (shotLive) {
            statistics[6 + t]++;
        }
        // A shot the keeper turns in is the shooter's goal.
        int s = lastTouch >= 0 && pitchPlayers[lastTouch].slot == 0 && shooter >= 0 ? shooter : lastTouch;
        int n = eventCounts[0] + eventCounts[1];
        // Keeps up to 63 scorers. With no last toucher, the goal goes to the scoring team's slot
        // 10.
        if (n < eventPlayers.length - 1) {
            eventPlayers[n] = pitchPlayers[s < 0 ? t * 11 + 10 : s].squadPlayer;
            // The minute is the running minute, capped at the period's end: clock 44 gives 45, and
            // clock 45 also gives 45 in the first half.
            eventData[n << 1] = (byte) (clock < periodEnd() ? clock + 1 : periodEnd());
            eventData[(n << 1) + 1] = (byte) t;
            eventCounts[t]++;
        }
        // The conceding team kicks off.
        kickTeam = 1 - t;
        restartKind = -1;
        selectedUnit = null;
        owner = -1;
        replayed = false;
        GameCanvas.startBand(-1, 1);
    }

    static void ballStep() {
        bx += vx;
        by += vy;
        // In the air, gravity takes 6 a frame. A landing faster than 40 bounces back at half
        // speed, a slower one stops the fall.
        if (bz > 0 || vz != 0) {
            vz -= 6;
            bz += vz;
            if (bz <= 0) {
                bz = 0;
                vz = vz < -40 ? -vz / 2 : 0;
            }
            // In the air the ball loses 1/128 of its speed a frame; rolling, it loses 3/64.
            vx = vx * 127 / 128;
            vy = vy * 127 / 128;
        } else {
            vx = vx * 61 / 64;
            vy = vy * 61 / 64;
        }
        // Below 6 combined speed the ball stops and any shot is over.
        if (abs(vx) + abs(vy) < 6) {
            vx = vy = 0;
            shotLive = false;
        }
    }

    // ---- kicks ----

    static void kick(int i, int tx, int ty, int sp, int lift) {
        int dx = tx - bx, dy = ty - by, d = dist(dx, dy);
        if (d < 1) {
            d = 1;
        }
        // The velocity is scaled so its length, by dist's measure, is sp.
        vx = dx * sp / d;
        vy = dy * sp / d;
        vz = lift;
        // Height 1 marks a lofted kick as airborne for ballStep.
        bz = lift > 0 ? 1 : 0;
        owner = receiver = shooter = -1;
        lastTouch = i;
        shotLive = false;
        PageSet p = pitchPlayers[i];
        p.cooldown = 8;
        p.hold = 0;
        p.actionTimer = 4;
        p.actionFrame = 32;
    }

    static void passTo(int i, int j, int lift) {
        PageSet q = pitchPlayers[j];
        // A running receiver is led by 24 pixels along his facing.
        int tx = q.x + (q.run > 0 ? DX[q.dir] * 24 : 0), ty = q.y + (q.run > 0 ? DY[q.dir] * 24 : 0);
        // The error grows with distance and shrinks with passing skill. Skill 12 over 1024 units
        // (64 pixels) gives 8 * 1024 / 128 + 1 = 65 units, about 4 pixels.
        int d = dist(tx - bx, ty - by), e = (20 - pitchPlayers[i].squadPlayer.skills[2]) * d / 128 + 1;
        // A ground pass longer than 4000 units (250 pixels) is lifted at 40.
        if (d > 4000 && lift == 0) {
            lift = 40;
        }
        // Pass speed is the distance over 21 + lift / 3, plus 16, kept within 48 to 240. A flat
        // pass of 1600 units gives 1600 / 21 + 16 = 92.
        kick(i, tx + rnd(e * 2) - e, ty + rnd(e * 2) - e, clamp(d / (21 + lift / 3) + 16, 48, 240), lift);
        receiver = j;
        q.cooldown = 0;
    }

    static void shoot(int i, int aim) {
        PageSet p = pitchPlayers[i];
        int t = p.team, s = attackSign(t), sk = p.squadPlayer.skills[1];
        int gd = dist(((CX + s * HALF) << 4) - p.x, (CY << 4) - p.y) >> 4;
        if (aim == 999) {
            aim = (rnd(2) * 2 - 1) * (POST - 12);
        }
        // The error in pixels is (18 - skill) * 2 + distance / 12, less 6 for the user (12 in
        // autoMode) or 4 per difficulty level for the computer, kept within 4 to 80.
        int err = clamp((18 - sk) * 2 + gd / 12 - (t == userSide ? (autoMode ? 12 : 6) : difficultySetting * 4), 4, 80);
        int ty = CY + aim + rnd(err * 2 + 1) - err;
        // The shot aims 30 pixels behind the goal line at height ty, at speed 208 + 3 * skill and
        // a lift of 16 to 55.
        kick(i, (CX + s * (HALF + 30)) << 4, ty << 4, 208 + sk * 3, 16 + rnd(40));
        shotLive = true;
        shooter = i;
        statistics[3 + t]++;
    }

    // The team mate inside a 45 degree cone (wider in autoMode) around (dx, dy), nearest first.
    static int findMate(int i, int dx, int dy, int maxd) {
        PageSet p = pitchPlayers[i];
        int best = -1, bs = 1 << 30;
        for (int j = p.team * 11; j < p.team * 11 + 11; j++) {
            PageSet q = pitchPlayers[j];
            int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4, d = dist(rx, ry);
            int along = (rx * dx + ry * dy) >> 4, side = abs(rx * dy - ry * dx) >> 4;
            // side ≤ along is a 45-degree cone each way; autoMode's 2 * along widens it to about
            // 63. Mates closer than 24 pixels or beyond maxd are skipped.
            if (j == i || !q.onPitch || d < 24 || d > maxd || along <= 0 || side > (autoMode ? along << 1 : along)) {
                continue;
            }
            // Lower is better: the distance, plus twice the sideways offset, plus 80 if the mate
            // is marked.
            int sc = d + side * 2 + (marked(q) ? 80 : 0);
            if (sc < bs) {
                bs = sc;
                best = j;
            }
        }
        return best;
    }

    // The free team mate that gains the most ground, for the computer's passes.
    static int bestMate(int i, int mind, int maxd) {
        PageSet p = pitchPlayers[i];
        // bs starts at -120, so a mate scoring -120 or less is never chosen and -1 comes back.
        int best = -1, bs = -120, s = attackSign(p.team);
        for (int j = p.team * 11 + 1; j < p.team * 11 + 11; j++) {
            PageSet q = pitchPlayers[j];
            int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4, d = dist(rx, ry);
            if (j == i || !q.onPitch || d < mind || d > maxd) {
                continue;
            }
            // The ground gained toward the goal, less 150 if marked and 200 if an opponent is in
            // the way, plus a random bonus below 80 - 15 * difficulty.
            int sc = rx * s - (marked(q) ? 150 : 0) - (blocked(p, q) ? 200 : 0) + rnd(80 - difficultySetting * 15);
            if (sc > bs) {
                bs = sc;
                best = j;
            }
        }
        return best;
    }

    static boolean marked(PageSet q) {
        int o = nearest(1 - q.team, q.x, q.y, false);
        // Marked means an opponent, the keeper included, is within 40 pixels.
        return o >= 0 && dist(pitchPlayers[o].x - q.x, pitchPlayers[o].y - q.y) < 40 << 4;
    }

    static boolean blocked(PageSet p, PageSet q) {
        int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4;
        long len = (long) rx * rx + (long) ry * ry;
        for (int j = (1 - p.team) * 11; j < (1 - p.team) * 11 + 11; j++) {
            PageSet o = pitchPlayers[j];
            int ox = (o.x - p.x) >> 4, oy = (o.y - p.y) >> 4;
            long dot = (long) ox * rx + (long) oy * ry, c = (long) ox * ry - (long) oy * rx;
            // An opponent blocks when he lies between the two along the line and within 20 pixels
            // of it, since c squared over len is his distance squared.
            if (o.onPitch && dot > 0 && dot < len && c * c < 400 * len) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    static int nearest(int t, int x, int y, boolean outfield) {
        int best = -1, bd = 1 << 30;
        // With outfield set, slot 0 is skipped. The result is -1 when no one in range is on the
        // pitch.
        for (int i = t * 11 + (outfield ? 1 : 0); i < t * 11 + 11; i++) {
            PageSet p = pitchPlayers[i];
            int d = dist(p.x - x, p.y - y);
            if (p.onPitch && d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    // Distance in pixels from (x, y) to the path of the ball in this frame.
    static int segDist(int x, int y) {
        // Works in pixels, taking the ball's move this frame as the segment.
        long ax = (x - obx) >> 4, ay = (y - oby) >> 4, sx = (bx - obx) >> 4, sy = (by - oby) >> 4;
        long len = sx * sx + sy * sy, dot = ax * sx + ay * sy;
        // When the ball did not move, or the point lies behind the start of the segment, the start
        // is nearest.
        if (len == 0 || dot <= 0) {
            return dist((int) ax, (int) ay);
        }
        // When the point lies past the end, the ball's new position is nearest.
        if (dot >= len) {
            return dist((x - bx) >> 4, (y - by) >> 4);
        }
        // Otherwise it is the perpendicular distance: the cross product over the segment length.
        return abs((int) (ax * sy - ay * sx)) / (dist((int) sx, (int) sy) + 1);
    }

    static int speed(PageSet p) {
        // Fixed units a frame: 40 + 2 * skill 0, so skill 0 runs 2.5 pixels a frame.
        int s = 40 + p.squadPlayer.skills[0] * 2;
        // The computer's players are scaled by 86 + 5 * difficulty, plus 4 unless autoMode,
        // percent; difficulty 2 outside autoMode gives 100.
        return p.team == userSide ? s : s * (86 + difficultySetting * 5 + (autoMode ? 0 : 4)) / 100;
    }

    static void moveTo(PageSet p, int tx, int ty, int sp) {
        int dx = tx - p.x, dy = ty - p.y, d = dist(dx, dy);
        // Within 1.5 pixels of the target, or at speed 0, the player stands and turns to the ball
        // unless he is within a pixel of it.
        if (d < 24 || sp == 0) {
            p.run = 0;
            if (dist(bx - p.x, by - p.y) > 16) {
                p.dir = dirOf(bx - p.x, by - p.y);
            }
            return;
        }
        // The last step is cut short so it does not overshoot.
        if (d < sp) {
            sp = d;
        }
        p.x += dx * sp / d;
        p.y += dy * sp / d;
        p.dir = dirOf(dx, dy);
        p.run = 1;
        p.anim++;
    }

    static int attackSign(int t) {
        // Team 0 attacks right (+1) in period 1 and left from period 2 on, and team 1 the
        // opposite.
        return (t == 0) == (period < 2) ? 1 : -1;
    }

    static int toTeamX(int t, int x) {
        return ((x >> 4) - CX) * attackSign(t);
    }

    static int toMapX(int t, int u) {
        return (CX + attackSign(t) * u) << 4;
    }

    static int keyX(int k) {
        // +1 when any right-hand key bit is held and -1 for left; both together give 0. keyY below
        // works the same way with down as +1.
        return ((k & 0x12408) != 0 ? 1 : 0) - ((k & 0x4904) != 0 ? 1 : 0);
    }

    static int keyY(int k) {
        return ((k & 0x1c002) != 0 ? 1 : 0) - ((k & 0x701) != 0 ? 1 : 0);
    }

    static int dirOf(int dx, int dy) {
        int ax = abs(dx), ay = abs(dy);
        // A direction is straight when one axis is more than twice the other, and diagonal
        // otherwise: (10, 4) gives 0, (10, 6) gives 1.
        if (ax > ay << 1) {
            return dx > 0 ? 0 : 4;
        }
        if (ay > ax << 1) {
            return dy > 0 ? 2 : 6;
        }
        return dx > 0 ? (dy > 0 ? 1 : 7) : (dy > 0 ? 3 : 5);
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int dist(int dx, int dy) {
        dx = abs(dx);
        dy = abs(dy);
        // Approximates the length as the larger side plus 3/8 of the smaller: (3, 4) gives 4 + 1 =
        // 5.
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int rnd(int n) {
        // For n below 2 no number is drawn from the shared random source.
        return n < 2 ? 0 : BitReader.nextInt(n);
    }

    // ---- formation and squad ----

    static void copyForm() {
        byte[] fb = GameCanvas.formationBytes;
        // Formation data must be loaded first; until then home positions stay as they are.
        if (fb == null || GameCanvas.formationVariants == null) {
            return;
        }
        for (int t = 0; t < 2; t++) {
            int[] sd = GameCanvas.slotData[t];
            // A team is copied only when its formation word changes.
            if (sd == null || sd[2] == formWord[t]) {
                continue;
            }
            formWord[t] = sd[2];
            // Each formation takes 32 bytes, 3 per outfield slot starting with slot 1; the guard
            // keeps slot 10's bytes inside the array.
            int f = GameCanvas.formationIndex(sd[2]) << 5;
            for (int s = 1; s < 11 && f + 29 < fb.length; s++) {
                // The depth byte times 5.5 gives pixels.
                pitchPlayers[t * 11 + s].homeAlong = fb[f + s * 3 - 3] * 11 / 2;
                // The across byte times -3, kept within 250 pixels of the centre.
                pitchPlayers[t * 11 + s].homeAcross = clamp(-fb[f + s * 3 - 2] * 3, -250, 250);
            }
        }
    }

    static void refreshPitchPlayers() {
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            // List index and slot both come from the low 4 bits of playersIndex.
            pl[i].listIndex = pl[i].slotIndex = pl[i].playersIndex & 15;
        }
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            // GameCanvas.players holds 16 entries per team, so pitch slot s of team t is entry t *
            // 16 + s.
            int n = (p.team << 4) + p.slot;
            p.squadPlayer = n < pl.length ? pl[n] : null;
            // In training (mode 4) only the opponents' slots below settingValues[20] play.
            p.onPitch = p.squadPlayer != null && !p.squadPlayer.unavailable && (GameCanvas.modeBit != 4 || p.team == userSide || p.slot < GameCanvas.settingValues[20]);
        }
        // A holder who leaves the pitch drops the ball.
        if (owner >= 0 && !pitchPlayers[owner].onPitch) {
            owner = -1;
        }
    }

    static void applySubs() {
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            Command a = pl[i], b = a.partner;
            // A pair marked with swapState 2 is swapped once a's entry is on the pitch (slot below
            // 11). The partner links are cleared so the swap happens once.
            if (a.swapState == 2 && b != null && (a.playersIndex & 15) < 11) {
                GameCanvas.swapPlayers(a.playersIndex, b.playersIndex);
                a.partner = b.partner = null;
                b.swapState = 0;
                refreshPitchPlayers();
            }
        }
    }

    // ---- drawing ----

    static void snapshot() {
        short[] s = snap;
        s[0] = (short) (bx >> 4);
        s[1] = (short) (by >> 4);
        s[2] = (short) (bz >> 4);
        for (int i = 0; i < 22; i++) {
            PageSet p = pitchPlayers[i];
            // Keepers use action frames below 20, frame 18 while holding, or 2 frames per facing
            // plus the run step. Outfielders use action frames below 36, or 4 per facing: frame 0
            // standing, then 1 to 3 cycling every 3 animation counts while running.
            int f = p.slot == 0 ? (p.actionTimer > 0 && p.actionFrame < 20 ? p.actionFrame : owner == i ? 18 : (p.dir << 1) + (p.run & p.anim >> 2))
                    : p.actionTimer > 0 && p.actionFrame < 36 ? p.actionFrame : (p.dir << 2) + (p.run > 0 ? 1 + p.anim / 3 % 3 : 0);
            s[i * 3 + 3] = (short) (p.x >> 4);
            s[i * 3 + 4] = (short) (p.y >> 4);
            // Packed as the frame in bits 0-5 and the sheet in bits 6-7 (2 for keepers, otherwise
            // the team). 256 marks the steered player when markers are on, and 512 mirrors frames
            // 32 and up when facing leftward (directions 3 to 5). -1 means off the pitch.
            s[i * 3 + 5] = (short) (p.onPitch ? f | (p.slot == 0 ? 2 : p.team) << 6 | (i == control && GameCanvas.settingValues[8] != 0 ? 256 : 0)
                    | (f > 31 && p.dir > 2 && p.dir < 6 ? 512 : 0) : -1);
        }
        // Steps the current velocity under gravity 6 until the ball comes down, giving the landing
        // point.
        int x = bx, y = by, z = bz, v = vz;
        while (z > 0) {
            x += vx;
            y += vy;
            z += v -= 6;
        }
        // The landing marker shows only for a ball higher than 6 pixels.
        s[69] = (short) (bz > 96 && GameCanvas.settingValues[8] != 0 ? x >> 4 : -1);
        s[70] = (short) (y >> 4);
    }

    static void copyReplay() {
        // Copies the last min(recCount, 66) frames, oldest first, out of the ring at (recCount - n
        // + k) % REC.
        int n = recCount < REPLAY ? recCount : REPLAY;
        short[] r = new short[n * SNAP_SIZE];
        for (int k = 0; k < n; k++) {
            System.arraycopy(rec, (recCount - n + k) % REC * SNAP_SIZE, r, k * SNAP_SIZE, SNAP_SIZE);
        }
        replayFrames = r;
        replayLength = n;
    }

    public static void render() {
        int st = GameCanvas.currentState;
        Graphics g = GameCanvas.graphics;
        // State 62 starts the stored replay from its first frame.
        if (st == 62 && !showReplay && replayLength > 0 && replayFrames != null) {
            showReplay = true;
            replayPos = 0;
        }
        if (st == 64 && showReplay) {
            // State 64 plays one stored snapshot a frame. After the first 8 frames, fire or 0x20
            // skips the rest.
            if (replayPos < replayLength && (replayPos < 8 || (GameCanvas.keyState[4] & 0x1030) == 0)) {
                scene((short[]) replayFrames, replayPos++ * SNAP_SIZE, true);
                // The replay caption blinks in 8-frame spans.
                if ((replayPos & 8) != 0) {
                    GameCanvas.drawText(GameCanvas.texts[T_REPLAY], 110, 30, 3);
                }
                g.setClip(0, 0, 220, 176);
                return;
            }
            showReplay = autoReplay = false;
            replayPos = 0;
        }
        drawScene();
        if (st == 63) {
            // State 63 also moves the band on.
            GameCanvas.stepBand(88, true);
        }
        g.setClip(0, 0, 220, 176);
    }

    public static void drawScene() {
        // Until the match is loaded, the view is plain green.
        if (!loaded || pitchPlayers == null) {
            GameCanvas.graphics.setColor(0x205020);
            GameCanvas.graphics.fillRect(0, 0, 220, 176);
            return;
        }
        snapshot();
        scene(snap, 0, false);
    }

    static void scene(short[] s, int o, boolean replay) {
        Graphics g = GameCanvas.graphics;
        int st = GameCanvas.currentState;
        if (replay || st == 63) {
            // The camera closes a third of the gap to the ball each frame, offset by camX and
            // camY.
            scrollX += (902 - s[o] - camX - scrollX) / 3;
            scrollY += (446 - s[o + 1] - camY - scrollY) / 3;
        }
        TileMap.clampViewport();
        TileMap.renderView();
        // The offset from map to screen that goes with scrollX and scrollY.
        int ox = scrollX - 792, oy = scrollY - 358;
        // Clips the play area to the band between the 20-pixel HUD strips at the top and bottom.
        g.setClip(0, 20, 220, 136);
        if (s[o + 69] >= 0) {
            drawFrame(s[o + 69] + ox, s[o + 70] + oy, GameCanvas.tickCount / 2);
        }
        if (GameCanvas.modeBit == 16 && stageIndex == 0) {
            // Tutorial stage 0 marks the point its lesson asks the user to reach.
            drawFrame(CX + 120 + ox, CY - 120 + oy, GameCanvas.tickCount / 2);
        }
        for (int k = 0; k < 23; k++) {
            order[k] = k;
        }
        // Insertion sort of the ball (0) and players (1 to 22) by y, so lower figures draw over
        // higher ones.
        for (int k = 1; k < 23; k++) {
            int v = order[k], j = k;
            while (j > 0 && s[o + 1 + order[j - 1] * 3] > s[o + 1 + v * 3]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = v;
        }
        for (int k = 0; k < 23; k++) {
            int n = order[k], x = s[o + n * 3] + ox, y = s[o + n * 3 + 1] + oy;
            if (n == 0) {
                g.setColor(0x1c4a1c);
                // The shadow stays on the ground; the ball is drawn raised by its height.
                g.fillArc(x - 3, y - 1, 7, 3, 0, 360);
                y -= s[o + 2];
                g.setColor(0xffffff);
                g.fillArc(x - 3, y - 5, 6, 6, 0, 360);
                g.setColor(0);
                g.drawArc(x - 3, y - 5, 6, 6, 0, 360);
                continue;
            }
            int c = s[o + n * 3 + 2];
            if (c < 0) {
                continue;
            }
            // 575 keeps the frame bits and the mirror bit 512, which sprite shifts to transform 2.
            sprite(g, c >> 6 & 3, c & 575, x, y, (n - 1) / 11);
            if ((c & 256) != 0) {
                drawIcon(x - 4, y - 27);
            }
        }
        g.setColor(0xffffff);
        for (int k = 0; k < 2; k++) {
            // Each goal is drawn as a 3-pixel white bar from post to post on its goal line.
            int x = (k == 0 ? GL : GR) + ox - 1, y = CY + oy;
            g.fillRect(x, y - POST - 1, 3, (POST << 1) + 3);
        }
        g.setClip(0, 0, 220, 176);
        hud(g, s, o);
    }

    static void sprite(Graphics g, int sheet, int f, int x, int y, int team) {
        Image[] a = teamImages == null ? null : teamImages[sheet];
        byte[] d = teamImageData == null ? null : teamImageData[sheet];
        // A sheet cut into several images picks one by frame, wrapping by the count.
        if (a != null && a.length > 1) {
            Image m = a[(f & 63) % a.length];
            g.drawRegion(m, 0, 0, m.getWidth(), m.getHeight(), f >> 8, x, y, 33);
        } else if (a != null && d != null && d.length >= f * 4 + 4 && d[f * 4 + 2] != 0) {
            // A single-image sheet is cut by its 4-byte frame table entry.
            f <<= 2;
            g.drawRegion(a[0], d[f] & 255, d[f + 1] & 255, d[f + 2] & 255, d[f + 3] & 255, 0, x, y, 33);
        } else {
            // With neither, an 8x18 box: green for keepers (sheet 2), the team colour otherwise.
            g.setColor(sheet == 2 ? 0x30c030 : teamColors[team << 1]);
            g.fillRect(x - 4, y - 18, 8, 18);
        }
    }

    // Draws s at y 10, centred on x or right-aligned to it, with the score digits, or with the
    // font when s holds other characters or the digits are missing.
    static void drawDigits(String s, int x, boolean c) {
        Graphics g = GameCanvas.graphics;
        int n = s.length(), w = digits == null ? 0 : digits.getWidth() / 10, h = w == 0 ? 0 : digits.getHeight();
        for (int i = 0; i < n; i++) {
            // Any character other than a digit, '-', ':' or '/' sends the whole string to the
            // font.
            if (w == 0 || "0123456789-:/".indexOf(s.charAt(i)) < 0) {
                GameCanvas.drawText(s, x, 10, c ? 3 : 10);
                return;
            }
        }
        // x becomes the left edge, for centred or right-aligned text.
        x -= c ? n * w >> 1 : n * w;
        g.setColor(0xffffff);
        for (int i = 0; i < n; i++, x += w) {
            int d = s.charAt(i) - '0';
            if (d >= 0 && d < 10) {
                g.drawRegion(digits, d * w, 0, w, h, 0, x, 10 - (h >> 1), 20);
            } else if (d == '-' - '0') {
                g.fillRect(x + 1, 10, w - 2, 1);
            } else if (d == ':' - '0') {
                g.fillRect(x + 2, 8, 1, 1);
                g.fillRect(x + 2, 12, 1, 1);
            } else {
                g.drawLine(x + w - 2, 10 - (h >> 1), x + 1, 9 + (h >> 1));
            }
        }
    }

    static void hud(Graphics g, short[] s, int o) {
        g.setColor(0x101010);
        g.fillRect(0, 0, 220, 20);
        g.fillRect(0, 156, 220, 20);
        Image[] b = GameCanvas.teamFlagImages;
        if (b != null && b[0] != null && b[1] != null) {
            g.drawImage(b[0], 3, 4, 20);
            g.drawImage(b[1], 66, 4, 20);
        }
        // The seconds within the running minute.
        int sec = ticks * 60 / ticksPerMinute;
        // Left: the round "n/10" in free kicks, the shoot-out score once period passes 3, and the
        // match score otherwise.
        drawDigits(minigameKind == 32 ? round + 1 + "/" + roundCount : period > 3 ? shootoutGoals(0) + "-" + shootoutGoals(1) : scores[0] + "-" + scores[1], 44, true);
        // Right: the points in free kicks, the time in the time trial, the kick number in
        // penalties, or the clock as m:ss.
        drawDigits(minigameKind == 32 ? totalScore + " " + GameCanvas.texts[27] : minigameKind == 64 ? formatTime(timeTaken)
                : minigameKind > 0 ? GameCanvas.texts[206] + " " + (round / 2 + 1) : clock + (sec < 10 ? ":0" : ":") + sec, 214, false);
        if ((minigameKind & 0xA0) != 0) {
            miniHud(g);
        }
        if (control >= 0 && pitchPlayers[control].squadPlayer != null) {
            // Tutorial stages 0 to 6 show their lesson text here in place of the player's name.
            GameCanvas.drawText(GameCanvas.modeBit == 16 && stageIndex < 7 ? GameCanvas.texts[417 + stageIndex] : pitchPlayers[control].squadPlayer.playerName, 4, 166, 6);
        }
        int rx = 168, ry = 158;
        g.setColor(0x2e7a2e);
        g.fillRect(rx, ry, 48, 16);
        // The 48x16 radar. Drawing from k 22 down puts the ball (k 0) on top.
        for (int k = 22; k >= 0; k--) {
            int c = k == 0 ? 0 : s[o + k * 3 + 2];
            if (c >= 0) {
                g.setColor(k == 0 ? 0xffffff : teamColors[(k - 1) / 11 << 1]);
                // The centre spot maps to (792 - 72) * 48 / 1440 = 24 and (344 - 64) * 16 / 560 =
                // 8.
                g.fillRect(rx + (s[o + k * 3] - GL) * 48 / (GR - GL) - 1, ry + (s[o + k * 3 + 1] - TL) * 16 / (BL - TL) - 1, 2, 2);
            }
        }
    }

    // Frame f of the marker where a lofted ball will land, centred on (x, y); a help-page
    // legend icon too.
    public static void drawFrame(int x, int y, int f) {
        Graphics g = GameCanvas.graphics;
        Image[] m = markerImages == null ? null : markerImages[1];
        if (m != null) {
            // Anchor 3 centres the image on (x, y).
            g.drawImage(m[f % m.length], x, y, 3);
        } else {
            g.setColor(0xff4040);
            g.drawLine(x - 3, y - 3, x + 3, y + 3);
            g.drawLine(x - 3, y + 3, x + 3, y - 3);
        }
    }

    // The marker over the player the user controls, top-left at (x, y); a help-page legend icon
    // too.
    public static void drawIcon(int x, int y) {
        Graphics g = GameCanvas.graphics;
        Image[] m = markerImages == null ? null : markerImages[0];
        if (m != null) {
            // The marker moves on one image every 2 ticks.
            g.drawImage(m[GameCanvas.tickCount / 2 % m.length], x, y, 20);
        } else {
            g.setColor(0x40a0ff);
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
        }
    }

    // ---- lifecycle ----

    static void release() {
        // After this, update waits again for initHud.
        loaded = false;
        fieldImages = markerImages = teamImages = null;
        teamImageData = null;
        replayFrames = null;
        replayLength = 0;
        // rec is gone, so resetMatch must run before the next match records.
        rec = null;
    }

    // Keeps the match and its result; after the match it frees the match pictures.
    public static void reset() {
        if (currentMatch == null && loaded) {
            TileMap.releaseImages(true);
            release();
        }
    }

    public static void stop() {
        // Unlike reset, this ends any match in progress.
        TileMap.releaseImages(true);
        release();
        currentMatch = null;
        showReplay = pauseRequested = autoReplay = false;
        matchStage = OVER;
        restartKind = -1;
        selectedUnit = null;
    }

    public static void setActive(boolean b) { }

    // The tutorial's "Restart stage".
    public static void restartStage() {
        nextStage();
    }

    // A lesson read at stage 0 or 7 starts play without the kick-off; the last message read ends
    // the tutorial.
    public static void finishRound() {
        if (stageIndex > 7) {
            stop();
            GameCanvas.setState(5);
        } else if (matchStage == KICKOFF) {
            startPlay();
        }
    }

    // Sets up the tutorial stage stageIndex and shows its lesson. Stages 0-2 are played without
    // opponents, 3 and 6 start with their kick-off, 5 with a corner.
    public static void nextStage() {
        int s = stageIndex;
        GameCanvas.tutorialStage = (short) s;
        // Each stage starts from 0-0 at minute 0.
        clock = ticks = scores[0] = scores[1] = 0;
        lastUserOwner = -1;
        refreshPitchPlayers();
        // Stages 0 to 2 take team 1's outfielders (12 to 21) off; its keeper, index 11, stays.
        for (int i = 12; s < 3 && i < 22; i++) {
            pitchPlayers[i].onPitch = false;
        }
        // Team 1 kicks off in stages 3 and 6, team 0 in the rest.
        kickOff(s == 3 || s == 6 ? 1 : 0, true);
        if (s == 5) {
            setPiece(10, 0, GR, TL);
            refresh(true);
        }
        // Each stage's band uses the text pair 399 + 2s and 400 + 2s.
        GameCanvas.bandTextId = 400 + 2 * s;
        GameCanvas.startBand(399 + 2 * s, 4);
    }

    public static void endGame() {
        stageIndex = 11;
        GameCanvas.tutorialStage = -1;
        GameCanvas.bandTextId = 424;
        GameCanvas.startBand(415, 4);
    }

    // The tutorial's checks before play moves: a stage cleared or failed ends in a banner, and
    // play waits while one shows. Returns true when play must not move.
    static boolean lesson() {
        int s = stageIndex, r;
        if (matchStage == GOAL) {
            if (timer < 40 || GameCanvas.bandTimer > 0) {
                return false;
            }
            // At a goal: conceding fails the stage (-1), scoring clears stages 2, 5 and 7, and in
            // other stages play goes on (0).
            r = kickTeam == userSide ? -1 : s == 2 || s == 5 || s == 7 ? 1 : 0;
        } else if (GameCanvas.bandTimer > 0 && matchStage != KICKOFF || matchStage == OVER) {
            // While a band shows outside kick-off, or after a stage has ended, play waits. Once
            // the band is gone, the stage in stageIndex is set up again, up to stage 7.
            if (GameCanvas.bandTimer == 0 && s < 8) {
                nextStage();
            }
            return true;
        } else {
            PageSet c = pitchPlayers[control < 0 ? 0 : control];
            int o = owner < 0 ? -1 : pitchPlayers[owner].team;
            // Stage goals: 0, reach the point 120 pixels right of and above centre; 1, a different
            // user player gets the ball; 3, win the ball; 4, a user's lofted ball in the attacking
            // box; 6, reach minute 10.
            r = s == 0 ? (control >= 0 && dist(c.x - (CX + 120 << 4), c.y - (CY - 120 << 4)) < 24 << 4 ? 1 : 0)
                    : s == 1 ? (o == userSide && lastUserOwner >= 0 && lastUserOwner != owner ? 1 : 0)
                    : s == 3 ? (o == userSide ? 1 : 0)
                    : s == 4 ? (bz > 0 && lastTouch >= 0 && pitchPlayers[lastTouch].team == userSide && toTeamX(userSide, bx) > HALF - BOXD && abs((by >> 4) - CY) < BOXW ? 1 : 0)
                    : s == 6 && clock >= 10 ? 1 : 0;
            if (o == userSide) {
                lastUserOwner = owner;
            }
        }
        if (r == 0) {
            return false;
        }
        matchStage = OVER;
        // Banner 398 for a cleared stage, 416 for a failed one.
        GameCanvas.startBand(r > 0 ? 398 : 416, 2);
        return true;
    }

    // Scores the free kick round just played: base points for the distance, the angle and the
    // time taken to shoot, a bonus for the position, then the multipliers for the wall and the
    // keeper (as paintRoundResult shows them) and for the difficulty.
    public static void finish() {
        int[] c = roundConditions[round];
        // A goal from 20 m at angle 12, shot after 100 frames, from position 3, with only a wall,
        // at difficulty 1: 800 + 192 + 232 = 1224, plus 180 = 1404, times 5/10 = 702, times 10/10
        // = 702. A miss scores 0.
        distanceScore = hit ? (distance >> 8) * 40 : 0;
        angleScore = hit ? angle * 16 : 0;
        // The time bonus applies only to shots within 216 frames (12 seconds).
        timeScore = hit && timeTaken < 216 ? (216 - timeTaken) * 2 : 0;
        baseScore = distanceScore + angleScore + timeScore;
        positionScore = hit ? position * 60 : 0;
        conditionScore = (baseScore + positionScore) * (c[2] == 1 ? c[3] == 1 ? 10 : 5 : c[3] == 1 ? 7 : 3) / 10;
        difficultyScore = conditionScore * (8 + 2 * GameCanvas.settingValues[2]) / 10;
        totalScore += difficultyScore;
    }

    public static String resultText() {
        return formatTime(timeTaken);
    }

    // A time in frames (18 a second) as seconds with tenths.
    public static String formatTime(int t) {
        // 100 frames is 5 seconds and 10 frames, and 10 * 10 / 18 = 5, so "5.5".
        return t / 18 + "." + t % 18 * 10 / 18;
    }

    // A goal of a challenge record, already scored when it starts: p scored for team in minute
    // code. Kept like eventPlayers and eventData, counted per team in presetGoalCounts.
    public static void addPresetGoal(int team, Command p, byte code) {
        int n = presetGoalCounts[0] + presetGoalCounts[1];
        // Holds up to 5 goals; initKickOff copies them into the match.
        if (n < 5) {
            lineup[n] = p;
            presetGoalData[n << 1] = code;
            presetGoalData[(n << 1) + 1] = (byte) team;
            presetGoalCounts[team & 1]++;
        }
    }

    public static void setThrowInTaker(Command c) {
        setTaker(c);
    }

    public static void setCornerTaker(Command c) {
        setTaker(c);
    }

    public static void setKickTaker(Command c) {
        setTaker(c);
    }

    static void setTaker(Command c) {
        for (int i = 0; i < 22; i++) {
            // Picks the on-pitch entry holding c; if there is none, taker stays as it was.
            if (pitchPlayers[i].squadPlayer == c && pitchPlayers[i].onPitch) {
                taker = i;
                selectedUnit = c;
            }
        }
    }

    // Puts the chosen taker on the ball.
    public static void refresh(boolean placeTaker) {
        refreshPitchPlayers();
        if (placeTaker && matchStage == RESTART && taker >= 0) {
            pitchPlayers[taker].x = spotX;
            pitchPlayers[taker].y = spotY;
        }
    }

    public static void setSubstitute(Command c) {
        // Swaps at once with the marked partner, then refreshes who is on the pitch.
        if (c.partner != null) {
            GameCanvas.swapPlayers(c.playersIndex, c.partner.playersIndex);
            c.partner = null;
            refreshPitchPlayers();
        }
    }
}
