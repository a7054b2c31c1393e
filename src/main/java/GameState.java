import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The match engine: loads the match, plays it with the keys and draws it. */
public final class GameState {
    public static int scrollX;
    public static int scrollY;
    public static Image[][] fieldImages;
    public static Image[][] markerImages;
    public static Image[][] teamImages;
    public static byte[] fieldData;
    public static byte[] markerData;
    public static byte[][] teamImageData;
    public static int[] teamColors = new int[4];
    public static Image overlayImage;
    public static PageSet[] entries;
    public static int[] scores = new int[6];
    public static int mode = -1;
    public static int matchFlags;
    public static int[] statistics = new int[18];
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
    public static Object pendingTarget;
    public static int pendingCount;
    public static Object cachedState;
    public static Object cachedData;
    public static Command selectedUnit;
    public static int activeTeam;
    public static int selectedSlot;
    public static Command[] lineup;
    public static boolean lineupChanged;
    public static byte[] lineupSlots;
    public static int phase = 3;
    public static int[] counters = new int[6];
    public static boolean ended;
    public static boolean interrupted;
    public static boolean autoMode;
    public static boolean paused;
    public static int resultCode;
    public static int resultType;
    public static int resultFlags;
    public static int stageIndex;
    public static int lastStageIndex;
    public static int stageMarker;
    public static int highlightColor;
    public static int pitchType;
    public static int initialBallAngle = -1;
    public static int initialBallZ;
    public static int initialBallTimer;
    public static int round;
    public static int roundCount = 1;
    public static int[][] roundConditions = new int[16][4];
    public static int distance;
    public static int angle;
    public static int[] results = new int[32];
    public static int bestTime;
    public static int distanceScore;
    public static int angleScore;
    public static int timeScore;
    public static int baseScore;
    public static int position;
    public static int positionScore;
    public static int conditionScore;
    public static int difficultyScore;
    public static int totalScore;
    public static int progressStage;
    public static int progressStep;
    public static int progressTime;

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
    // spot) are set only with the markers option (53, charCodes[8]) on.
    static final int F = 71, REC = 90, REPLAY = 66;

    static int bx, by, bz, vx, vy, vz, obx, oby, owner = -1, last = -1, control = -1, receiver = -1, taker = -1, shooter = -1;
    static int play = OVER, timer, kickTeam, firstKick, spotX, spotY, tpm = 36, diff, me, held, press, repPos, recCount, mate;
    static boolean loaded, autoRep, replayed, teleport, shotLive;
    static int[] formWord = new int[2], order = new int[23];
    static short[] snap = new short[F], rec;
    static Image digits;

    public static byte[] readBytes(int pos, int n) {
        return GameCanvas.readBytes(pos, n);
    }

    public static Image readTable(int pos, int n) {
        return GameCanvas.loadImage(pos, n);
    }

    // The PNG stays in GameCanvas.dataBlock; its frame table is read next by the caller.
    public static Image[] loadImageSet(int pos, int n) {
        return new Image[] {GameCanvas.loadImage(pos, n)};
    }

    // One PNG cut into 16x16 tiles, row by row (repeated up to 4 if it holds fewer).
    public static Image[] loadBlockImages(int pos, int n) {
        Image im = GameCanvas.loadImage(pos, n);
        int c = im.getWidth() >> 4, r = im.getHeight() >> 4;
        Image[] a = new Image[c * r < 4 ? 4 : c * r];
        for (int i = 0; i < a.length; i++) {
            a[i] = Image.createImage(im, (i % c) << 4, (i / c % r) << 4, 16, 16, 0);
        }
        return a;
    }

    // Patches palette bytes from dataBlock2[src..] into the PNG in dataBlock at dst, rewrites the
    // PLTE CRC and cuts the image into k equal frames side by side.
    public static Image[] cutFrames(int dst, int src, int len, int k) {
        byte[] d = GameCanvas.dataBlock;
        System.arraycopy(GameCanvas.dataBlock2, src, d, dst, len);
        int[] t = GameCanvas.crcTable;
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
        for (int i = 37; i < end; i++) {
            c = t[(c ^ d[i]) & 255] ^ (c >>> 8);
        }
        c = ~c;
        d[end] = (byte) (c >> 24);
        d[end + 1] = (byte) (c >> 16);
        d[end + 2] = (byte) (c >> 8);
        d[end + 3] = (byte) c;
        Image im = Image.createImage(d, 0, d.length);
        int w = im.getWidth() / k;
        Image[] a = new Image[k];
        for (int i = 0; i < k; i++) {
            a[i] = Image.createImage(im, i * w, 0, w, im.getHeight(), 0);
        }
        return a;
    }

    public static void loadPitch() {
        release();
    }

    public static void loadPlayers() {
        if (entries == null) {
            PageSet.init();
        }
    }

    public static void resetMatch(boolean b) {
        for (int i = 0; i < 6; i++) {
            scores[i] = 0;
            statistics[i * 3] = statistics[i * 3 + 1] = 0;
            statistics[i * 3 + 2] = T_STATS[i];
        }
        for (int i = 0; i < eventPlayers.length; i++) {
            eventPlayers[i] = null;
        }
        eventCounts[0] = eventCounts[1] = 0;
        clock = elapsed = ticks = matchFlags = resultCode = resultType = resultFlags = pendingCount = recCount = 0;
        mode = -1;
        period = 1;
        mg = 0;
        pendingTarget = null;
        selectedUnit = null;
        interrupted = ended = autoRep = false;
        rec = new short[F * REC];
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
        scrollX = 902 - CX;
        scrollY = 446 - CY;
        TileMap.clampViewport();
    }

    public static void initPlayers() {
        formWord[0] = formWord[1] = -1;
        copyForm();
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            Command c = pl[i];
            c.swapState = 0;
            c.partner = null;
            // The cards of a match played again with the same squads are gone; a suspension
            // (the low bits) stays.
            if ((c.state & 16) != 0) {
                c.selected = false;
            }
            c.state &= 7;
            if (c.primaryRole == 0) {
                c.primaryRole = 8;
            }
        }
        refreshEntries();
    }

    public static void initTeams() {
        tpm = GameCanvas.modeBit == 8 ? 1080 : GameCanvas.settingValues[0] == 0 ? 36 : GameCanvas.settingValues[0] == 1 ? 60 : 120;
    }

    public static void initBall() {
        bx = obx = CX << 4;
        by = oby = CY << 4;
        bz = vx = vy = vz = 0;
        owner = last = receiver = -1;
        shotLive = false;
    }

    public static void initKickOff(int team) {
        currentMatch = entries;
        GameCanvas.pendingSwaps = 0;
        firstKick = team;
        // A challenge is one period of real minutes that starts with the goals of its record.
        if (GameCanvas.modeBit == 8) {
            period = 2;
            System.arraycopy(lineup, 0, eventPlayers, 0, 5);
            System.arraycopy(lineupSlots, 0, eventData, 0, 10);
            eventCounts[0] = scores[0] = counters[0];
            eventCounts[1] = scores[1] = counters[1];
        }
        kickOff(team, true);
        if (GameCanvas.modeBit == 16) {
            stageIndex = 0;
            nextStage();
        } else {
            GameCanvas.startBanner(-1, 3);
            startMini();
        }
    }

    public static void initHud() {
        loaded = true;
    }

    // ---- match flow ----

    public static void update() {
        int[] k = GameCanvas.keyState;
        me = GameCanvas.currentTeam;
        k[4 + me] = k[4];
        if ((k[4] & 0x60) != 0) {
            ended = true;
            if (selectedUnit == null && GameCanvas.modeBit == 32) {
                selectedUnit = GameCanvas.players[me << 4];
            }
            return;
        }
        if (autoRep) {
            return;
        }
        interrupted = false;
        if (GameCanvas.checkChallengeEnd(false)) {
            currentMatch = null;
            play = OVER;
        }
        if (currentMatch == null || !loaded) {
            return;
        }
        copyForm();
        // A training match takes its opponents' number (option 51) as it changes.
        if (GameCanvas.modeBit == 4) {
            refreshEntries();
        }
        if (GameCanvas.modeBit == 16 && lesson()) {
            return;
        }
        diff = GameCanvas.settingValues[2];
        held = k[0];
        press = k[4];
        timer++;
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            if (p.wait > 0) {
                p.wait--;
            }
            if (p.act > 0) {
                p.act--;
            }
        }
        if (mg != 0 && mini()) {
            return;
        }
        switch (play) {
        case KICKOFF:
            applySubs();
            kickTargets();
            control = kickTeam == me ? taker : -1;
            for (int i = 0; i < 22; i++) {
                PageSet p = entries[i];
                if (!p.on) {
                    continue;
                }
                if (teleport) {
                    p.x = p.tx;
                    p.y = p.ty;
                }
                moveTo(p, p.tx, p.ty, speed(p) * 3 >> 1);
            }
            teleport = false;
            if (taker < 0) {
                startPlay();
            } else if (timer > 20 && GameCanvas.bandTimer == 0
                    && (kickTeam == me ? (press & 0x1010) != 0 || timer > 270 : timer > 45)) {
                if (receiver >= 0) {
                    passTo(taker, receiver, 0);
                } else {
                    kick(taker, CX << 4, (CY + 60) << 4, 80, 0);
                }
                startPlay();
            }
            break;
        case PLAY:
            tick();
            if (play == PLAY) {
                playFrame();
            }
            break;
        case RESTART:
            tick();
            if (play == RESTART) {
                restartFrame();
            }
            break;
        case GOAL:
            obx = bx;
            ballStep();
            int gx = bx < CX << 4 ? GL - 20 : GR + 20;
            if ((bx - (gx << 4)) * (bx < CX << 4 ? -1 : 1) > 0) {
                bx = gx << 4;
                vx = vy = 0;
            }
            for (int i = 0; i < 22; i++) {
                PageSet p = entries[i];
                if (p.team != kickTeam && i == last && timer < 40) {
                    p.act = 2;
                    p.af = 34;
                }
                moveTo(p, p.x, p.y, 0);
            }
            if (timer == 14) {
                copyReplay();
            }
            if (timer > 40 && GameCanvas.bandTimer == 0) {
                if (!replayed && pendingCount > 0 && GameCanvas.settingValues[18] != 0) {
                    replayed = interrupted = autoRep = true;
                    repPos = 0;
                    return;
                }
                kickOff(kickTeam, false);
            }
            break;
        case HALFTIME:
        case FULLTIME:
            for (int i = 0; i < 22; i++) {
                moveTo(entries[i], entries[i].x, entries[i].y, 0);
            }
            if (timer > 40 && GameCanvas.bandTimer == 0) {
                if (play == FULLTIME && !level()) {
                    finishMatch();
                    return;
                }
                // Still level after extra time: the penalties minigame's rounds, taken with the keys.
                if (period > 2) {
                    period = 4;
                    mg = 128;
                    round = 0;
                    resultCode = 16;
                    play = MINI;
                    setup();
                    return;
                }
                kickOff(++period < 3 ? 1 - firstKick : firstKick, true);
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
        snapshot();
        System.arraycopy(snap, 0, rec, recCount++ % REC * F, F);
    }

    static void startPlay() {
        play = PLAY;
        timer = 0;
        mode = -1;
        selectedUnit = null;
        resultCode = 1;
    }

    static void tick() {
        if (mg == 64) {
            bestTime++;
            return;
        }
        if (++ticks < tpm) {
            return;
        }
        ticks = 0;
        elapsed = ++clock;
        if (clock >= (GameCanvas.modeBit == 8 ? GameCanvas.challengeEndMinute : periodEnd()) && GameCanvas.modeBit != 16) {
            play = period < 2 ? HALFTIME : FULLTIME;
            timer = 0;
            owner = -1;
            mode = -1;
            selectedUnit = null;
            GameCanvas.startBanner(period < 2 ? T_HBAN : !level() ? T_FBAN : period < 3 ? T_EXTRA : T_PENS, 2);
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
    static int pens(int t) {
        return scores[2 + t] + scores[4 + t];
    }

    static void finishMatch() {
        play = OVER;
        int d = scores[0] != scores[1] ? scores[0] - scores[1] : pens(0) - pens(1);
        matchFlags = d > 0 ? 0 : d < 0 ? 1 : 2;
        mode = -1;
        selectedUnit = null;
        currentMatch = null;
        interrupted = false;
        if (!GameCanvas.checkChallengeEnd(true)) {
            GameCanvas.setState(49);
        }
    }

    // ---- minigames: 32 free kicks, 64 time trial, 128 penalties ----

    // Free kick positions as (metres to the goal, angle unit) pairs, easiest first.
    static final int MINI = 7, LIMIT = 2160;
    static final int[] SPOT = {18, 0, 20, 12, 22, 20, 24, 8, 25, 28, 27, 16, 29, 24, 32, 12};
    static int mg, aimY, aimZ, power, dive, kp, camX, camY;
    static boolean hit, wall;

    static void startMini() {
        mg = GameCanvas.modeBit & 0xE0;
        me = GameCanvas.currentTeam;
        camX = camY = results[me] = bestTime = round = 0;
        if (mg == 32) {
            lineup = GameCanvas.players;
            roundCount = 10;
            totalScore = position = 0;
            mode = 0;
            // A series restored from "fkcp" goes on at its round, position and points.
            if (initialBallAngle >= 0) {
                round = initialBallAngle;
                position = initialBallZ;
                totalScore = initialBallTimer;
                selectedSlot = pitchType;
                initialBallAngle = -1;
            }
            for (int s = 0; s < 11; s++) {
                lineup[s].selected = s != selectedSlot;
            }
        }
        if ((mg & 0xA0) != 0) {
            play = MINI;
            setup();
        }
    }

    // Puts the ball on the spot of this round (free kicks) or kick (penalties, team 0 first).
    static void setup() {
        phase = timer = power = dive = aimY = 0;
        aimZ = 8;
        hit = wall = false;
        int d = 11, a = 0, s = rnd(2) * 2 - 1;
        taker = (round & 1) * 11 + 10 - (round >> 1) % 10;
        kp = (1 - (round & 1)) * 11;
        if (mg == 32) {
            if (position == 0) {
                position = 1 + rnd(8);
            }
            d = SPOT[position * 2 - 2];
            a = SPOT[position * 2 - 1];
            int[] c = roundConditions[round];
            c[0] = d;
            c[1] = a;
            c[2] = round > 1 && (round < 4 || round > 5) ? 1 : 0;
            c[3] = round > 3 ? 1 : 0;
            wall = c[2] == 1;
            kp = c[3] == 1 ? 11 : -1;
            distance = d << 8;
            angle = a;
            progressStage = round;
            progressStep = position;
            progressTime = totalScore;
            GameCanvas.startBanner(205, 2);
        }
        double r = Math.toRadians(a * 90 / 64.0);
        spotX = GR - (int) (d * 14 * Math.cos(r)) << 4;
        spotY = CY + s * (int) (d * 14 * Math.sin(r)) << 4;
    }

    // One frame of a minigame. Phases: 0 places the players, 1 aims, 2 builds power while fire
    // is held, 3 flies, 4 shows the outcome, 5 waits for the round result. The time trial is a
    // match that ends at the user's first goal or at the time limit.
    static boolean mini() {
        if (mg == 64) {
            if (play == GOAL || scores[me] == 0 && bestTime < LIMIT) {
                return false;
            }
            results[me] = scores[me];
            end(70);
            return true;
        }
        if (mg == 32) {
            taker = selectedSlot;
            selectedUnit = lineup[taker];
        }
        refreshEntries();
        for (int i = 0; i < 22; i++) {
            entries[i].on = entries[i].cmd != null && (i == taker || i == kp || wall && i > 11 && i < 16);
        }
        boolean user = entries[taker].team == me;
        control = user ? taker : kp;
        camX = clamp(GR - (bx >> 4) >> 1, 0, 80);
        camY = clamp(CY - (by >> 4) >> 1, -36, 36);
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
                dive = keyX(held) != 0 ? keyX(held) : dive;
                if (timer > 30) {
                    aimY = (rnd(3) - 1) * (POST - 10) + rnd(9) - 4;
                    aimZ = rnd(BAR - 4);
                    power = 55 + rnd(30);
                    shot();
                }
            } else if (phase == 1) {
                aimY = clamp(aimY + keyX(held) * 2, -POST - 10, POST + 10);
                aimZ = clamp(aimZ - keyY(held), 0, BAR + 8);
                phase = (press & 0x1010) != 0 ? 2 : 1;
            } else if ((held & 0x1010) != 0) {
                power = power > 94 ? 100 : power + 6;
            } else {
                shot();
            }
            break;
        case 3:
            fly();
            break;
        case 4:
            if (hit && bx > (GR + 14) << 4) {
                vx = vy = 0;
            }
            ballStep();
            if (timer > 36 && GameCanvas.bandTimer == 0) {
                boolean m = period > 3;
                int n0 = round / 2 + 1, n1 = (round + 1) / 2, a = m ? pens(0) : scores[0], b = m ? pens(1) : scores[1];
                if (mg == 32) {
                    phase = 5;
                    GameCanvas.setState(69);
                } else if (round < 9 ? a + 5 - n0 < b || b + 5 - n1 < a : n0 == n1 && a != b) {
                    if (m) {
                        finishMatch();
                        return true;
                    }
                    matchFlags = a > b ? 0 : 1;
                    Navigator.play(matchFlags == me ? 8 : 9);
                    end(52);
                } else {
                    // The sixth kick each is sudden death.
                    period += ++round == 10 && m ? 1 : 0;
                    setup();
                }
            }
            break;
        default:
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
        int dx = (GR << 4) - bx, dy = (CY << 4) - by, d = dist(dx, dy) + 1;
        PageSet p = entries[taker];
        p.x = bx - dx * 192 / d;
        p.y = by - dy * 192 / d;
        dy += by > CY << 4 ? 256 : by < CY << 4 ? -256 : 0;
        d = dist(dx, dy) + 1;
        for (int j = 0; wall && j < 4; j++) {
            p = entries[12 + j];
            p.x = bx + (dx * 2016 - dy * (j * 10 - 15) * 16) / d;
            p.y = by + (dy * 2016 + dx * (j * 10 - 15) * 16) / d;
        }
        p = entries[kp < 0 ? 11 : kp];
        p.x = GR - 6 << 4;
        p.y = CY << 4;
        for (int i = 0; i < 22; i++) {
            moveTo(entries[i], entries[i].x, entries[i].y, 0);
        }
    }

    // Kicks towards the aimed point of the goal mouth; the kicker's shooting skill spreads it
    // and more than 85 power lifts it.
    static void shot() {
        PageSet k = entries[taker];
        int e = (16 - k.cmd.ids[1]) / 3 + 1;
        int ty = CY + aimY + rnd(e * 2 + 1) - e, tz = aimZ + (power > 85 ? power - 85 << 1 : 0) + rnd(e + 1);
        int dx = (GR << 4) - bx, dy = (ty << 4) - by, t = dist(dx, dy) / (100 + power * 2) + 1;
        vx = dx / t;
        vy = dy / t;
        vz = ((tz << 4) + 3 * t * (t + 1)) / t;
        k.act = 4;
        k.af = 32;
        bestTime = timer;
        phase = 3;
        timer = 0;
    }

    static void fly() {
        obx = bx;
        oby = by;
        bx += vx;
        by += vy;
        bz += vz -= 6;
        if (bz < 0) {
            bz = 0;
            vz = -vz / 3;
            vx = vx * 3 / 4;
            vy = vy * 3 / 4;
        }
        for (int i = 12; wall && i < 16; i++) {
            if (segDist(entries[i].x, entries[i].y) < 6 && bz < 22 << 4) {
                vx = -vx / 4;
                outcome(false);
                return;
            }
        }
        if (kp >= 0) {
            PageSet g = entries[kp];
            boolean user = entries[taker].team != me;
            int ty = user ? CY + dive * 30 << 4 : by + vy * ((g.x - bx) / (vx > 0 ? vx : 1));
            if (user || g.x - bx < 70 << 4) {
                int sp = user ? 80 : 24 + diff * 10 + g.cmd.ids[5];
                g.act = 2;
                g.af = ty < g.y ? 16 : 17;
                g.y += clamp(ty - g.y, -sp, sp);
            }
            if (bx >= g.x && obx < g.x && abs(g.y - by) < 10 << 4 && bz < 34 << 4) {
                vx = -vx / 3;
                vy = rnd(96) - 48;
                outcome(false);
                return;
            }
        }
        if (bx >= GR << 4) {
            outcome(abs((by >> 4) - CY) < POST && bz < BAR << 4);
        } else if (timer > 90 || vx <= 0) {
            outcome(false);
        }
    }

    static void outcome(boolean g) {
        hit = g;
        phase = 4;
        timer = 0;
        if (g) {
            scores[entries[taker].team + (period > 3 ? period * 2 - 6 : 0)]++;
            GameCanvas.startBanner(-1, 1);
        }
    }

    static void end(int st) {
        play = OVER;
        mode = -1;
        currentMatch = null;
        interrupted = false;
        GameCanvas.setState(st);
    }

    // The goal mouth seen from the kicker: the aim, the keeper and the power bar.
    static void miniHud(Graphics g) {
        if (phase < 1 || phase > 3) {
            return;
        }
        boolean user = entries[taker].team == me;
        g.setColor(0x103010);
        g.fillRect(148, 24, 68, 36);
        g.setColor(0xffffff);
        g.drawRect(152, 28, 60, 26);
        if (kp >= 0) {
            g.setColor(teamColors[kp / 11 << 1]);
            g.fillRect(179 + ((user ? entries[kp].y >> 4 : CY + dive * 30) - CY) * 3 / 4, 38, 6, 16);
        }
        if (user) {
            g.setColor(0xff4040);
            g.drawRect(180 + aimY * 3 / 4, 50 - aimZ * 3 / 4, 4, 4);
            g.fillRect(152, 56, power * 60 / 100, 3);
        }
    }

    static void kickOff(int t, boolean jump) {
        play = KICKOFF;
        timer = 0;
        kickTeam = activeTeam = t;
        teleport = jump;
        mode = -1;
        selectedUnit = null;
        initBall();
        taker = receiver = -1;
        for (int i = t * 11 + 1; i < t * 11 + 11; i++) {
            PageSet p = entries[i];
            if (!p.on) {
                continue;
            }
            if (taker < 0 || p.hu > entries[taker].hu) {
                receiver = taker;
                taker = i;
            } else if (receiver < 0 || p.hu > entries[receiver].hu) {
                receiver = i;
            }
        }
        kickTargets();
    }

    static void kickTargets() {
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            int u = p.hu / 2 - 30, v = p.hv;
            if (u > -20) {
                u = -20;
            }
            if (p.team != kickTeam && u > -110 && abs(v) < 110) {
                u = -110;
            }
            if (p.slot == 0) {
                u = 14 - HALF;
                v = 0;
            }
            if (i == taker) {
                u = -6;
                v = 0;
            } else if (i == receiver) {
                u = -12;
                v = 56;
            }
            p.tx = mx(p.team, u);
            p.ty = (CY + v) << 4;
        }
    }

    static void setPiece(int kind, int t, int x, int y) {
        play = RESTART;
        timer = 0;
        mode = kind;
        activeTeam = kickTeam = t;
        spotX = x << 4;
        spotY = y << 4;
        owner = receiver = -1;
        taker = kind == 14 && entries[t * 11].on ? t * 11 : nearest(t, spotX, spotY, true);
        selectedUnit = taker < 0 ? null : entries[taker].cmd;
        if (kind == 10) {
            statistics[9 + t]++;
        }
    }

    static void restartFrame() {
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
        if (taker < 0 || !entries[taker].on) {
            taker = nearest(kickTeam, spotX, spotY, true);
            if (taker < 0) {
                startPlay();
                return;
            }
            selectedUnit = entries[taker].cmd;
        }
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            if (!p.on) {
                continue;
            }
            if (i == taker) {
                p.tx = spotX;
                p.ty = spotY;
            } else if (p.slot == 0) {
                keeperTarget(p);
            } else {
                formTarget(p, spotX, spotY, p.team == kickTeam);
                int dx = p.tx - spotX, dy = p.ty - spotY, d = dist(dx, dy), r = (mode < FK ? 64 : 128) << 4;
                if (p.team != kickTeam && d < r) {
                    if (d == 0) {
                        dx = d = 1;
                    }
                    p.tx = spotX + dx * r / d;
                    p.ty = spotY + dy * r / d;
                }
                // At a penalty only the taker and the keepers are in the box.
                if (mode == PEN) {
                    p.tx = mx(kickTeam, Math.min(ux(kickTeam, p.tx), HALF - BOXD - 20));
                }
            }
            if (mode == PEN && p.slot == 0) {
                p.tx = mx(p.team, 14 - HALF);
                p.ty = CY << 4;
            }
            moveTo(p, p.tx, p.ty, i == taker ? speed(p) << 1 : speed(p));
        }
        PageSet p = entries[taker];
        if (timer < 24 || dist(p.x - spotX, p.y - spotY) > 32) {
            return;
        }
        p.x = spotX;
        p.y = spotY;
        int s = sgn(kickTeam), gx = (CX + s * HALF) << 4, gd = dist(gx - p.x, (CY << 4) - p.y) >> 4;
        boolean human = kickTeam == me;
        if (human) {
            control = taker;
            int kx = keyX(held), ky = keyY(held);
            if ((kx | ky) != 0) {
                p.dir = dirOf(kx, ky);
            } else if (timer == 24) {
                p.dir = mode < FK ? dirOf(s * 16, (CY << 4) - p.y) : dirOf(gx - p.x, (CY << 4) - p.y);
            }
        }
        if (p.slot != 0) {
            p.af = mode == 6 ? 35 : p.dir << 2;
            p.act = 2;
        }
        if (GameCanvas.bandTimer > 0 || (human ? (press & 0x1010) == 0 && timer < 300 : timer < 45)) {
            return;
        }
        // A penalty, and a free kick near the goal taken towards it, is a shot.
        if (mode == PEN || mode == FK && gd < 300 && (human ? DX[p.dir] * s > 0 : gd < 240)) {
            shoot(taker, human && !autoMode ? keyY(held) * (POST - 12) : 999);
            startPlay();
            return;
        }
        int lift = mode == 6 ? 40 : mode == 10 ? 56 : 64;
        int j = human ? findMate(taker, DX[p.dir], DY[p.dir], mode == 6 ? 220 : 480)
                : bestMate(taker, mode == 14 ? 120 : 40, mode == 6 ? 220 : 460);
        if (j >= 0) {
            passTo(taker, j, lift);
            if (human) {
                control = j;
            }
        } else if (mode == 10) {
            kick(taker, (CX + s * (HALF - 90)) << 4, (CY + rnd(120) - 60) << 4, 150, lift);
        } else {
            kick(taker, bx + DX[p.dir] * (mode == 6 ? 100 : 300), by + DY[p.dir] * (mode == 6 ? 100 : 300), mode == 6 ? 110 : 190, lift);
        }
        startPlay();
    }

    static void playFrame() {
        if (me < 2) {
            pickControl();
        }
        int[] ch = {nearest(0, bx, by, true), nearest(1, bx, by, true)};
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            if (!p.on) {
                continue;
            }
            if (p.act > 0 && p.af == 33) {
                p.run = 0;
            } else if (i == control) {
                human(p, i);
            } else if (i == owner) {
                aiOwner(p, i);
            } else if (p.slot == 0) {
                keeperTarget(p);
                int sp = speed(p);
                moveTo(p, p.tx, p.ty, p.act > 0 ? sp * 3 >> 1 : sp);
            } else if (owner >= 0 ? entries[owner].team != p.team && entries[owner].slot != 0 && p.team != me && i == ch[p.team]
                    : i == receiver || p.team != me && i == ch[p.team]) {
                PageSet o = owner >= 0 ? entries[owner] : null;
                int tx = o != null ? o.x : bx + vx * 6, ty = o != null ? o.y : by + vy * 6;
                moveTo(p, tx, ty, speed(p));
                if (o != null && p.wait == 0 && dist(o.x - p.x, o.y - p.y) < 12 << 4) {
                    p.wait = 16 - diff * 3;
                    tackle(i);
                }
            } else {
                formTarget(p, bx, by, owner >= 0 ? entries[owner].team == p.team : last >= 0 && entries[last].team == p.team);
                moveTo(p, p.tx, p.ty, speed(p) * 3 >> 2);
            }
            p.x = clamp(p.x, (GL - 30) << 4, (GR + 30) << 4);
            p.y = clamp(p.y, (TL - 20) << 4, (BL + 20) << 4);
            if (p.slot == 0) {
                p.x = mx(p.team, clamp(ux(p.team, p.x), 10 - HALF, BOXD - HALF));
                p.y = clamp(p.y, (CY - BOXW) << 4, (CY + BOXW) << 4);
            }
        }
        obx = bx;
        oby = by;
        ballStep();
        touch();
        int t = owner >= 0 ? entries[owner].team : last >= 0 ? entries[last].team : -1;
        if (t >= 0) {
            statistics[t]++;
        }
        int x = bx >> 4, y = by >> 4;
        if (y < TL || y > BL) {
            setPiece(6, t < 0 ? 0 : 1 - t, clamp(x, GL + 8, GR - 8), y < TL ? TL : BL);
        } else if (x < GL || x > GR) {
            int s = x < GL ? -1 : 1, att = sgn(0) == s ? 0 : 1;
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
        if (owner >= 0 && entries[owner].team == me) {
            control = owner;
            return;
        }
        if (control >= 0 && control == receiver && owner < 0) {
            return;
        }
        int n = nearest(me, bx, by, true);
        if (control < 0 || !entries[control].on || entries[control].team != me || entries[control].slot == 0
                || n >= 0 && dist(entries[n].x - bx, entries[n].y - by) + 320 < dist(entries[control].x - bx, entries[control].y - by)) {
            control = n;
        }
    }

    static void human(PageSet p, int i) {
        int kx = keyX(held), ky = keyY(held), sp = speed(p);
        if (owner == i) {
            sp = sp * 7 >> 3;
            if (p.slot == 0 && ++p.hold > 90) {
                press |= 0x10;
            }
        } else if (p.act > 0 && p.af == 40) {
            sp = sp * 3 >> 1;
        }
        if ((kx | ky) != 0) {
            p.dir = dirOf(kx, ky);
            p.x += DX[p.dir] * sp >> 4;
            p.y += DY[p.dir] * sp >> 4;
            p.run = 1;
            p.anim++;
        } else if (i == receiver && owner < 0) {
            moveTo(p, bx + vx * 4, by + vy * 4, sp);
        } else {
            moveTo(p, p.x, p.y, 0);
        }
        if ((press & 0x1010) == 0) {
            return;
        }
        if (owner == i) {
            int s = sgn(p.team);
            int gd = dist(((CX + s * HALF) << 4) - p.x, (CY << 4) - p.y) >> 4;
            if (gd < 300 && p.slot != 0 && (DX[p.dir] * s > 0 || autoMode)) {
                shoot(i, ky != 0 ? ky * (POST - 12) : autoMode ? 999 : 0);
                return;
            }
            int j = findMate(i, DX[p.dir], DY[p.dir], 440);
            if (j >= 0) {
                passTo(i, j, p.slot == 0 ? 56 : 0);
                control = j;
            } else {
                kick(i, bx + DX[p.dir] * 200, by + DY[p.dir] * 200, 170, p.slot == 0 ? 64 : 16);
            }
        } else if (owner >= 0 && entries[owner].team != p.team && dist(entries[owner].x - p.x, entries[owner].y - p.y) < 22 << 4) {
            if (p.wait == 0) {
                tackle(i);
            }
        } else if (p.wait == 0) {
            p.act = 6;
            p.af = 40;
            p.wait = 18;
        }
    }

    static void aiOwner(PageSet p, int i) {
        int t = p.team, s = sgn(t), sp = speed(p) * 7 >> 3;
        p.hold++;
        if (p.slot == 0) {
            moveTo(p, p.x, p.y, 0);
            if (p.hold > 27) {
                int j = bestMate(i, 120, 460);
                if (j >= 0) {
                    passTo(i, j, 56);
                } else {
                    kick(i, mx(t, 0), CY << 4, 200, 64);
                }
            }
            return;
        }
        int gx = (CX + s * HALF) << 4, gy = CY << 4;
        int gd = dist(gx - p.x, gy - p.y) >> 4;
        if (gd < 250 + diff * 10 && p.hold > 6 && rnd(6 - diff) == 0) {
            shoot(i, 999);
            return;
        }
        int o = nearest(1 - t, p.x, p.y, false);
        int od = o < 0 ? 9999 : dist(entries[o].x - p.x, entries[o].y - p.y) >> 4, u = ux(t, p.x), v = (p.y >> 4) - CY;
        if (u < 200 - HALF && od < 56 && rnd(4) == 0) {
            kick(i, mx(t, u + 300), p.y + (rnd(640) - 320 << 4), 210, 72);
            return;
        }
        if (u > HALF - 180 && abs(v) > BOXW - 20 && rnd(3) == 0) {
            int j = bestMate(i, 60, 300);
            if (j >= 0 && ux(t, entries[j].x) > HALF - BOXD - 40) {
                passTo(i, j, 56);
            } else {
                kick(i, mx(t, HALF - 100 - rnd(80)), (CY + rnd(120) - 60) << 4, 170, 60);
            }
            return;
        }
        if (od < 48 && rnd(7 - diff) == 0 || p.hold > 40 + rnd(60)) {
            int j = bestMate(i, 40, 380);
            if (j >= 0) {
                passTo(i, j, 0);
                return;
            }
        }
        int ty = gd < 400 ? gy : p.y;
        if (od < 64 && (entries[o].x - p.x) * s > 0) {
            ty = p.y + (p.y < entries[o].y ? -1600 : 1600);
        }
        moveTo(p, gx, clamp(ty, (TL + 24) << 4, (BL - 24) << 4), sp);
    }

    static void keeperTarget(PageSet p) {
        int t = p.team, s = sgn(t), bu = ux(t, bx), bv = (by >> 4) - CY;
        int tu = 14 - HALF, tv = clamp(bv / 3, 8 - POST, POST - 8);
        p.act = 0;
        if (owner < 0 && vx * s < -48 && bu < -150) {
            int fr = ((bu + HALF) << 4) / (-vx * s);
            tv = clamp(bv + (vy * fr >> 4), -POST - 16, POST + 16);
            p.act = 2;
            p.af = tv < (p.y >> 4) - CY ? 16 : 17;
        } else if (bu < BOXD - HALF && abs(bv) < BOXW
                && (owner < 0 && nearest(t, bx, by, false) == p.team * 11 || owner >= 0 && entries[owner].team != t
                && dist(bx - p.x, by - p.y) < 90 << 4)) {
            tu = bu;
            tv = bv;
        }
        p.tx = mx(t, tu);
        p.ty = (CY + tv) << 4;
    }

    static void formTarget(PageSet p, int x, int y, boolean poss) {
        int bu = ux(p.team, x);
        int tu = clamp(p.hu * 3 / 4 + bu * 5 / 8 + (poss ? 120 : 40), 40 - HALF, HALF - 60);
        p.tx = mx(p.team, tu);
        p.ty = (CY + p.hv + ((y >> 4) - CY) / 4) << 4;
    }

    // A tackle from behind, and now and then one that misses, is a foul; the computer's side
    // fouls more at a higher difficulty.
    static void tackle(int i) {
        PageSet a = entries[i], o = entries[owner];
        int c = 7 + a.cmd.ids[3] - (o.cmd.ids[4] >> 1) + (a.team == me ? 3 : diff * 2), f = a.team == me ? 0 : diff;
        boolean back = DX[o.dir] * (a.x - o.x) + DY[o.dir] * (a.y - o.y) < 0, won = rnd(24) < c;
        a.act = 6;
        a.af = 33;
        if (rnd(16) < (back ? a.team == me ? 12 : 2 + f * 2 : won ? 0 : 1 + f)) {
            foul(i, owner, back);
        } else if (won) {
            o.wait = 18;
            o.act = 12;
            o.af = 33;
            owner = last = i;
            a.hold = 0;
            statistics[12 + a.team]++;
            if (rnd(5) < 2) {
                loose(i, 64 + rnd(64));
            }
        } else {
            a.wait = 16;
            a.act = 10;
        }
    }

    // Player i fouls player j. A foul from behind is booked (state 8); a second booking, or one
    // that stops j near the goal, sends i off (state 16) for the rest of the match. The other
    // side restarts with a free kick where it happened, or a penalty in i's own box.
    static void foul(int i, int j, boolean back) {
        Command c = entries[i].cmd;
        PageSet o = entries[j];
        int t = o.team, x = clamp(o.x >> 4, GL + 8, GR - 8), y = clamp(o.y >> 4, TL + 8, BL - 8);
        boolean box = ux(t, x << 4) > HALF - BOXD && abs(y - CY) < BOXW;
        if (back) {
            c.state |= (c.state & 8) != 0 || ux(t, o.x) > HALF - 240 ? 16 : 8;
            c.selected = (c.state & 16) != 0;
            highlightColor = c.selected ? 0xff0000 : 0xffdd00;
            GameCanvas.startBanner(-1, 5);
            refreshEntries();
        } else {
            GameCanvas.startBanner(box ? 387 : 389, 2);
        }
        setPiece(box ? PEN : FK, t, box ? mx(t, HALF - 154) >> 4 : x, box ? CY : y);
    }

    static void touch() {
        if (owner >= 0) {
            PageSet o = entries[owner];
            bx = o.x + DX[o.dir] * 8;
            by = o.y + DY[o.dir] * 8;
            bz = vx = vy = vz = 0;
            return;
        }
        int best = -1, bd = 1 << 30;
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            boolean gk = p.slot == 0 && ux(p.team, p.x) < BOXD - HALF;
            int d = segDist(p.x, p.y);
            if (p.on && p.wait == 0 && d < (gk ? 18 : 10) && bz < (gk ? 40 : 14) << 4 && d < bd) {
                best = i;
                bd = d;
            }
        }
        if (best < 0) {
            return;
        }
        PageSet p = entries[best];
        int spd = dist(vx, vy);
        boolean shot = shotLive && last >= 0 && p.team != entries[last].team;
        if (p.slot == 0 && ux(p.team, p.x) < BOXD - HALF) {
            if (spd < 120 || rnd(100) < 30 + p.cmd.ids[5] * 3 - spd / 12 - bd * 2 + (p.team != me ? diff * 6 : 6)) {
                take(best);
            } else if (rnd(2) == 0) {
                loose(best, spd / 2);
                vx = -vx / 4 - sgn(p.team) * 32;
            } else {
                shot = false;
            }
            p.wait = 12;
            if (shot) {
                statistics[15 + p.team]++;
                statistics[7 - p.team]++;
            }
            return;
        }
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
        last = i;
        vx = DX[d] * sp >> 4;
        vy = DY[d] * sp >> 4;
        vz = sp >> 2;
        bz = 1;
        entries[i].wait = 8;
        shotLive = false;
    }

    static void take(int i) {
        if (entries[i].slot == 0) {
            entries[i].dir = sgn(entries[i].team) > 0 ? 0 : 4;
        }
        owner = last = i;
        receiver = -1;
        shotLive = false;
        entries[i].hold = 0;
    }

    static void goal(int t) {
        play = GOAL;
        timer = 0;
        scores[t]++;
        if (shotLive) {
            statistics[6 + t]++;
        }
        // A shot the keeper turns in is the shooter's goal.
        int s = last >= 0 && entries[last].slot == 0 && shooter >= 0 ? shooter : last;
        int n = eventCounts[0] + eventCounts[1];
        if (n < eventPlayers.length - 1) {
            eventPlayers[n] = entries[s < 0 ? t * 11 + 10 : s].cmd;
            eventData[n << 1] = (byte) (clock < periodEnd() ? clock + 1 : periodEnd());
            eventData[(n << 1) + 1] = (byte) t;
            eventCounts[t]++;
        }
        kickTeam = 1 - t;
        mode = -1;
        selectedUnit = null;
        owner = -1;
        replayed = false;
        GameCanvas.startBanner(-1, 1);
    }

    static void ballStep() {
        bx += vx;
        by += vy;
        if (bz > 0 || vz != 0) {
            vz -= 6;
            bz += vz;
            if (bz <= 0) {
                bz = 0;
                vz = vz < -40 ? -vz / 2 : 0;
            }
            vx = vx * 127 / 128;
            vy = vy * 127 / 128;
        } else {
            vx = vx * 61 / 64;
            vy = vy * 61 / 64;
        }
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
        vx = dx * sp / d;
        vy = dy * sp / d;
        vz = lift;
        bz = lift > 0 ? 1 : 0;
        owner = receiver = shooter = -1;
        last = i;
        shotLive = false;
        PageSet p = entries[i];
        p.wait = 8;
        p.hold = 0;
        p.act = 4;
        p.af = 32;
    }

    static void passTo(int i, int j, int lift) {
        PageSet q = entries[j];
        int tx = q.x + (q.run > 0 ? DX[q.dir] * 24 : 0), ty = q.y + (q.run > 0 ? DY[q.dir] * 24 : 0);
        int d = dist(tx - bx, ty - by), e = (20 - entries[i].cmd.ids[2]) * d / 128 + 1;
        if (d > 4000 && lift == 0) {
            lift = 40;
        }
        kick(i, tx + rnd(e * 2) - e, ty + rnd(e * 2) - e, clamp(d / (21 + lift / 3) + 16, 48, 240), lift);
        receiver = j;
        q.wait = 0;
    }

    static void shoot(int i, int aim) {
        PageSet p = entries[i];
        int t = p.team, s = sgn(t), sk = p.cmd.ids[1];
        int gd = dist(((CX + s * HALF) << 4) - p.x, (CY << 4) - p.y) >> 4;
        if (aim == 999) {
            aim = (rnd(2) * 2 - 1) * (POST - 12);
        }
        int err = clamp((18 - sk) * 2 + gd / 12 - (t == me ? (autoMode ? 12 : 6) : diff * 4), 4, 80);
        int ty = CY + aim + rnd(err * 2 + 1) - err;
        kick(i, (CX + s * (HALF + 30)) << 4, ty << 4, 208 + sk * 3, 16 + rnd(40));
        shotLive = true;
        shooter = i;
        statistics[3 + t]++;
    }

    // The team mate inside a 45 degree cone (wider in autoMode) around (dx, dy), nearest first.
    static int findMate(int i, int dx, int dy, int maxd) {
        PageSet p = entries[i];
        int best = -1, bs = 1 << 30;
        for (int j = p.team * 11; j < p.team * 11 + 11; j++) {
            PageSet q = entries[j];
            int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4, d = dist(rx, ry);
            int along = (rx * dx + ry * dy) >> 4, side = abs(rx * dy - ry * dx) >> 4;
            if (j == i || !q.on || d < 24 || d > maxd || along <= 0 || side > (autoMode ? along << 1 : along)) {
                continue;
            }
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
        PageSet p = entries[i];
        int best = -1, bs = -120, s = sgn(p.team);
        for (int j = p.team * 11 + 1; j < p.team * 11 + 11; j++) {
            PageSet q = entries[j];
            int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4, d = dist(rx, ry);
            if (j == i || !q.on || d < mind || d > maxd) {
                continue;
            }
            int sc = rx * s - (marked(q) ? 150 : 0) - (blocked(p, q) ? 200 : 0) + rnd(80 - diff * 15);
            if (sc > bs) {
                bs = sc;
                best = j;
            }
        }
        return best;
    }

    static boolean marked(PageSet q) {
        int o = nearest(1 - q.team, q.x, q.y, false);
        return o >= 0 && dist(entries[o].x - q.x, entries[o].y - q.y) < 40 << 4;
    }

    static boolean blocked(PageSet p, PageSet q) {
        int rx = (q.x - p.x) >> 4, ry = (q.y - p.y) >> 4;
        long len = (long) rx * rx + (long) ry * ry;
        for (int j = (1 - p.team) * 11; j < (1 - p.team) * 11 + 11; j++) {
            PageSet o = entries[j];
            int ox = (o.x - p.x) >> 4, oy = (o.y - p.y) >> 4;
            long dot = (long) ox * rx + (long) oy * ry, c = (long) ox * ry - (long) oy * rx;
            if (o.on && dot > 0 && dot < len && c * c < 400 * len) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    static int nearest(int t, int x, int y, boolean outfield) {
        int best = -1, bd = 1 << 30;
        for (int i = t * 11 + (outfield ? 1 : 0); i < t * 11 + 11; i++) {
            PageSet p = entries[i];
            int d = dist(p.x - x, p.y - y);
            if (p.on && d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    // Distance in pixels from (x, y) to the path of the ball in this frame.
    static int segDist(int x, int y) {
        long ax = (x - obx) >> 4, ay = (y - oby) >> 4, sx = (bx - obx) >> 4, sy = (by - oby) >> 4;
        long len = sx * sx + sy * sy, dot = ax * sx + ay * sy;
        if (len == 0 || dot <= 0) {
            return dist((int) ax, (int) ay);
        }
        if (dot >= len) {
            return dist((x - bx) >> 4, (y - by) >> 4);
        }
        return (int) (abs((int) (ax * sy - ay * sx)) / (dist((int) sx, (int) sy) + 1));
    }

    static int speed(PageSet p) {
        int s = 40 + p.cmd.ids[0] * 2;
        return p.team == me ? s : s * (86 + diff * 5 + (autoMode ? 0 : 4)) / 100;
    }

    static void moveTo(PageSet p, int tx, int ty, int sp) {
        int dx = tx - p.x, dy = ty - p.y, d = dist(dx, dy);
        if (d < 24 || sp == 0) {
            p.run = 0;
            if (dist(bx - p.x, by - p.y) > 16) {
                p.dir = dirOf(bx - p.x, by - p.y);
            }
            return;
        }
        if (d < sp) {
            sp = d;
        }
        p.x += dx * sp / d;
        p.y += dy * sp / d;
        p.dir = dirOf(dx, dy);
        p.run = 1;
        p.anim++;
    }

    static int sgn(int t) {
        return (t == 0) == (period < 2) ? 1 : -1;
    }

    static int ux(int t, int x) {
        return ((x >> 4) - CX) * sgn(t);
    }

    static int mx(int t, int u) {
        return (CX + sgn(t) * u) << 4;
    }

    static int keyX(int k) {
        return ((k & 0x12408) != 0 ? 1 : 0) - ((k & 0x4904) != 0 ? 1 : 0);
    }

    static int keyY(int k) {
        return ((k & 0x1c002) != 0 ? 1 : 0) - ((k & 0x701) != 0 ? 1 : 0);
    }

    static int dirOf(int dx, int dy) {
        int ax = abs(dx), ay = abs(dy);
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
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int rnd(int n) {
        return n < 2 ? 0 : BitReader.nextInt(n);
    }

    // ---- formation and squad ----

    static void copyForm() {
        byte[] fb = GameCanvas.formationBytes;
        if (fb == null || GameCanvas.formationVariants == null) {
            return;
        }
        for (int t = 0; t < 2; t++) {
            int[] sd = GameCanvas.slotData[t];
            if (sd == null || sd[2] == formWord[t]) {
                continue;
            }
            formWord[t] = sd[2];
            int f = GameCanvas.formationIndex(sd[2]) << 5;
            for (int s = 1; s < 11 && f + 29 < fb.length; s++) {
                entries[t * 11 + s].hu = fb[f + s * 3 - 3] * 11 / 2;
                entries[t * 11 + s].hv = clamp(-fb[f + s * 3 - 2] * 3, -250, 250);
            }
        }
    }

    static void refreshEntries() {
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            pl[i].listIndex = pl[i].slotIndex = pl[i].number & 15;
        }
        for (int i = 0; i < 22; i++) {
            PageSet p = entries[i];
            int n = (p.team << 4) + p.slot;
            p.cmd = n < pl.length ? pl[n] : null;
            p.on = p.cmd != null && !p.cmd.selected && (GameCanvas.modeBit != 4 || p.team == me || p.slot < GameCanvas.settingValues[20]);
        }
        if (owner >= 0 && !entries[owner].on) {
            owner = -1;
        }
    }

    static void applySubs() {
        Command[] pl = GameCanvas.players;
        for (int i = 0; i < pl.length; i++) {
            Command a = pl[i], b = a.partner;
            if (a.swapState == 2 && b != null && (a.number & 15) < 11) {
                GameCanvas.swapPlayers(a.number, b.number);
                a.partner = b.partner = null;
                b.swapState = 0;
                refreshEntries();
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
            PageSet p = entries[i];
            int f = p.slot == 0 ? (p.act > 0 && p.af < 20 ? p.af : owner == i ? 18 : (p.dir << 1) + (p.run & p.anim >> 2))
                    : p.act > 0 && p.af < 36 ? p.af : (p.dir << 2) + (p.run > 0 ? 1 + p.anim / 3 % 3 : 0);
            s[i * 3 + 3] = (short) (p.x >> 4);
            s[i * 3 + 4] = (short) (p.y >> 4);
            s[i * 3 + 5] = (short) (p.on ? f | (p.slot == 0 ? 2 : p.team) << 6 | (i == control && GameCanvas.settingValues[8] != 0 ? 256 : 0)
                    | (f > 31 && p.dir > 2 && p.dir < 6 ? 512 : 0) : -1);
        }
        int x = bx, y = by, z = bz, v = vz;
        while (z > 0) {
            x += vx;
            y += vy;
            z += v -= 6;
        }
        s[69] = (short) (bz > 96 && GameCanvas.settingValues[8] != 0 ? x >> 4 : -1);
        s[70] = (short) (y >> 4);
    }

    static void copyReplay() {
        int n = recCount < REPLAY ? recCount : REPLAY;
        short[] r = new short[n * F];
        for (int k = 0; k < n; k++) {
            System.arraycopy(rec, (recCount - n + k) % REC * F, r, k * F, F);
        }
        pendingTarget = r;
        pendingCount = n;
    }

    public static void render() {
        int st = GameCanvas.currentState;
        Graphics g = GameCanvas.graphics;
        if (st == 62 && !interrupted && pendingCount > 0 && pendingTarget != null) {
            interrupted = true;
            repPos = 0;
        }
        if (st == 64 && interrupted) {
            if (repPos < pendingCount && (repPos < 8 || (GameCanvas.keyState[4] & 0x1030) == 0)) {
                scene((short[]) pendingTarget, repPos++ * F, true);
                if ((repPos & 8) != 0) {
                    GameCanvas.drawText(GameCanvas.texts[T_REPLAY], 110, 30, 3);
                }
                g.setClip(0, 0, 220, 176);
                return;
            }
            interrupted = autoRep = false;
            repPos = 0;
        }
        drawScene();
        if (st == 63) {
            GameCanvas.stepBanner(88, true);
        }
        g.setClip(0, 0, 220, 176);
    }

    public static void drawScene() {
        if (!loaded || entries == null) {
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
            scrollX += (902 - s[o] - camX - scrollX) / 3;
            scrollY += (446 - s[o + 1] - camY - scrollY) / 3;
        }
        TileMap.clampViewport();
        TileMap.renderView();
        int ox = scrollX - 792, oy = scrollY - 358;
        g.setClip(0, 20, 220, 136);
        if (s[o + 69] >= 0) {
            drawFrame(s[o + 69] + ox, s[o + 70] + oy, GameCanvas.tickCount / 2);
        }
        if (GameCanvas.modeBit == 16 && stageIndex == 0) {
            drawFrame(CX + 120 + ox, CY - 120 + oy, GameCanvas.tickCount / 2);
        }
        for (int k = 0; k < 23; k++) {
            order[k] = k;
        }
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
            sprite(g, c >> 6 & 3, c & 575, x, y, (n - 1) / 11);
            if ((c & 256) != 0) {
                drawIcon(x - 4, y - 27);
            }
        }
        g.setColor(0xffffff);
        for (int k = 0; k < 2; k++) {
            int x = (k == 0 ? GL : GR) + ox - 1, y = CY + oy;
            g.fillRect(x, y - POST - 1, 3, (POST << 1) + 3);
        }
        g.setClip(0, 0, 220, 176);
        hud(g, s, o);
    }

    static void sprite(Graphics g, int sheet, int f, int x, int y, int team) {
        Image[] a = teamImages == null ? null : teamImages[sheet];
        byte[] d = teamImageData == null ? null : teamImageData[sheet];
        if (a != null && a.length > 1) {
            Image m = a[(f & 63) % a.length];
            g.drawRegion(m, 0, 0, m.getWidth(), m.getHeight(), f >> 8, x, y, 33);
        } else if (a != null && d != null && d.length >= f * 4 + 4 && d[f * 4 + 2] != 0) {
            f <<= 2;
            g.drawRegion(a[0], d[f] & 255, d[f + 1] & 255, d[f + 2] & 255, d[f + 3] & 255, 0, x, y, 33);
        } else {
            g.setColor(sheet == 2 ? 0x30c030 : teamColors[team << 1]);
            g.fillRect(x - 4, y - 18, 8, 18);
        }
    }

    // Draws s at y 10, centred on x or right-aligned to it, with the score digits, or with the
    // font when s holds other characters or the digits are missing.
    static void num(String s, int x, boolean c) {
        Graphics g = GameCanvas.graphics;
        int n = s.length(), w = digits == null ? 0 : digits.getWidth() / 10, h = w == 0 ? 0 : digits.getHeight();
        for (int i = 0; i < n; i++) {
            if (w == 0 || "0123456789-:/".indexOf(s.charAt(i)) < 0) {
                GameCanvas.drawText(s, x, 10, c ? 3 : 10);
                return;
            }
        }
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
        int sec = ticks * 60 / tpm;
        num(mg == 32 ? round + 1 + "/" + roundCount : period > 3 ? pens(0) + "-" + pens(1) : scores[0] + "-" + scores[1], 44, true);
        num(mg == 32 ? totalScore + " " + GameCanvas.texts[27] : mg == 64 ? formatTime(bestTime)
                : mg > 0 ? GameCanvas.texts[206] + " " + (round / 2 + 1) : clock + (sec < 10 ? ":0" : ":") + sec, 214, false);
        if ((mg & 0xA0) != 0) {
            miniHud(g);
        }
        if (control >= 0 && entries[control].cmd != null) {
            GameCanvas.drawText(GameCanvas.modeBit == 16 && stageIndex < 7 ? GameCanvas.texts[417 + stageIndex] : entries[control].cmd.label, 4, 166, 6);
        }
        int rx = 168, ry = 158;
        g.setColor(0x2e7a2e);
        g.fillRect(rx, ry, 48, 16);
        for (int k = 22; k >= 0; k--) {
            int c = k == 0 ? 0 : s[o + k * 3 + 2];
            if (c >= 0) {
                g.setColor(k == 0 ? 0xffffff : teamColors[(k - 1) / 11 << 1]);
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
            g.drawImage(m[GameCanvas.tickCount / 2 % m.length], x, y, 20);
        } else {
            g.setColor(0x40a0ff);
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
        }
    }

    // ---- lifecycle ----

    static void release() {
        loaded = false;
        fieldImages = markerImages = teamImages = null;
        teamImageData = null;
        pendingTarget = null;
        pendingCount = 0;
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
        TileMap.releaseImages(true);
        release();
        currentMatch = null;
        interrupted = ended = autoRep = false;
        play = OVER;
        mode = -1;
        selectedUnit = null;
    }

    public static void setActive(boolean b) { }

    // The tutorial's "Restart stage".
    public static void save() {
        nextStage();
    }

    // A lesson read at stage 0 or 7 starts play without the kick-off; the last message read ends
    // the tutorial.
    public static void finishRound() {
        if (stageIndex > 7) {
            stop();
            GameCanvas.setState(5);
        } else if (play == KICKOFF) {
            startPlay();
        }
    }

    // Sets up the tutorial stage stageIndex and shows its lesson. Stages 0-2 are played without
    // opponents, 3 and 6 start with their kick-off, 5 with a corner.
    public static void nextStage() {
        int s = stageIndex;
        GameCanvas.tutorialStage = (short) s;
        clock = ticks = scores[0] = scores[1] = 0;
        mate = -1;
        refreshEntries();
        for (int i = 12; s < 3 && i < 22; i++) {
            entries[i].on = false;
        }
        kickOff(s == 3 || s == 6 ? 1 : 0, true);
        if (s == 5) {
            setPiece(10, 0, GR, TL);
            refresh(true);
        }
        GameCanvas.bandTextId = 400 + 2 * s;
        GameCanvas.startBanner(399 + 2 * s, 4);
    }

    public static void endGame() {
        stageIndex = 11;
        GameCanvas.tutorialStage = -1;
        GameCanvas.bandTextId = 424;
        GameCanvas.startBanner(415, 4);
    }

    // The tutorial's checks before play moves: a stage cleared or failed ends in a banner, and
    // play waits while one shows. Returns true when play must not move.
    static boolean lesson() {
        int s = stageIndex, r;
        if (play == GOAL) {
            if (timer < 40 || GameCanvas.bandTimer > 0) {
                return false;
            }
            r = kickTeam == me ? -1 : s == 2 || s == 5 || s == 7 ? 1 : 0;
        } else if (GameCanvas.bandTimer > 0 && play != KICKOFF || play == OVER) {
            if (GameCanvas.bandTimer == 0 && s < 8) {
                nextStage();
            }
            return true;
        } else {
            PageSet c = entries[control < 0 ? 0 : control];
            int o = owner < 0 ? -1 : entries[owner].team;
            r = s == 0 ? (control >= 0 && dist(c.x - (CX + 120 << 4), c.y - (CY - 120 << 4)) < 24 << 4 ? 1 : 0)
                    : s == 1 ? (o == me && mate >= 0 && mate != owner ? 1 : 0)
                    : s == 3 ? (o == me ? 1 : 0)
                    : s == 4 ? (bz > 0 && last >= 0 && entries[last].team == me && ux(me, bx) > HALF - BOXD && abs((by >> 4) - CY) < BOXW ? 1 : 0)
                    : s == 6 && clock >= 10 ? 1 : 0;
            if (o == me) {
                mate = owner;
            }
        }
        if (r == 0) {
            return false;
        }
        play = OVER;
        GameCanvas.startBanner(r > 0 ? 398 : 416, 2);
        return true;
    }

    // Scores the free kick round just played: base points for the distance, the angle and the
    // time taken to shoot, a bonus for the position, then the multipliers for the wall and the
    // keeper (as paintRoundResult shows them) and for the difficulty.
    public static void finish() {
        int[] c = roundConditions[round];
        distanceScore = hit ? (distance >> 8) * 40 : 0;
        angleScore = hit ? angle * 16 : 0;
        timeScore = hit && bestTime < 216 ? (216 - bestTime) * 2 : 0;
        baseScore = distanceScore + angleScore + timeScore;
        positionScore = hit ? position * 60 : 0;
        conditionScore = (baseScore + positionScore) * (c[2] == 1 ? c[3] == 1 ? 10 : 5 : c[3] == 1 ? 7 : 3) / 10;
        difficultyScore = conditionScore * (8 + 2 * GameCanvas.settingValues[2]) / 10;
        totalScore += difficultyScore;
    }

    public static String resultText() {
        return formatTime(bestTime);
    }

    // A time in frames (18 a second) as seconds with tenths.
    public static String formatTime(int t) {
        return t / 18 + "." + t % 18 * 10 / 18;
    }

    // A goal of a challenge record, already scored when it starts: p scored for team in minute
    // code. Kept like eventPlayers and eventData, counted per team in counters.
    public static void assignUnit(int team, Command p, byte code) {
        int n = counters[0] + counters[1];
        if (n < 5) {
            lineup[n] = p;
            lineupSlots[n << 1] = code;
            lineupSlots[(n << 1) + 1] = (byte) team;
            counters[team & 1]++;
        }
    }

    public static void applyExchange(Command c) {
        setTaker(c);
    }

    public static void applySubstitution(Command c) {
        setTaker(c);
    }

    public static void applyRotation(Command c) {
        setTaker(c);
    }

    static void setTaker(Command c) {
        for (int i = 0; i < 22; i++) {
            if (entries[i].cmd == c && entries[i].on) {
                taker = i;
                selectedUnit = c;
            }
        }
    }

    // Puts the chosen taker on the ball.
    public static void refresh(boolean b) {
        refreshEntries();
        if (b && play == RESTART && taker >= 0) {
            entries[taker].x = spotX;
            entries[taker].y = spotY;
        }
    }

    public static void setSubstitute(Command c) {
        if (c.partner != null) {
            GameCanvas.swapPlayers(c.number, c.partner.number);
            c.partner = null;
            refreshEntries();
        }
    }
}
