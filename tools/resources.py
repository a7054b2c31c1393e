#!/usr/bin/env python3
"""Writes placeholder versions of every resource file the game reads into src/main/resources/.

Each file is exactly as long as its furthest read. Offsets and lengths come from GameCanvas.java
and TileMap.java. Art is flat single-colour PNGs sized to the regions the code cuts from them,
padded with a tEXt chunk to the exact slot length. Run: python3 tools/resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def be16(v): return struct.pack('>H', v)
def be24(v): return struct.pack('>I', v)[1:]
def utf(s):  # readUTF format; Latin-1 text becomes UTF-8
    b = s.encode('utf-8')
    return be16(len(b)) + b


def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))


def png(w, h, pal, size, px=0, trns=None):
    """PNG of exactly `size` bytes, padded with a tEXt chunk before IEND. A flat colour (pal an int)
    is truecolour; otherwise the PNG is indexed 8-bit with PLTE as the first chunk after IHDR (the
    game patches palettes in place), px the index of every pixel or a function (x, y) -> index."""
    if isinstance(pal, int):   # truecolour: Sub filter on row 0, Up filter on the rest (all zero)
        ihdr, plte = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0), b''
        raw = b'\1' + be24(pal) + bytes(3 * w - 3) + (b'\2' + bytes(3 * w)) * (h - 1)
    else:
        ihdr, plte = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0), chunk(b'PLTE', b''.join(be24(c) for c in pal))
        if isinstance(px, int):
            raw = (b'\0' + bytes([px]) * w) * h
        else:
            raw = b''.join(b'\0' + bytes(px(x, y) for x in range(w)) for y in range(h))
    head = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + plte + (chunk(b'tRNS', bytes(trns)) if trns else b''))
    for n in range(180):   # vary level, strategy and empty stored blocks until the rest fits a tEXt
        c = zlib.compressobj(9 - n % 9, zlib.DEFLATED, 15, 9, n // 9 % 5)
        z = c.compress(raw) + b''.join(c.flush(zlib.Z_SYNC_FLUSH) for _ in range(n // 45))
        body = head + chunk(b'IDAT', z + c.flush())
        pad = size - len(body) - 12
        if pad == 0 or pad >= 14:
            if pad:
                body += chunk(b'tEXt', b'c\0' + b' ' * (pad - 14))
            return body + chunk(b'IEND', b'')
    raise ValueError('PNG %dx%d does not fit %d bytes' % (w, h, size))


def frames(n, w, h, k=None):
    """Frame table: n records x, y, w, h (unsigned bytes) of equal frames side by side."""
    return b''.join(bytes([(i % (k or n)) * w, 0, w, h]) for i in range(n))


def write(name, size, parts):
    """parts: (offset, bytes) pairs; the rest of the file stays zero."""
    buf = bytearray(size)
    for off, b in parts:
        assert off + len(b) <= size, (name, off, len(b))
        buf[off:off + len(b)] = b
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(buf)


# ---------------------------------------------------------------- random names (fixed LCG)
_seed = [2024]
def rnd(n):
    _seed[0] = (_seed[0] * 1103515245 + 12345) & 0x7fffffff
    return (_seed[0] >> 8) % n

SYL = ('ka lo ma ri ven dor al bra sel mon ta gor fen li ru sto ber ha ne vik or tam zu pel kir an so'
       ' del mar bo est lun gra tel is').split()
used = set()
def word(k, unique=True):
    while True:
        s = ''.join(SYL[rnd(len(SYL))] for _ in range(k)).capitalize()
        if not unique or s not in used:
            used.add(s)
            return s


# ---------------------------------------------------------------- texts (/1../6), Latin-1 only
TEXTS = r"""
0 ABOUT
1 1st leg
2 away goals
3 Back
4 Please wait
5 INFO
6 Home
7 Away
8 Draw
9 Build
10 MINIGAMES
11 You did not score in time.|Try again!
12 Time records
13 TIME UP!
14 Round
15 Angle
16 FREE KICKS
17 ROUND RESULT
18 Difficulty
19 Easy
20 Normal
21 Hard
22 Expert
23 Distance
24 Quit the game?|Your free kick series is saved.
25  m
26 New record:
27 pts
28 POINTS RECORD
29 Back to the main menu?|Your free kick series is saved.
30 POINTS RECORDS
31 Points
32 SCORE
33 BONUS
34 TOTAL
35 POSITION
36 WALL
37 Start a new free kick series.|The saved series will be deleted.
38 Yes
39 No
40 New series
41 Restart
42 Restart this game?|Your current score will be lost.
43 RESTART
44 Resume game
45 Time
46 You
47 FORMATION
48 LINE-UP
49 SPD
50 PAS
51 GK
52 TAC
53 STA
54 SHO
55 CLUBS
56 Legends
57 COMPETITIONS
58 the Northland Cup!
59 the Southland Cup!
60 the Eastland Cup!
61 the Westland Cup!
62 the Continental Trophy!
63 the World Trophy!
64 the World League!
65 the Northland League!
66 the Southland League!
67 the Eastland League!
68 the Westland League!
69 the National League!
70 the International Cup!
71 the National Cup!
72 the Champions Trophy!
73 the Grand Trophy!
74 Final
75 Relegation!|Your team goes down to Division 2.
76 Promotion!|Your team moves up to Division 1.
77 1st leg
78 2nd leg
79 Group stage
80 Congratulations! You have won
81 WELL DONE!
82 How do you want to control|your players?
83 CONTROLS
84 Assisted
85 Manual
86 Loading
87 Saving
88 Legend
89 NORTHLAND CUP
90 SOUTHLAND CUP
91 EASTLAND CUP
92 WESTLAND CUP
93 TOURNAMENT
94 CONTINENTAL TROPHY
95 WORLD TROPHY
96 CUP
97 All data has been reset.
98 Game saved.
99 Round
100 Thank you for playing!|Visit our website for more games.
101 Default
102 This is a demo version.|Only some teams are available.
103 Info
104 Difficulty
105 Easy
106 Normal
107 Hard
108 Expert
109 Division
110 Drawing the next round...
111 Speed
112 Your team has beaten every opponent.|You are the champion!
113 Passing
114 Goalkeeping
115 OPPONENT
116 NAME
117 PLAYER
118 Tackling
119 Reset
120 Stamina
121 Shooting
122 Spare points
123 RESET DATA
124 EXIT
125 Quit the game?*|The current match will be lost.*|Your competition is saved.
126 Extra time
127 TEAM
128 The classic shape.|Solid in every line.
129 Three forwards press|high up the pitch.
130 A crowded midfield|with two strikers.
131 A packed midfield|and one striker.
132 Five at the back.|Hard to break down.
133 All-out attack with|three forwards.
134 Very defensive.|Wait for the counter.
135 Four forwards.|Risky but exciting.
136 Four strikers and|a thin defence.
137 Six in midfield to|keep the ball.
138 Attack
139 Defence
140 DEMO
141 TROPHIES
142 Match length
143 GAME MODES
144 QUICK MATCH
145 FRIENDLY
146 CUP
147 LEAGUE
148 PROMOTION LEAGUE
149 TOURNAMENTS
150 TRAINING MATCH
151 TUTORIAL
152 FREE KICKS
153 PENALTIES
154 TIME TRIAL
155 MY TEAM
156 CHALLENGES
157 Save
158 MATCH SETUP
159 Buy the full version now?
160 BUY
161 Get the full version with all|teams and competitions!
162 MORE GAMES
163 Discover more games|on our website.
164 Expert difficulty unlocked!|Choose it in the options.
165 GOALS
166 og
167 Group
168 Groups
169 HELP
170 Press 5 or fire when you|do not have the ball.
171 Press 0 when you do not|have the ball.
172 Aim with the arrow keys,|then press 5.
173 Press * for a high ball.
174 Press # to play the ball|into space.
175 Hold # and aim with|the arrow keys.
176 Press # to aim, 5 to shoot.
177 Press 0 when the keeper|is near the ball.
178 Arrow keys or 2, 4, 6, 8.|1, 3, 7, 9 move diagonally.
179 Hold 0 while moving.
180 Press the menu key.
181 Press the right soft key.
182 Press the right soft key|or the clear key.
183 Press 5 near the goal|to shoot.
184 Hold 5 to build power,|release it to shoot.
185 Press 5 when the ball|is in the air.
186 Press 5 or fire to pass to|the nearest team-mate.
187 Tap a direction key twice|while dribbling.
188 Press 5 as the ball drops.
189 Press * when you do not|have the ball.
190 Arrow keys aim, 5 throws.
191 Move
192 Pass
193 Shoot
194 Lob
195 Through ball
196 Sprint
197 Tackle
198 Slide tackle
199 Switch player
200 Header
201 Cross
202 Volley
203 Skill move
204 Keeper rush
205 Free kick
206 Penalty
207 Throw-in
208 Pause
209 Jump straight into a match|between two random teams.
210 Pick any two teams, the kits|and the pitch, then play|a single match.
211 A knockout cup. Win every|round to lift the trophy.|Draws go to extra time.
212 Play every team in the league.|A win is worth 3 points,|a draw 1 point.
213 Two divisions of 16 teams.|Finish in the top two of|Division 2 to go up.
214 A group stage followed by|knockout rounds. The best two|of each group go through.
215 Practise against a team of|your choice. Nothing is saved.
216 Learn the controls step|by step in short lessons.
217 Score from free kicks at|different distances and angles.
218 Points depend on distance,|angle, time and difficulty.
219 A penalty shoot-out against|the team of your choice.
220 Score as fast as you can|against a full team.
221 Beat the best times to enter|the record table.
222 Build your own team, train|your players and beat|32 opponents.
223 Spread the points over the|six skills of each player.|Rename players as you like.
224 20 match situations to solve.|Each one unlocks the next.
225 Auto replay
226 The player with the ball is|marked. Press the menu key to|pause. Team changes are made|when play stops.
227 Booked: one more yellow|card means a red card.
228 Sent off: misses the rest|of the match.
229 Injured: should be|substituted.
230 With Markers on, these|are shown in a match:
231 The player you control.
232 Where the ball will land.
233 The match
234 Player status
235 Markers
236 INFORMATION
237 Credits
238 Version
239 LANGUAGE
240 English
241 German
242 French
243 Spanish
244 Italian
245 Portuguese
246 Off
247 On
248 No
249 Yes
250 WORLD LEAGUE
251 NORTHLAND
252 SOUTHLAND
253 EASTLAND
254 WESTLAND
255 NATIONAL LEAGUE
256 LEAGUE
257 TABLE
258 D
259 A
260 +/-
261 F
262 L
263 Pts
264 W
265 Continue
266 Loading...
267 EXTRAS
268 MAIN MENU
269 STATISTICS
270 FIXTURES
271 RESULT
272 PRE-MATCH
273 3 min
274 5 min
275 10 min
276 CHALLENGE
277 A hard away game.
278 A local derby.
279 A cup final.
280 FAILED!
281 SUCCESS!
282 You have little time.
283 You have some time.
284 You have plenty of time.
285 Win the match.
286 Win and score at least 2 goals.
287 Win and score at least 3 goals.
288 Win and score at least 4 goals.
289 Win by 3 goals or more.
290 Your opponents have the edge.
291 Both teams start level.
292 Nations
293 NATIONS
294 Start a new competition.|The saved one will be deleted.
295 New cup
296 New team
297 New league
298 New tournament
299 OK
300 Play match
301 Next season
302 Automatic in this mode.
303 Substitutes
304 Captain
305 Opponents
306 OPTIONS
307 PAUSE
308 Half time
309 pens
310 Start match
311 Rematch
312 CB
313 WF
314 DM
315 GK
316 AM
317 FB
318 CM
319 ST
320 Play again
321 NEW TEAM
322 Attacking
323 Balanced
324 Defensive
325 From scratch
326 Press any key
327 pens
328 Replay
329 Goal!
330 All trophies, records and saved|games will be deleted. Sure?
331 Resume match
332 Resume training
333 Resume tutorial
334 Back to the main menu?*|The current match will be lost.*|Your competition is saved.
335 TOP SCORERS
336 CUP
337 CHOOSE PLAYER
338 LEAGUE
339 OPPONENT
340 YOUR TEAM
341 KITS
342 Home kit
343 Away kit
344 PLAY
345 Next
346 Restart stage
347 SOUND
348 Pitch
349 Classic
350 Striped
351 Dry
352 Chequered
353 Winter
354 Sunny
355 Rain
356 Snow
357 INTERNATIONAL CUP
358 International Cup
359 NATIONAL CUP
360 National Cup
361 Home
362 Away
363 Draw
364 Change teams
365 Random
366 Fixed
367 Referee
368 Crowd
369 Weather
370 Wind
371 Stadium
372 TRAINING
373 HALF TIME
374 Second half
375 FULL TIME
376 Possession
377 Shots
378 On target
379 Corners
380 Tackles
381 Saves
382 Kick-off
383 Free kick
384 Corner kick
385 Throw-in
386 Goal kick
387 Penalty
388 Offside
389 Foul
390 Yellow card
391 Red card
392 Injury
393 Substitution
394 Extra time
395 Penalty shoot-out
396 Fouls
397 Try again
398 STAGE CLEAR!
399 Lesson 1: Moving
400 Use the arrow keys to run|with your player.
401 Lesson 2: Passing
402 Press 5 to pass the ball|to a team-mate.
403 Lesson 3: Shooting
404 Face the goal and|press 5 to shoot.
405 Lesson 4: Tackling
406 Press 5 near an opponent|to win the ball.
407 Lesson 5: Crossing
408 Run down the wing and|press 5 to cross.
409 Lesson 6: Set pieces
410 Aim with the arrow keys|and press 5.
411 Lesson 7: Defending
412 Your player nearest the|ball is the one you move.
413 Lesson 8: Full match
414 Put it all together:|score first to win!
415 Well done!
416 Try again.
417 Run to the marked area.
418 Pass to a team-mate.
419 Score a goal.
420 Win the ball back.
421 Cross into the box.
422 Score from the corner.
423 Keep a clean sheet.
424 The tutorial is complete.
425 Lesson
426 Goal!
427 CHAMPIONS TROPHY
428 GRAND TROPHY
429 Choose kits
430 Version
431 Control mode
432 Easy
433 Pro
434 Time trial unlocked!|Find it in the minigames.
435 FINISHED!
"""
TEXT = {}
for line in TEXTS.strip('\n').split('\n'):
    n, s = line.split(' ', 1)
    TEXT[int(n)] = s
assert sorted(TEXT) == list(range(436))
# The language names (texts 240..245) in the language of each file /1../6.
LANGS = ['English German French Spanish Italian Portuguese',
         'Englisch Deutsch Französisch Spanisch Italienisch Portugiesisch',
         'Anglais Allemand Français Espagnol Italien Portugais',
         'Inglés Alemán Francés Español Italiano Portugués',
         'Inglese Tedesco Francese Spagnolo Italiano Portoghese',
         'Inglês Alemão Francês Espanhol Italiano Português']

# /x: 18 legend lines, shown under the headings /y[44..61]. /y: credits rows (see aboutRows).
LEGEND = [('GK', 'Goalkeeper'), ('CB', 'Centre back'), ('FB', 'Full back'), ('DM', 'Defensive midfielder'),
          ('CM', 'Central midfielder'), ('AM', 'Attacking midfielder'), ('WF', 'Winger'), ('ST', 'Striker'),
          ('SPD', 'Speed'), ('SHO', 'Shooting'), ('PAS', 'Passing'), ('TAC', 'Tackling'), ('STA', 'Stamina'),
          ('GK skill', 'Goalkeeping'), ('Yellow', 'Booked player'), ('Red', 'Sent-off player'),
          ('(Q)', 'Team that goes through'), ('og', 'Own goal')]
CREDITS = {0: 'Mara Lindqvist', 1: 'Tom Aldous', 2: 'Programming', 3: 'Piet Verhoef', 4: 'Graphics',
           5: 'Lena Okafor', 6: 'Testing', 7: 'Rui Santos', 8: 'Ada Brenner', 9: 'Jon Keel', 10: 'Ivo Marek',
           11: 'Localisation', 12: 'Claire Dumont', 13: 'Hans Vogt', 14: 'Lucía Peña', 15: 'Producer',
           16: 'Nils Berg', 17: 'Sound', 18: 'Owen Hale', 19: 'Special thanks', 20: 'Our families',
           21: 'All our players', 22: '(c) 2024 Halftime Studio', 23: 'All rights reserved.',
           25: 'Game design'}
DISCLAIMER = ('This game is a work of fiction. All teams, players and competitions are invented. '
              'Any resemblance to real teams or persons is coincidental.')

# ---------------------------------------------------------------- fonts (/0)
# Small font: 127 glyphs (printable ASCII without '|', plus Latin-1 letters), 5x8 cells, 16 a row.
SMALL = (''.join(chr(c) for c in range(0x21, 0x7f) if c != 0x7c) + '°¿ÄÅÇÉÑÖØÜÀÈ'
         + 'àáâäåçèéêëíîñóôöøúüùßã')
# Big/title font: 60 glyphs, 8x11 cells, 10 a row: capitals, digits, punctuation.
BIG = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.,-:\'/()+&*"%ÄÅÇÉÈÑÖØÜ'
# Name-entry alphabet (/m 2326): space first; every char is in the big font.
ALPHA = ' ABCDEFGHIJKLMNOPQRSTUVWXYZ-.\'ÄÅÇÉÈÑÖØÜ0123456789!?&/()+'
assert len(SMALL) == 127 and len(BIG) == 60 and len(ALPHA) == 56 and set(ALPHA) <= set(BIG) | {' '}


def font_table(n, w, h, cols):
    return b''.join(bytes([g % cols * w, g // cols * h, w, h]) for g in range(n))


# ---------------------------------------------------------------- sounds (Navigator, /0 4221)
def wav(notes):
    """8-bit mono PCM 8000 Hz WAV; notes are (frequency Hz, milliseconds) square-wave tones."""
    data = b''
    for f, ms in notes:
        n = 8 * ms
        data += bytes(128 + (40 if (i * f * 2 // 8000) % 2 else -40) * (n - i) // n * (f > 0) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)

SOUNDS = [[(880, 100)], [(440, 100)], [(330, 100)], [(660, 100)], [(220, 120)], [(2000, 100), (0, 30), (2000, 120)],
          [(520, 150)], [(390, 150)], [(523, 80), (659, 80), (784, 120)], [(392, 90), (330, 90), (262, 110)],
          [(523, 70), (523, 70), (784, 150)]]  # 0 menu, 5 whistle, 8 win, 9 loss, 10 fanfare


# ---------------------------------------------------------------- kits
KITS = [(0xD02020, 0xFFFFFF), (0x2040C0, 0xFFFFFF), (0xF0F0F0, 0x202020), (0xF0D020, 0x2040C0),
        (0x20A040, 0xFFFFFF), (0x202020, 0xF0F0F0), (0xF08020, 0x202020), (0x60B0F0, 0x102060)]
def dark(c): return (c >> 1) & 0x7F7F7F
def kit_colours(k):
    """11 kit colours: shirt, sleeves, shorts, socks, their dark shades, number, light shirt, trim."""
    s, p = KITS[k]
    num = 0x202020 if s in (0xF0F0F0, 0xF0D020) else 0xFFFFFF
    return b''.join(be24(c) for c in (s, s, p, s, dark(s), dark(s), dark(p), dark(s), num, s | 0x404040, p))


# ---------------------------------------------------------------- formations (/r)
SHAPES = [(4, 4, 2), (4, 3, 3), (3, 5, 2), (4, 5, 1), (5, 3, 2), (3, 4, 3), (5, 4, 1), (4, 2, 4), (3, 3, 4), (3, 6, 1)]
def posbit(line, n, i):  # 0 GK, 1 CB, 2 FB, 3 DM, 4 CM, 5 AM, 6 WF, 7 ST
    outer = i in (0, n - 1)
    if line == 0:
        return 2 if n >= 4 and outer else 1
    if line == 1:
        return 5 if n >= 4 and outer else 3 if n >= 5 and i == n // 2 else 4
    return 6 if n >= 3 and outer else 7

def formation(g, v):
    """(x, y, posbit) for outfield slots 1..10, defence first; x < 0 is the own goal side."""
    out = []
    for line, n in enumerate(SHAPES[g]):
        for i in range(n):
            step = min(60, 180 // max(n - 1, 1)) * (4 - v) // 4
            out.append((-85 + 60 * line + 12 * v, (2 * i - (n - 1)) * step // 2, posbit(line, n, i)))
    return out

FORMS = [formation(g, v) for g in range(10) for v in range(2)]
R = bytes(b for s in SHAPES for b in s + (2,))
R += b''.join(b''.join(struct.pack('bbb', *t) for t in f) + b'\0\0' for f in FORMS)

# ---------------------------------------------------------------- teams (/o) and players (/p)
SEC = {0: 0, 1: 4, 2: 2, 3: 16, 4: 40, 5: 80, 6: 160, 7: 64}      # second-position masks
ROLE = {0: (-4, -5, -3, -3, -2, 2), 1: (0, -2, 0, 2, 1, -8), 3: (0, 0, 2, 0, 1, -8), 6: (1, 2, 0, -2, 0, -8)}
BENCH = [0, 1, 4, 5, 7]
P = bytearray()
O = bytearray()
teams = []          # (offset, strength)


def add_team(name, short, tier, form):
    squad = [0] + [t[2] for t in FORMS[form]] + BENCH
    offs, totals = [], [0] * 5
    for b in squad:
        role = ROLE[0 if b == 0 else 1 if b < 3 else 3 if b < 6 else 6]
        st = [max(1, min(15, tier + role[s] + rnd(3) - 1)) for s in range(6)]
        for s in range(5):
            totals[s] += st[s]
        k = rnd(3)
        nm = word(2 + (k == 0), False).upper()
        if rnd(6) == 0:
            nm = nm.replace('O', 'Ö', 1).replace('U', 'Ü', 1).replace('E', 'É', 1)
        if k == 1:
            nm = 'ABCDEFGHIJKLMNOPRSTVW'[rnd(21)] + '. ' + nm
        offs.append(len(P))
        P.extend(be24(sum(v << 4 * s for s, v in enumerate(st))) + bytes([b << 4 | rnd(4), SEC[b]]) + utf(nm))
    k0 = len(teams) % 8
    k1 = (k0 + 1 + rnd(7)) % 8
    rating = sum(min(15, t // 16) << 4 * a for a, t in enumerate(totals))
    off = len(O)
    O.extend(bytes([len(teams)]) + kit_colours(k0) + kit_colours(k1) + bytes(45) + bytes([form >> 1 << 2 | form & 1])
             + be24(rating) + b''.join(be16(o) for o in offs) + bytes([k0 | k1 << 4]) + utf(name) + utf(short))
    teams.append((off, tier))
    return off


CLUB = ['{} FC', '{} United', 'Real {}', 'Sporting {}', 'AC {}', '{} Rovers', '{} City', '{} Athletic',
        'Dynamo {}', '{} Wanderers']
nation_names = [word(2) + ('ia', 'land', 'or', 'ica', 'ania')[rnd(5)] for _ in range(32)]
nations = [add_team(n, n[:3].upper(), 13 - i // 4, rnd(20)) for i, n in enumerate(nation_names)]
regions = []
for r in range(4):
    towns = [word(2) for _ in range(20)]
    regions.append([add_team(CLUB[rnd(10)].format(t), t[:3].upper(), 12 - i * 7 // 19, rnd(20))
                    for i, t in enumerate(towns)])
legends = [add_team(n + ' Legends', 'L' + n[:2].upper(), 14 - i // 8, rnd(20)) for i, n in enumerate(nation_names[:16])]
all_stars = add_team('All Stars', 'ALL', 10, 0)
dream = add_team('Dream Team', 'DRM', 6, 0)
assert len(O) <= 23292 and len(P) <= 32766, (len(O), len(P))

# ---------------------------------------------------------------- /m: list block, thresholds, presets, stages
def lst(words, twice=False):
    body = b''.join(be16(w) for w in words)
    return bytes([len(words)]) + body + (body if twice else b'')

clubs64 = [t for reg in regions for t in reg[:16]]
strength = dict(teams)
appendix = sorted([t for reg in regions for t in reg[4:12]], key=lambda t: -strength[t])   # 32, hardest first
LISTS = [lst(nations, True)] + [lst(regions[r], True) for r in range(4)] + [lst(legends),
         lst(clubs64) + b''.join(be16(t) for t in appendix), lst([all_stars, dream]),
         lst([t for reg in regions for t in reg[:4]], True), lst([]), lst([])]
block, offsets = b'', []
for l in LISTS:
    offsets.append(len(block))
    block += l
assert len(block) <= 919

ROLEVEC = {0: [3, 2, 3, 3, 4, 9], 1: [5, 3, 4, 8, 6, 2], 3: [6, 5, 8, 5, 7, 2], 6: [8, 8, 5, 3, 6, 1]}
presets = b''
for p, (up, down) in enumerate([((0, 1), (3,)), ((), ()), ((3, 4), (1,))]):   # attacking, balanced, defensive
    squad = [[v + (s in up) - (s in down) if s < 5 else v for s, v in
              enumerate(ROLEVEC[0 if b == 0 else 1 if b < 3 else 3 if b < 6 else 6])]
             for b in [0] + [t[2] for t in FORMS[0]] + BENCH]
    i = 0
    while sum(map(sum, squad)) != 540:          # the same 540 points a team from scratch gets
        d = 1 if sum(map(sum, squad)) < 540 else -1
        squad[i // 6 % 16][i % 6] += d
        i += 7
    presets += b''.join(be24(sum(v << 4 * s for s, v in enumerate(st))) for st in squad)
THRESH = bytes(16 * (k + 1) for k in range(15)) * 5     # rating = team total // 16, as in /o

# 20 records: your team, opponent (stronger each stage), bonus, time (minutes), goal, then the
# goals already scored as (player 0..31, minute): bonus 1 starts 0-1, bonus 2 starts 1-1.
stages = b''
ranked = sorted(clubs64 + nations, key=lambda t: strength[t])
for k in range(20):
    a, b = clubs64[k * 3], ranked[18 + k * 4]
    bonus, goal = k % 4, k // 4
    units = [(26, 30 + k)] if bonus == 1 else [(10, 20 + k), (26, 50 + k)] if bonus == 2 else []
    own, opp = bonus == 2, bonus in (1, 2)                     # goals to score, and the time for them
    need = opp + 3 - own if goal == 4 else max(goal + 1 - own if goal else 0, opp + 1 - own)
    time = 1 if need < 2 and k > 3 else 3 if need < 3 else 5
    stages += be16(a) + be16(ranked[19 + k * 4] if a == b else b) + bytes([bonus, time, goal, len(units)])
    stages += b''.join(bytes(u) for u in units)
assert len(stages) <= 198

# ---------------------------------------------------------------- /w: pitch tiles and map
# Lines match GameState: goal lines x 72 and 1512 (tile centres of columns 4 and 94), touchlines
# y 64 and 624 (top edges of rows 4 and 39), halfway x 792 (column 49), penalty boxes 176 deep and
# y 152..536 (columns 15 and 83, rows 9 and 33, tile centres), goals around y 344 (row 21).
W, H = 99, 43
idx, tr = bytearray([255]) * (W * H), bytearray(W * H)
def put(c, r, tile, t=0):
    idx[c + W * r], tr[c + W * r] = tile, t
for c in range(5, 94):
    put(c, 4, 1)
    put(c, 39, 1)
for r in range(5, 39):
    put(4, r, 0)
    put(94, r, 0)
    put(49, r, 0)
for r in range(10, 33):
    put(15, r, 0)
    put(83, r, 0)
for c in list(range(5, 15)) + list(range(84, 94)):
    put(c, 9, 0, 5)
    put(c, 33, 0, 5)
for c, r, tile, t in [(4, 4, 2, 0), (94, 4, 2, 2), (4, 39, 3, 0), (94, 39, 3, 2), (49, 4, 4, 0),
                      (15, 9, 5, 2), (15, 33, 5, 3), (83, 9, 5, 0), (83, 33, 5, 1),
                      (4, 9, 6, 0), (4, 33, 6, 0), (94, 9, 6, 2), (94, 33, 6, 2)]:
    put(c, r, tile, t)
for r in range(19, 24):                            # goal nets behind both goal lines
    put(3, r, 7)
    put(95, r, 7)


def tile_px(x, y):
    """Tile sheet 16x128, one 16x16 tile a row: 0 line down the middle, 1 line along the top edge,
    2 top-left pitch corner, 3 bottom-left pitch corner, 4 halfway line meeting the touchline,
    5 corner of two middle lines (right and down), 6 T of middle lines (down and right), 7 net.
    Index 0 is white, 1 grey, 2 transparent; transforms (Sprite TRANS_*) turn them as needed."""
    t, y = y // 16, y % 16
    v, hm, top = x in (7, 8), y in (7, 8), y < 2
    on = [v, top, (top and x >= 7) or v, top and x >= 7, top or v, (hm and x >= 7) or (v and y >= 7),
          v or (hm and x >= 7), True][t]
    return (1 if t == 7 else 0) if on else 2


# ---------------------------------------------------------------- match sprites (GameState)
# Player sheet (/q 854): 36 frames 12x16, frame 4*facing + step (facing 0 right, then clockwise;
# step 0 stands, 1..3 run), then 32 kick, 33 on the ground, 34 arms up, 35 throw-in. Palette: 0
# transparent, 1 skin, 2..12 the 11 kit colours (cutFrames patches them). Template letters:
# . clear, s skin, S shirt, L sleeve, P shorts, K sock, h hair (dark shirt), k boot (dark sock), N number.
PIX = {'.': 0, 's': 1, 'S': 2, 'L': 3, 'P': 4, 'K': 5, 'h': 6, 'd': 7, 'p': 8, 'k': 9, 'N': 10}
TOP = {'front': ['............', '.....hh.....', '....hhhh....', '....ssss....', '.....ss.....', '...LSSSSL...',
                 '..LSSSSSSL..', '..sSSSSSSs..', '..sSSSSSSs..', '...SSSSSS...', '...PPPPPP...'],
       'back': ['............', '.....hh.....', '....hhhh....', '....hhhh....', '.....ss.....', '...LSSSSL...',
                '..LSSNNSSL..', '..sSSNNSSs..', '..sSSNNSSs..', '...SSSSSS...', '...PPPPPP...'],
       'side': ['............', '.....hhh....', '....hhhss...', '....hhsss...', '.....sss....', '.....SSS....',
                '....SSLSS...', '....SSLSS...', '....SSsSS...', '....SSSSS...', '....PPPPP...'],
       'up': ['..s......s..', '..s..hh..s..', '..L.hhhh.L..', '..L.ssss.L..', '..LL.ss.LL..', '...LSSSSL...',
              '...SSSSSS...', '...SSSSSS...', '...SSSSSS...', '...SSSSSS...', '...PPPPPP...']}
LEGS = {('front', 0): ['...PP..PP...', '...ss..ss...', '...KK..KK...', '...KK..KK...', '...kk..kk...'],
        ('front', 1): ['...PP..PP...', '...ss..ss...', '...KK..KK...', '...kk..KK...', '.......kk...'],
        ('front', 3): ['...PP..PP...', '...ss..ss...', '...KK..KK...', '...KK..kk...', '...kk.......'],
        ('side', 0): ['....PP.PP...', '....ss.ss...', '....KK.KK...', '....KK.KK...', '....kk.kkk..'],
        ('side', 1): ['...PP...PP..', '...ss...ss..', '..KK.....KK.', '..KK.....KK.', '.kk......kkk'],
        ('side', 3): ['....PP.PP...', '....s..ss...', '...KK..KK...', '...KK...KK..', '..kk....kkk.'],
        ('side', 4): ['....PP.PPP..', '....ss..sss.', '....KK...KKK', '....KK......', '....kk......']}
LYING = ['............'] * 9 + ['hh..........', 'hssSSSSPPKKk', 'hssLSSSPPKKk', '..s.....s...'] + ['............'] * 3


def figure(view, step, mirror=False, width=12):
    legs = LEGS.get((('side' if view == 'side' else 'front'), step), LEGS[('side' if view == 'side' else 'front'), 0])
    rows = LYING if view == 'lying' else TOP[view] + legs
    rows = [r[::-1] if mirror else r for r in rows]
    return [[PIX[c] for c in r[:width]] for r in rows]


def view_of(d):
    return {0: ('side', False), 4: ('side', True)}.get(d, ('front' if d < 4 else 'back', d in (3, 5)))


def sheet(figs):
    """Glue equal frames side by side into one px function."""
    w = len(figs[0][0])
    return lambda x, y: figs[x // w][y][x % w]


def player_sheet():
    figs = []
    for d in range(8):
        v, m = view_of(d)
        figs += [figure(v, step, m) for step in range(4)]
    return figs + [figure('side', 4), figure('lying', 0), figure('up', 0), figure('up', 0)]


def keeper_sheet():
    """22 frames 11x16: 2*facing + step (0 stand, 1 run), 16/17 diving, 18 holding the ball."""
    figs = []
    for d in range(8):
        v, m = view_of(d)
        figs += [figure(v, 0, m, 11), figure(v, 1, m, 11)]
    hold = figure('front', 0, False, 11)
    for y, x in ((7, 4), (7, 5), (7, 6), (8, 4), (8, 5), (8, 6)):
        hold[y][x] = 11
    return figs + [figure('lying', 0, False, 11), figure('lying', 0, True, 11), hold] + [figs[4]] * 3


# Keeper colours: clear, skin, green shirt, green sleeve, black shorts, green socks, hair,
# (unused), (unused), black boots, white number, white ball.
KEEPER = [0x000000, 0xF0C8A0, 0x30B040, 0x30B040, 0x202020, 0x30B040, 0x503018, 0, 0, 0x101010, 0xFFFFFF, 0xFFFFFF]
# Arrow markers (/v 6353): 6 frames 8x8 of a bobbing down arrow; 0 clear, 1 the marker colour.
ARROW = ['11111111', '.111111.', '..1111..', '...11...']
def marker_px(x, y):
    r = y - (0, 1, 2, 3, 2, 1)[x // 8]
    return 1 if 0 <= r < 4 and ARROW[r][x % 8] == '1' else 0
# Score digits (/v 0): 10 cells 6x9 of 5x7 figures; 0 clear, 1 white.
DIGITS = ['01110 10001 10011 10101 11001 10001 01110', '00100 01100 00100 00100 00100 00100 01110',
          '01110 10001 00001 00110 01000 10000 11111', '11111 00010 00100 00010 00001 10001 01110',
          '00010 00110 01010 10010 11111 00010 00010', '11111 10000 11110 00001 00001 10001 01110',
          '00110 01000 10000 11110 10001 10001 01110', '11111 00001 00010 00100 01000 01000 01000',
          '01110 10001 10001 01110 10001 10001 01110', '01110 10001 10001 01111 00001 00010 01100']
def digit_px(x, y):
    r, c = y - 1, x % 6
    return 1 if 0 <= r < 7 and c < 5 and DIGITS[x // 6].split()[r][c] == '1' else 0


# ---------------------------------------------------------------- write the files
def main():
    os.makedirs(OUT, exist_ok=True)
    grey, gold = 0x999999, 0xC8A040
    for i in range(6):
        t = dict(TEXT)
        t.update({240 + k: n for k, n in enumerate(LANGS[i].split())})
        data = b''.join(utf(t[n]) for n in range(436))
        write(str(i + 1), len(data), [(0, data)])
    x = b''.join(utf(l) for _, l in LEGEND)
    write('x', len(x), [(0, x)])
    y = b''.join(utf(LEGEND[n - 44][0] if n >= 44 else CREDITS.get(n, '')) for n in range(62))
    write('y', len(y), [(0, y)])
    write('disclaimer', len(DISCLAIMER), [(0, DISCLAIMER.encode('ascii'))])

    snd, table = b'', b''
    for s in SOUNDS:
        w = wav(s)
        table += be16(1 + 4 * len(SOUNDS) + len(snd)) + be16(len(w))
        snd += w
    sound_block = bytes([len(SOUNDS)]) + table + snd
    assert len(sound_block) <= 23864
    write('0', 4221 + 50242, [
        (0, png(100, 21, 0xFFFFFF, 323)), (323, png(100, 21, 0x3060C0, 324)),   # splash logos (loader missing)
        (647, SMALL.encode('latin-1')), (774, font_table(127, 5, 8, 16)), (1282, png(80, 64, 0xE0E0E0, 1057)),
        (2795, BIG.encode('latin-1')), (2855, font_table(60, 8, 11, 10)), (3095, png(80, 66, 0xFFFFFF, 910)),
        (4221, sound_block), (4221 + 23864, png(220, 176, 0x203060, 26378))])

    j = [(0, 100, 9, 6), (100, 152, 16, 6), (252, 145, 50, 11), (397, 120, 13, 12), (517, 135, 10, 12),
         (652, 104, 13, 12), (756, 115, 10, 12), (871, 103, 13, 12), (974, 116, 10, 12), (1090, 95, 11, 15),
         (1185, 123, 11, 15), (1308, 178, 8, 15)]
    write('j', 1486, [(o, png(w, h, grey, n)) for o, n, w, h in j])

    pics = [(3023, 1440), (4463, 1270), (5733, 1052), (6785, 1468), (8253, 851), (9104, 1272), (10376, 926),
            (11302, 1088), (12390, 1161), (16646, 1251), (17897, 1535), (19432, 2316)]
    write('k', 21960, [(0, png(57, 170, 0x2E8B3A, 2750)), (2750, png(75, 44, 0x335533, 184)),
                       (2934, png(30, 10, 0x444444, 89)), (13551, png(39, 220, gold, 1839)),
                       (15390, png(69, 140, gold, 1256)), (21748, png(80, 80, 0x666666, 212))]
          + [(o, png(80, 80, gold, n)) for o, n in pics])
    write('l', 811, [(0, png(12, 12, grey, 111)), (111, png(38, 25, 0x2E8B3A, 149)),
                     (260, png(35, 7, 0xFFDD00, 180)), (640, png(57, 50, 0x335533, 171))])
    write('m', 2580, [(0, b''.join(be16(o) for o in offsets)), (22, png(30, 192, 0x4060A0, 1166)),
                      (1188, block), (2107, THRESH + presets), (2326, ALPHA.encode('latin-1')), (2382, stages)])
    write('n', 20739, [(0, png(15, 9 * len(teams), 0xC04040, 14945)), (14945, png(64, 16, 0xF08020, 5794))])
    write('o', 23292, [(0, bytes(O))])
    write('p', 32766, [(0, bytes(P))])
    skin = [0x000000, 0xF0C8A0, 0x603010, 0xFFFFFF, 0x404040]
    write('q', 32167, [(0, png(18, 168, skin + [0x888888] * 11, 632, 5)),       # kit strip: 6 frames 18x28
                       (632, png(15, 22, skin[:3] + [0x888888] * 9, 222, 3)),   # kit still
                       (854, png(432, 16, skin[:2] + [0x888888] * 11, 30995, sheet(player_sheet()), [0]))])  # 36 frames 12x16
    write('r', 808, [(0, R)])
    write('v', 15287, [(0, png(60, 9, [0, 0xFFFFFF], 1622, digit_px, [0])),       # score digits 10 x 6x9
                       (1622, png(242, 11, 0xDDDDDD, 4643)), (6265, frames(22, 11, 11)),
                       (6353, png(48, 8, [0x000000, 0xFFDD00], 2091, marker_px, [0])), (8444, be24(0xFF4040) + be24(0x40A0FF)),
                       (8450, frames(10, 8, 8, 6)), (8490, png(242, 16, KEEPER, 6661, sheet(keeper_sheet()), [0])),
                       (15151, frames(22, 11, 16)), (15239, b''.join(be24(a) + be24(b) for a, b in KITS))])
    write('w', 38599, [(0, png(16, 128, [0xFFFFFF, 0xB0B0B0, 0], 5290, tile_px, [255, 255, 0])),
                       (5290, bytes(idx)), (9547, bytes(tr)), (36233, png(64, 16, 0x2E8B3A, 788)),
                       (37021, png(64, 16, 0x3A9A40, 751)), (37772, png(64, 16, 0x4A8A30, 827))])


if __name__ == '__main__':
    main()
