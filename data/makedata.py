#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: idx.all, bin.all, Levels.bin, Languages.bin.

Run from anywhere: python3 data/makedata.py. All numbers are big-endian as DataInputStream reads
them; "fixed" values are 16.16 (65536 = 1.0), world units are 16.16 too. No art is written: every
PNG named in idx.all is missing, so BaseScreen.loadResources makes a blank image of the given size.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
U = 65536  # one world unit / 1.0 in 16.16


class W:
    """Big-endian writer with the DataOutputStream methods the readers need."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>b', v); return self
    def ubyte(self, v): self.b += struct.pack('>B', v); return self
    def bool(self, v): return self.ubyte(1 if v else 0)
    def short(self, v): self.b += struct.pack('>h', v); return self
    def int(self, v): self.b += struct.pack('>i', v); return self

    def utf(self, s):
        # Java modified UTF-8: per UTF-16 unit, NUL as 2 bytes, no 4-byte forms.
        out = bytearray()
        for u in struct.unpack('>%dH' % (len(s.encode('utf-16-be')) // 2), s.encode('utf-16-be')):
            if 0 < u < 0x80:
                out.append(u)
            elif u < 0x800:
                out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
            else:
                out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
        return self.short(len(out)).raw(out)

    def raw(self, data): self.b += data; return self


# ---------------------------------------------------------------- images
# Resources (idx.all): index -> (path, resident). startSplash loads 14, 18 and 3; each level loads
# its resource set (STAGE). Indices with no entry are spare 1x1 slots.
RESOURCES = {0: ('/ui.png', 1), 1: ('/title.png', 1), 2: ('/panel.png', 1), 3: ('/splash3.png', 0),
             4: ('/pause.png', 1), 5: ('/intro.png', 1), 6: ('/space.png', 0), 7: ('/actors.png', 0),
             8: ('/effects.png', 0), 9: ('/hud.png', 0), 14: ('/splash1.png', 0), 18: ('/splash2.png', 0)}
STAGE = [6, 7, 8, 9]
C, B, L, R = 'c', 'b', 'l', 'r'  # anchor: centre, bottom centre, left middle, right middle
# image id: (resource, width, height, anchor)
IMAGES = {
    # menus and popups
    787: (1, 240, 320, C), 789: (2, 240, 320, C), 788: (4, 220, 300, C), 791: (5, 240, 320, C),
    790: (0, 236, 96, C), 783: (0, 9, 6, C), 786: (0, 9, 6, C), 784: (0, 6, 9, R), 785: (0, 6, 9, L),
    798: (0, 7, 9, R), 799: (0, 7, 9, L), 795: (0, 190, 9, L), 796: (0, 8, 9, C), 797: (0, 2, 5, C),
    1020: (14, 200, 150, C), 1016: (18, 200, 150, C), 1019: (3, 200, 150, C),
    190: (0, 40, 40, 'bl'),  # dialog portrait, drawn by its bottom left corner
    # key prompts of the challenges: iconIds, glyphs, arrows, fire button, buttons 900..911
    75: (0, 32, 32, C), 76: (0, 32, 32, C), 77: (0, 32, 32, C),
    **{i: (0, 16, 16, C) for i in list(range(78, 90)) + [49, 51, 52, 57, 58, 63, 64]},
    55: (0, 24, 24, C), 56: (0, 24, 24, C), 74: (0, 180, 20, C), 384: (0, 160, 10, C), 385: (0, 6, 14, C),
    **{i: (0, 24, 24, C) for i in range(900, 912)},
    # HUD
    391: (9, 18, 14, C), 416: (9, 240, 16, C), 413: (9, 170, 9, C), 414: (9, 170, 9, C),
    417: (9, 23, 42, C), 418: (9, 23, 42, C), 437: (9, 200, 12, C), 431: (9, 4, 8, C), 432: (9, 8, 12, C),
    438: (9, 4, 8, C), 439: (9, 8, 12, C), 409: (9, 214, 9, C), 410: (9, 214, 9, C),
    441: (9, 96, 10, C), 442: (9, 96, 10, C), 408: (9, 80, 40, C), 433: (9, 40, 10, C), 411: (9, 40, 10, C),
    434: (9, 10, 40, C), 412: (9, 10, 40, C), 388: (9, 14, 30, C), 389: (9, 14, 30, C), 390: (9, 240, 24, B),
    1004: (9, 14, 30, C), 1005: (9, 14, 30, C), 1011: (9, 14, 56, C), 1012: (9, 14, 56, C),
    1013: (9, 18, 6, C), 979: (9, 16, 16, C), 997: (9, 24, 24, C), 998: (9, 32, 32, C), 999: (9, 32, 32, C),
    # backgrounds and scenery
    985: (6, 240, 320, C), 960: (6, 48, 32, C), 961: (6, 64, 40, C), 972: (6, 32, 32, C),
    360: (6, 8, 8, C), 361: (6, 6, 6, C),
    # actors: player 100-104, trooper 110-111, rocks 120-122, hunter 130, drone 140, boss 35,
    # marker 160, pickup 170, beacon 171, bonus 172, shot 173
    100: (7, 32, 32, B), 101: (7, 32, 32, B), 102: (7, 32, 32, B), 103: (7, 40, 32, B), 104: (7, 32, 32, B),
    110: (7, 28, 32, B), 111: (7, 28, 32, B), 112: (7, 24, 28, B), 120: (7, 24, 24, C), 121: (7, 32, 28, C), 122: (7, 32, 32, C),
    130: (7, 48, 48, C), 140: (7, 28, 28, C), 35: (7, 64, 64, C), 160: (7, 16, 16, C),
    170: (7, 16, 16, C), 171: (7, 24, 32, B), 172: (7, 20, 20, C), 173: (7, 6, 6, C),
    # effects: shots 200-203, explosion 210-213, puff 214-215, flash 216
    200: (8, 6, 6, C), 201: (8, 6, 6, C), 202: (8, 12, 12, C), 203: (8, 10, 10, C),
    **{i: (8, 24, 24, C) for i in range(210, 214)}, 214: (8, 12, 12, C), 215: (8, 12, 12, C),
    216: (8, 32, 32, C),
}


def anchor(kind, w, h):
    return {C: (w // 2, h // 2), B: (w // 2, h), L: (0, h // 2), R: (w, h // 2), 'bl': (0, h)}[kind]


def layout():
    """Packs each resource's images on shelves 256 wide; returns graphics rows and sheet sizes."""
    rows, sizes = {}, {}
    for res in sorted(set(v[0] for v in IMAGES.values())):
        x = y = shelf = width = 0
        for i in sorted(k for k, v in IMAGES.items() if v[0] == res):
            w, h = IMAGES[i][1], IMAGES[i][2]
            if x + w > max(256, w):
                x, y, shelf = 0, y + shelf, 0
            rows[i] = (res, x, y, w, h) + anchor(IMAGES[i][3], w, h)
            x, shelf, width = x + w, max(shelf, h), max(width, x + w)
        sizes[res] = (width, y + shelf)
    return rows, sizes


def idx_all(sizes):
    w = W().short(max(RESOURCES) + 1)
    for r in range(max(RESOURCES) + 1):
        path, resident = RESOURCES.get(r, ('/spare%d.png' % r, 0))
        sw, sh = sizes.get(r, (1, 1))
        w.utf(path).short(sw).short(sh).byte(resident)
    return w


# ---------------------------------------------------------------- tables in bin.all
# readAttackTables: per target count (1, 2, 3+) the attack rows (result mask, condition mask); the
# first row whose condition holds every bit of the situation wins. Situation bits: 1 a target near,
# 2 one far, 8 no target has a shot in flight, 16/32 the one whose shot flies is near/far, 64/128
# another target is/is not in line with it. Results: 1 strike near, 2 shoot, 16 double strike (two
# near), 4 guard facing the far shooter, 32 guard, then strike the near one (4 and 32 are the
# compound attacks, which updateAttack finishes once the guard is over).
SINGLE = [(1, 1 | 8), (2, 2 | 8), (1, 1 | 2 | 8), (4, 2 | 32 | 64 | 128), (32, 0xFFFF)]
ANIM_GRIDS = [SINGLE, [(16, 1 | 8)] + SINGLE, [(16, 1 | 8)] + SINGLE]

# loadJobs (Frame): layer, [(sprite, ms)]. 0 explosion, 1 puff, 2 strike flash.
JOBS = [(4, [(210, 80), (211, 80), (212, 80), (213, 80)]), (4, [(214, 100), (215, 100)]), (4, [(216, 120)])]

# readEntries: speakers (index, icon image or -1, title string) and dialogs (id, [(speaker, text)]).
SPEAKERS = [(0, -1, 180), (1, 190, 181)]
DIALOGS = [(0, [(1, 182), (1, 183)]), (1, [(1, 184)]), (2, [(0, 185), (1, 186)])]
DIALOGS.append((3, [(1, 240)]))  # ground level, after its briefing


def state(frame=-1, frames=1, time=0, nxt=-1, event=-1):
    return (frame, frames, 1, time, nxt, event)


def states(frame, dying, n=6, dying_time=600, removal=600, **extra):
    """States 0..n-1 show frame; state 5 is death (frame dying), removed after `removal` ms."""
    s = [state(frame) for _ in range(n)]
    s[5] = state(dying, 1, dying_time, -1, removal)
    for k, v in extra.items():
        s[int(k[1:])] = v
    return s


# GameItem flags: 1 record trigger, 2 record rules, 0x20 always active, 0x40 targetable,
# 0x80 vulnerable, 0x100 unit, 0x200 player, 0x400 fires at the pilot in turn with the others in
# his range. initFlags 0x10 lets effects hit the actor.
HIT = 0x10
ITEMS = [
    # type, flags, initFlags, kind, team, layer, focus, startState, speed, energy, shape, sizeX, sizeY,
    # offX, offY, sinkRate, hitSound, weapon, states
    (0, 0x20, HIT, 0, 0, 3, 0, 0, 0, 30, 0, U // 2, U // 2, 0, 0, 0, -1, -1, states(170, -1)),  # medkit
    (1, 0x2A2, HIT, 0, 0, 3, 1, 2, 3 * U, 100, 0, 39321, 39321, 0, 0, 0, 5, 1,  # player
     states(100, 104, 11, 800, 32767, s1=state(101, 2), s10=state(102))),
    (2, 0x5C2, HIT, 0, 1, 3, 0, 0, 3 * U // 2, 60, 0, 39321, 39321, 0, 0, 0, 5, 2, states(110, 111)),  # trooper
    (6, 0x222, HIT, 0, 0, 3, 1, 2, 3 * U, 100, 0, 39321, 39321, 0, 0, 0, 5, 1,  # flight ship: shots do not wear it
     states(100, 104, 11, 800, 32767, s1=state(101, 2), s10=state(102))),
    (3, 0, HIT, 0, 1, 4, 0, 0, 8 * U, 1, 0, U // 4, U // 4, 0, 0, 0, -1, -1, states(173, -1, removal=0)),  # shot
    (5, 0x122, HIT, 0, 1, 3, 0, 12, 2 * U, 1, 0, 39321, 39321, 0, 0, 0, -1, -1, states(112, 112, 13)),  # captive
    (7, 0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, [state(214, 2, 300, 1, 300), state()]),  # spark, removed after 300 ms
    (11, 0x20, HIT, 0, 1, 3, 0, 0, 0, 100, 0, U, U, 0, 0, 0, -1, -1, states(130, 130)),  # hunter
    (12, 0xC0, HIT, 0, 1, 3, 0, 0, 4 * U, 0, 0, U // 2, U // 2, 0, 0, 0, 5, 2, states(140, 122)),  # drone: one hit
    (13, 0x20, 0, 13, 0, 1, 1, 0, 3 * U, 1, 0, 0, 0, 0, 0, 0, -1, -1, states(-1, -1)),  # camera ship
    (21, 0xC0, HIT, 0, 1, 3, 0, 0, 4 * U, 30, 0, U // 2, U // 2, 0, 0, 0, 5, 2, states(172, 122)),  # bonus
    (22, 0xE0, HIT, 0, 1, 3, 0, 3, U, 200, 0, U, U, 0, 0, 0, 5, 5, states(-1, -1, dying_time=1000)),  # boss
    (41, 0xC0, HIT, 0, 1, 3, 0, 0, 0, 1, 0, 45875, 45875, 0, 0, 0, -1, -1, states(120, 122, removal=300)),  # rock
    (42, 0xC0, HIT, 0, 1, 3, 0, 0, 0, 1, 0, 45875, 45875, 0, 0, 0, -1, -1, states(121, 122, removal=300)),  # rock
    (44, 0x22, 0, 0, 0, 2, 0, 0, 0, 1, 0, 52429, 52429, 0, 0, 0, -1, -1, states(171, 171, s1=state(171, 2))),  # beacon, blinks lit
    (45, 0x28, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, states(202, -1)),  # landing flare, tracked (8)
    (71, 0x20, 0, 0, 0, 2, 0, 0, 0, 1, 0, U // 4, U // 4, 0, 0, 0, -1, -1, states(160, 160)),  # marker
]

# GameItem.readShared: per action (frame, frames, ms, effect row). 0 idle, 7 guard, 9 strike (a
# shot, so it reaches far targets too), 11 double strike, 18 spin strike, 19 lift, 21 walk.
ACTIONS = [(100, 1, 0, -1)] * 22
ACTIONS[7], ACTIONS[9], ACTIONS[11] = (102, 1, 400, -1), (103, 1, 300, 1), (103, 1, 400, 4)
ACTIONS[18], ACTIONS[19], ACTIONS[21] = (103, 1, 500, 4), (102, 1, 200, -1), (101, 2, 400, -1)

# readLevels. Per level: type (mode 41 + type), name, description, resource set (a row of this
# table), Levels.bin entry, music, HUD kind, result lines (resultRows bits), par time ms.
LEVELS = [(1, 90, 91, 0, 0, 30, 0, 1 | 4 | 64, 60000),
          (2, 92, 93, 1, 1, 31, 0, 1 | 4 | 64, 60000),
          (0, 94, 95, 2, 2, 32, 0, 1 | 4 | 64, 60000)]
# difficulty rows (easy, normal, hard): -, medkit factor, damage factor, -, score factor,
# lift time factor, shield charge factor
DIFFICULTY = [(0, U, U // 2, 0, 1, U, 3 * U // 2), (0, U, U, 0, 2, U, U), (0, U // 2, 3 * U // 2, 0, 3, U, 3 * U // 4)]

# readEffectTables: damage, speed (units/s), job on actor hit, job on other hit, image (-1 draws a
# line), max line length squared, line colour, outline colour, lifetime ms.
EFFECTS = [(0, U, -1, -1, 200, 0, 0, 0, 0),  # 0 nothing (free slots start as row 0)
           (34, 12 * U, 0, 1, 200, 0, 0, 0, 1200),  # 1 player shot
           (40, 8 * U, 0, 1, 201, 0, 0, 0, 1500),  # 2 enemy shot
           (0, 2 * U, -1, -1, 202, 0, 0, 0, 1500),  # 3 flare (script action 8)
           (50, 20 * U, 2, -1, -1, 400, 0xFFFFFF, 0x3060FF, 150),  # 4 melee strike
           (25, 5 * U, 0, 1, 201, 0, 0, 0, 3000),  # 5 boss shot
           (0, 10 * U, -1, -1, 203, 0, 0, 0, 500)]  # 6 bomb (no hits)

# readKeySequences: sets of key sequences; a key is an index into buttonGameActions (2, 8, 4, 6, 5).
ANIM_FRAMES = [[[2, 3, 4], [3, 2, 4]], [[0, 1, 4, 2], [1, 0, 3, 4]]]


def bin_all(graphics):
    w = W().short(0).short(0).short(len(ANIM_GRIDS))
    for row in ANIM_GRIDS:
        w.short(len(row))
        for result, cond in row:
            w.int(result).int(cond)
    w.short(len(graphics))
    for row in graphics:
        for v in row:
            w.short(v)
    w.short(len(JOBS))
    for layer, frames in JOBS:
        w.byte(layer).ubyte(len(frames))
        for sprite, ms in frames:
            w.short(sprite).short(ms)
    w.short(len(SPEAKERS))
    for j, icon, title in SPEAKERS:
        w.int(j).short(icon).int(title)
    w.short(len(DIALOGS))
    for did, choices in DIALOGS:
        w.byte(did).short(len(choices))
        for kind, text in choices:
            w.int(kind).int(text)
    w.short(len(ITEMS))
    for it in ITEMS:
        (t, fl, ifl, kind, team, layer, focus, start, speed, energy, shape, sx, sy, ox, oy, sink, snd, weapon,
         sts) = it
        w.short(t).int(fl).int(ifl).byte(kind).byte(team).byte(layer).byte(focus).byte(start).int(speed)
        w.short(energy).byte(shape).int(sx).int(sy).short(ox).short(oy).int(sink).byte(snd).short(weapon)
        w.ubyte(len(sts))
        for frame, frames, dirs, time, nxt, event in sts:
            w.short(frame).byte(frames).byte(dirs).short(time).byte(nxt).short(event)
    w.ubyte(len(ACTIONS))
    for frame, frames, ms, effect in ACTIONS:
        w.short(frame).byte(frames).short(ms).short(effect)
    w.short(len(LEVELS))
    for typ, name, desc, *ints in LEVELS:
        w.int(typ).int(name).int(desc)
        for v in ints:
            w.int(v)
        w.short(len(STAGE))
        for r in STAGE:
            w.int(r)
    w.short(len(DIFFICULTY))
    for row in DIFFICULTY:
        for v in row:
            w.int(v)
    w.short(len(EFFECTS))
    for row in EFFECTS:
        for k, v in enumerate(row):
            w.short(v) if 4 == k else w.int(v)
    w.int(len(ANIM_FRAMES))
    for s in ANIM_FRAMES:
        w.int(len(s))
        for seq in s:
            w.int(len(seq))
            for k in seq:
                w.short(k)
    return w


# ---------------------------------------------------------------- Levels.bin
# Views of BattleScene.TRANSFORMS: screen = M * world (M = row[0..3] / 65536, screen x = a*x + c*y,
# screen y = b*x + d*y); offsetXFor/offsetYFor map screen pixels back to world (row[4..7]).
T0 = (988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453)
T1 = (950332, 443147, -443147, 950332, 3712, -1731, 1731, 3712)


def to_world(t, a, b):
    return a * t[4] + b * t[6], a * t[5] + b * t[7]


def to_screen(t, x, y):
    return (x * t[0] + y * t[2]) // U // U, (x * t[1] + y * t[3]) // U // U


def level_classic():
    """Mode 41: actor records (id = index), the trailing short, then the triggers."""
    w = W()
    cell = lambda x, y: to_screen(T0, x * U, y * U)  # world units to the cell (screen) point of a record
    # record: type, cell x, cell y (screen pixels), angle in eighths, script, flags, [rules]
    # Rule entries (Actor): 0 condition (test, value; it runs the actions after it once each time
    # it turns true), 1 action (command, param, arg on the actor itself), 2 area (rectangles).
    cond = lambda test, value: W().byte(0).byte(test).int(value).b
    act = lambda cmd, param, arg: W().byte(1).byte(cmd).short(param).short(arg).b
    area = lambda x, y, wd, ht: W().byte(2).ubyte(1).int(x).int(y).int(wd).int(ht).b
    bx, by = to_world(T0, 0, -300)  # the beacon; its area is centred 2 units before it on the way
    stop = [int(v * (1 - 2 * U / math.hypot(bx, by))) for v in (bx, by)]
    shoot = [cond(1, 4 * U), act(7, 0, 0), cond(1, 5 * U // 2), act(7, 0, 0), cond(1, 6 * U // 5), act(7, 0, 0)]
    # Held captives (state 12) let shots through (flag 2); startled by the pilot, one runs to him,
    # the other walks to where he stops, 2 units before the beacon.
    held = [cond(2, 12), act(3, 2, 1)]
    # The troopers stand by the path, out of the pilot's range (8 units) at the start, and the
    # captives out of theirs, so these are brought in on the walk (phase 1), not in a fight (phase
    # 0, where a unit counts down).
    # 0 player: walks to the beacon; down to 40 energy he gets 10 back
    records = [(1, 0, 0, 6, [cond(0, 1000), act(6, 4, 0), cond(0, 40), act(4, 10, 0)]),
               (2, 16, -108, 2, shoot + [cond(1, 6 * U), act(1, 9, 0)]),  # 1 trooper, aims at 6 units
               (0, 0, -210, 0, None),  # 2 medkit
               (2, -16, -150, 2, shoot + [cond(0, 30), act(8, 0, 0)]),  # 3 trooper, runs off wounded
               (44, 0, -300, 0, [area(stop[0] - U, stop[1] - U, 2 * U, 2 * U),  # 4 beacon: the
                                 cond(1, 6 * U), act(0, 1, 0)]),  # pilot stops in its area; it lights
               (5, 0, -265, 0, held + [cond(1, 4 * U), act(9, 10, 0), act(5, 0, 1)]),  # 5 captive
               (5, 0, -285, 0, held + [cond(1, 4 * U), act(2, -8, -23)]),  # 6 captive by the beacon
               (45, 0, 0, 0, None)]  # 7 landing flare
    w.ubyte(len(records))
    for typ, x, y, angle, rules in records:
        r = W().ubyte(typ).short(x).short(y).ubyte(angle).byte(0).int(0)
        if rules is not None:
            r.byte(len(rules)).raw(b''.join(rules))
        w.ubyte(len(r.b)).raw(r.b)
    w.short(0)
    # triggers: type + condition, then opcodes
    spawn = lambda *ids: W().byte(5).ubyte(len(ids)).raw(bytes(ids)).b
    dispatch = lambda cmd, param, arg: W().byte(11).int(-1).ubyte(255).ubyte(cmd).int(param).int(arg).b
    count = dispatch(27, 2 * U, 0)  # captives to bring in (27)
    op = lambda code, fmt='', *v: W().byte(code).raw(struct.pack('>' + fmt, *v)).b
    zone = lambda x, y, wd, ht: W().raw(struct.pack('>hhBBBB', *cell(x, y), wd * 8, ht * 8, 0, 255))  # pilot
    # 0 level load (command 35 with checkpoint 0): spawn the records, queue dialog 3, count the
    # captives; the beacon and the flare come through command 7, which leaves them registered
    # (trackedActorIds) for the type-3 trigger.
    triggers = [(W().byte(2).ubyte(35).int(0).int(0),
                 [spawn(0, 1, 2, 3), W().byte(7).ubyte(3).b, count, dispatch(7, 4, -1), dispatch(7, 7, -1)]),
                # 1 level start: dialog 2 (shown before the queued dialog 3), input on, switch 8 (it
                # keeps updateLeader from tracing the beacon's area over a tile map this level lacks)
                (W().byte(1), [op(8, 'B', 2), op(1, 'b', 0), op(24, 'ib', 8, 1)]),
                # 2 switch 8 set: the tile map (none loaded: they do nothing), item types, music
                (W().byte(6).int(8), [op(3, 'b', 0), op(4, 'b', 0), op(9, 'Bh', 1, 0), op(10, 'Bh', 1, 0),
                                      op(14, 'b', 0), op(15, 'b', 0), op(16, 'hb', 45, 0), op(17, 'hb', 45, 0),
                                      op(21, 'hb', 45, 0), op(18, 'hhih', 0, 0, 0, 0), op(22, 'b', 32)]),
                # 3 the pilot leaves the landing zone: the flare (type 45) goes (removed alive, it wakes type 3)
                (W().byte(5).raw(zone(-3, -3, 6, 6).b), [op(6, 'BB', 1, 45)]),
                # 4 a tracked actor went while the beacon stands
                (W().byte(3).ubyte(1).ubyte(4), [op(20, 'B', 5)]),
                # 5 the pilot reaches the beacon's zone: the captives come out
                (W().byte(4).raw(zone(-11, -27, 7, 8).b), [spawn(5, 6)]),
                # 6 the pilot is hit (command 11 of his id): a hint, again at each hit (12) ...
                (W().byte(2).ubyte(11).int(0).int(0), [dispatch(10, 241, 0), op(12, 'BB', 1, 6)]),
                # 7, 8 ... until he hits a trooper (13)
                (W().byte(2).ubyte(11).int(1).int(0), [op(13, 'BB', 1, 6)]),
                (W().byte(2).ubyte(11).int(3).int(0), [op(13, 'BB', 1, 6)])]
    w.ubyte(len(triggers))
    for head, ops in triggers:
        w.raw(head.b).short(len(ops)).raw(b''.join(ops))
    return w


def waves(rows):
    """readWaves: x offset, fall speed, delay ms, scroll speed, marked (aim-able)."""
    w = W().short(len(rows))
    for x, speed, delay, scroll, marked in rows:
        w.int(x).int(speed).short(delay).int(scroll).bool(marked)
    return w


def level_script(dialog, anchor_xy, rows, flare, hunter, checkpoint=False, lead=(), post=(), tail=()):
    """Modes 42/43: scroll bounds (0 = default), then the actions (int type + payload). lead comes
    before the waves (the player still at its anchor), post after the checkpoint, tail after the
    hunter."""
    ax, ay = anchor_xy
    px = to_world(T1, ax - 120, ay - 160)[0]  # player x; waves are placed from offsetXFor(anchor)
    base = px - to_world(T1, ax, ay)[0]
    scene = (10, W().int(6).int(ax).int(ay))  # scene: the flight ship at anchor
    acts = [scene, (5, W().byte(dialog))] + list(lead)  # briefing dialog
    acts.append((0, waves([(base + k * LANE, s, d, U, m) for k, s, d, m in rows])))
    if flare:
        acts.append((8, W().int(0).int(-3 * U).int(flare)))
    if checkpoint:
        acts.append((11, W()))  # checkpoint: a retry starts again after it
    acts += [scene if a is None else a for a in post]
    acts.append((1, W().int(hunter[0]).int(U).int(hunter[1]).raw(waves([(base, 3 * U, 0, U, True)]).b)))
    acts += list(tail)
    w = W().short(0).short(0).short(0).short(0).short(len(acts))
    for typ, payload in acts:
        w.int(typ).raw(payload.b)
    return w


LANE = 180224  # one steerPlayer step


def lane_point(k, below, anchor_xy=(120, 250)):
    """Screen point of lane k (0 = the player's), `below` world units behind the player."""
    dx, dy = to_screen(T1, k * LANE, below)
    return anchor_xy[0] + dx, anchor_xy[1] + dy


def tower_grid(rows):
    """Action 2 (readGrid): per drone: spawn ms, lifetime ms, spawn point, grid column and row."""
    w = W().short(len(rows))
    for row in rows:
        for v in row:
            w.int(v)
    return 2, w


def spawners(ms, rows):
    """Action 6 (readSpawners): ms the spawners fire, then per spawner: fire interval, start
    point, end point (screen pixels)."""
    w = W().int(ms).short(len(rows))
    for row in rows:
        for v in row:
            w.int(v)
    return 6, w


def sub_level():
    """Levels.bin entry action 9 loads: one beacon record, and a start trigger (command 35 with
    checkpoint 0) that spawns it and, 2.5 s later, sends command 28 to move the script on."""
    rec = W().ubyte(44).short(0).short(-60).ubyte(0).byte(0).int(0)
    w = W().ubyte(1).ubyte(len(rec.b)).raw(rec.b).short(0)
    ops = [W().byte(5).ubyte(1).ubyte(0).b, W().byte(11).int(2500).ubyte(255).ubyte(28).int(0).int(0).b]
    return w.ubyte(1).byte(2).ubyte(35).int(0).int(0).short(len(ops)).raw(b''.join(ops))


def levels_bin():
    entries = [level_script(0, (120, 250), [(0, 3 * U, 500, True), (1, 3 * U, 1200, False),
                                         (-1, 3 * U, 1200, True), (0, 7 * U // 2, 1200, False)], None, (2 * U, 8 * U),
                            True,
                            lead=[(13, W().int(0)),  # music and star field start over
                                  (12, W().short(2).short(-80).short(-110).short(80).short(-110))],  # two markers
                            post=[(9, W().int(3)), None,  # the beacon entry, then the scene again
                                  (7, W().int(120).int(200))]),  # the ship is moved up the screen
               level_script(1, (120, 250), [(0, 4 * U, 500, True), (-1, 4 * U, 900, False), (1, 4 * U, 900, True),
                                         (0, 9 * U // 2, 900, False), (1, 9 * U // 2, 700, True),
                                         (-1, 5 * U, 700, False)], 1500, (9 * U // 4, 8 * U), True,
                            lead=[tower_grid([(300, 5000, 39, -40, 0, 1), (600, 5000, 199, -40, 4, 1)]),
                                 spawners(2000, [(800,) + lane_point(k, 6 * U) + lane_point(k, 3 * U) for k in (-1, 1)])],
                            tail=[(3, W().int(-LANE).short(500)),  # bonus one lane left, after 0.5 s
                                  (4, W().int(12 * U).short(1).byte(0).short(4000))]),  # boss 12 units ahead
               level_classic(), sub_level()]
    w = W().int(len(entries))
    for e in entries:
        w.int(len(e.b))
    for e in entries:
        w.raw(e.b)
    return w


# ---------------------------------------------------------------- Languages.bin
STRINGS = {
    0: 'Battle Scene', 1: 'English', 2: 'Loading...',
    3: 'Select', 4: 'Skip', 6: 'More', 8: 'Yes', 9: 'No', 10: 'Back', 12: 'Menu', 13: 'Reset',
    15: 'Continue', 16: 'Change', 17: 'Done',
    18: 'Exit', 19: 'Resume', 20: 'Options', 21: 'Quit mission', 22: 'Back',
    23: 'Sound: on', 24: 'Sound: off', 25: 'Vibration: on', 26: 'Vibration: off',
    27: 'Help', 28: 'About', 29: 'Play', 30: 'Continue game', 31: 'New game', 32: 'Restart mission',
    33: 'Retry', 34: 'High scores', 35: 'Replay a mission', 36: 'Quit to menu', 37: 'Exit', 38: 'Restart',
    39: 'Choose difficulty', 40: 'Reset progress',
    41: 'The trial gives you three minutes of play. Choose New game, then a difficulty.\n'
        'Flight missions: left and right (4/6) change lane to dodge the falling rocks; rocks with '
        'a marker can be shot with fire (5). When the hunter closes in, hold fire to charge the '
        'shield; a full shield throws the hunter back and wins the mission. If it reaches you, the '
        'mission is lost.\n'
        'Ground mission: your pilot walks to the beacon and brings in the captives on the way. '
        'Troopers fire when he passes: fire (5) strikes back at those in range, and guards first '
        'while a shot flies at him. On Hard their fire is deadly.\n'
        'Checkpoints keep your place: Retry starts again from the last one.\n'
        'Left soft key: the mission menu, to resume, restart or quit. Scores are kept in High '
        'scores.',
    42: 'Battle Scene\nVersion {0}\nA small space action game.',
    45: 'Are you sure?', 46: 'Quit the game?', 47: 'A new game erases your progress. Go on?',
    48: 'Restart from the last checkpoint?', 49: 'Restart the mission from the start?',
    50: 'You will go back to the last checkpoint.', 51: 'Progress in this mission will be lost.',
    52: 'Clear the high scores?', 54: 'Erase all progress?', 55: 'No high scores yet.',
    60: 'Paused', 61: 'Left/right to change', 62: 'Enable sound?',
    76: 'Easy', 77: 'Normal', 78: 'Hard', 79: 'High scores', 85: 'Loading...', 86: 'Mission failed',
    90: 'Outrun', 91: 'Escape the hunter', 92: 'Gauntlet', 93: 'Cross the rock field',
    94: 'Landing', 95: 'Reach the beacon',
    180: 'Briefing', 181: 'Command',
    182: 'Rocks ahead, pilot. Dodge with left and right, hold fire to shoot the marked ones.',
    183: 'A hunter is on your tail. When it closes in, hold fire to charge the shield and throw it back.',
    184: 'Faster rocks this time. Keep moving, then beat the hunter once more.',
    185: 'You landed near the enemy camp.',
    186: 'Walk to the beacon. Troopers guard the way: strike them before they shoot you down.',
    240: 'Two captives are held by the beacon. Walk into them to bring them in.',  # ground level
    241: 'You are hit! Fire strikes back.',
    194: 'Battle Scene', 195: 'Too close!', 196: 'Checkpoint', 197: 'Shield charged!',
    198: 'Weapon charged', 199: 'Item collected', 200: 'Hunter',
    201: 'Mission complete', 202: 'Score', 203: 'Total', 204: 'Mission bonus',
    205: 'Drones', 206: 'Bonus', 207: 'Hits', 208: 'Penalty', 209: 'Retries', 210: 'Penalty',
    211: 'Losses', 212: 'Penalty', 213: 'Falls', 214: 'Penalty', 215: 'Difficulty', 216: 'Multiplier',
    217: 'Time', 218: 'Time bonus', 219: 'Items', 220: 'Item bonus', 221: 'Shots', 222: 'Penalty',
    223: 'Thanks for playing!', 224: '{0}/{1}', 225: 'Try again!', 226: 'Boss defeated!',
    227: 'Paused - press fire',
}


def languages_bin():
    w = W().short(1).int(0).int(max(STRINGS) + 1)
    for i in range(max(STRINGS) + 1):
        w.utf(STRINGS.get(i, ''))
    return w


# ---------------------------------------------------------------- snd{n}.mid
def sounds():
    """BaseScreen.prefetchSound reads sound id n from /snd{n}.mid: for each id the code and the data
    play, a silent standard MIDI file (format 0, one track, one note of velocity 0)."""
    ids = {15,  # menu music (keepMusicPlaying)
           0, 7, 9, 10, 11, 17, 20, 21,  # playSound calls
           3, 6, 14, 18}  # prefetched by initialize
    ids |= {lv[5] for lv in LEVELS}  # level music, levels[n][4]
    ids |= {it[16] for it in ITEMS if it[16] >= 0}  # hit sounds
    # Trigger opcode 22 plays the ground level's music (32); no command 40 is in the level data yet.
    track = bytes([0, 0x90, 60, 0, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])  # note on/off, end of track
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for n in sorted(ids):
        with open(os.path.join(OUT, 'snd%d.mid' % n), 'wb') as f:
            f.write(midi)


def main():
    rows, sizes = layout()
    graphics = [rows.get(i, (0, 0, 0, 1, 1, 0, 0)) for i in range(max(IMAGES) + 1)]
    os.makedirs(OUT, exist_ok=True)
    for name, w in (('idx.all', idx_all(sizes)), ('bin.all', bin_all(graphics)),
                    ('Levels.bin', levels_bin()), ('Languages.bin', languages_bin())):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(w.b)
    sounds()


if __name__ == '__main__':
    main()
