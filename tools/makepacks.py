#!/usr/bin/env python3
"""Writes the game's data packs src/main/resources/0 .. 17 (layouts: README, Data formats).
Placeholder art (plain boxes), a 5x7 pixel font, texts from tools/texts.txt, short WAV tones.
Run: python3 tools/makepacks.py"""
import math, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
T = 0xFFFF00FF  # transparent colour


def u8(v): return struct.pack('<B', v & 0xFF)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def s16(v): return struct.pack('<h', v)
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)


def pack(entries):
    out = u16(len(entries))
    pos = 0
    for e in entries:
        out += u32(pos)
        pos += len(e)
    out += u32(pos)
    return out + b''.join(entries)


def write(name, entries):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(pack(entries))


# ---------------------------------------------------------------- sprites
def sprite(modules, frames, anims, palettes):
    """modules: [(w, h, pixels bytes)]; frames: [(parts [(m, x, y, flags)], rects [(x, y, w, h)])];
    anims: [[(frame, duration, dx, dy, flags)]]; palettes: [[argb, ...]] all the same length."""
    b = u16(len(modules))
    for w, h, _ in modules:
        b += u8(w) + u8(h)
    b += u16(len(frames))
    for parts, rects in frames:
        b += u8(len(parts))
        for m, x, y, fl in parts:
            b += u16(m) + s16(x) + s16(y) + u8(fl)
        b += u8(len(rects))
        for x, y, w, h in rects:
            b += s16(x) + s16(y) + u16(w) + u16(h)
    b += u16(len(anims))
    for a in anims:
        b += u16(len(a))
        for fr, d, dx, dy, fl in a:
            b += u16(fr) + u8(d) + s16(dx) + s16(dy) + u8(fl)
    b += u8(len(palettes)) + u8(len(palettes[0]))
    for p in palettes:
        for c in p:
            b += u32(c)
    for _, _, px in modules:
        b += px
    return b


def box(w, h, fill, edge=None):
    """w x h module of colour index fill, with a 1-pixel border of colour edge."""
    px = bytearray()
    for y in range(h):
        for x in range(w):
            border = edge is not None and (x == 0 or y == 0 or x == w - 1 or y == h - 1)
            px.append(edge if border else fill)
    return (w, h, bytes(px))


def shade(rgb, k):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return 0xFF000000 | (min(255, r * k // 8) << 16) | (min(255, g * k // 8) << 8) | min(255, b * k // 8)


HUES = [0xE04040, 0x40C040, 0x4060E0, 0xE0C040, 0xC040C0, 0x40C0C0, 0xE08040, 0x8080E0,
        0xA0E060, 0xE060A0, 0x60A0E0, 0xC0C0C0]


def palettes8(hue):
    """8 palettes of 4 colours: transparent, fill, border, dark; palette p shifts the hue."""
    pals = []
    for p in range(8):
        h = HUES[(HUES.index(hue) + p) % len(HUES)] if p else hue
        pals.append([T, shade(h, 8), shade(h, 4), 0xFF202020])
    return pals


# Animations that carry an attack box (rect 1) in their frames: the hero's attack states (the
# melee combo and mode 2, PlayerSprite.isWalkingKind, and the aimed shot).
ATTACK = {67, 68, 69, 81, 112, 113, 114, 115, 183, 184, 216, 217, 286, 287, 303}


def actor_sprite(sid, nanims=400, nframes=480):
    """Generic placeholder: frame f = a 20x30 box, origin bottom centre; rect 0 = 20x30 body,
    rect 1 = attack box in front (empty unless f is an attack animation);
    animation a = frames a, a (2 frames) or, for a < 64, 8 frames a..a+7 (mod frame count)."""
    hue = HUES[sid % len(HUES)]
    mods = [box(20, 30, 1, 2), box(20, 20, 1, 2), box(10, 10, 1, 2), box(40, 8, 1, 2)]
    frames = []
    for f in range(nframes):
        m = f % 4 if f < 64 else 0
        w, h = mods[m][0], mods[m][1]
        atk = (-10, -30, 20, 30) if sid == 44 else (6, -24, 20, 14) if f in ATTACK else (0, 0, 0, 0)  # the bubble (44) hits with its body
        frames.append(([(m, -w // 2, -h, 0)], [(-10, -30, 20, 30), atk]))  # the body box stays 20x30 whatever the frame draws
    anims = []
    for a in range(nanims):
        if a < 64:
            anims.append([((a + k) % nframes if k else a, 2, 0, 0, 0) for k in range(8)])
        else:
            anims.append([(a % nframes, 2, 0, 0, 0), (a % nframes, 2, 0, 0, 0)])
    if sid == 12:
        # HUD health bar: renderHud draws animations 2 (frame) and 6 (bar, clipped to x 43..,
        # y 6..26) at (2, 30); both cover x 43..120, y 6..26 from there.
        mods += [box(79, 22, 3, 2), box(77, 20, 1, 2)]
        frames += [([(4, 40, -25, 0)], [(40, -25, 79, 22), (0, 0, 0, 0)]),
                   ([(5, 41, -24, 0)], [(41, -24, 77, 20), (0, 0, 0, 0)])]
        anims[2] = [(nframes, 1, 0, 0, 0)] * 8
        anims[6] = [(nframes + 1, 1, 0, 0, 0)] * 8
    if sid in (51, 72):
        # Kind-9 enemies (slotForType9): states 12 and 16 hit the hero with their attack box, which
        # the second half of the animation carries (the first half winds up).
        frames.append(([(0, -10, -30, 0)], [(-10, -30, 20, 30), (6, -24, 20, 14)]))
        anims[12] = anims[16] = [(0, 2, 0, 0, 0)] * 4 + [(nframes, 2, 0, 0, 0)] * 4
    if sid == 10:
        # The boss (kind 16) leaps in animation 8 and looks for the floor only from state 10 on,
        # so the leap lasts 8 ticks: it lands from 120 pixels up before it falls past the floor.
        anims[8] = anims[8][:4]
    if sid == 6:
        # The kind-7 bursts (animation 10) that the boss's charge landing leaves flash for 4 ticks:
        # they lie on the spot where it stands in state 14, the only time it takes hits.
        anims[10] = anims[10][:2]
    if sid == 0:
        # The boss's hold (hero state 156) lasts as long as this animation: 40 ticks to fill the
        # escape meter.
        anims[156] = [(156, 20, 0, 0, 0)] * 2
        # The flying burst (hero state 20) lets its five big bubbles go on frame 5
        # (PlayerSprite.updateFlying): one tick a frame, so frame 5 is seen once.
        anims[20] = [(f, 1, dx, dy, fl) for f, t, dx, dy, fl in anims[20]]
    return sprite(mods, frames, anims, palettes8(hue))


def screen_sprite(sid, fill, edge):
    """UI picture for /2: frames 0..63, each one box drawn from the top-left origin
    (frame 0 = full screen 320x240 for the title/menu backgrounds), 64 animations of 8 frames
    (the score table steps hud sprite 3's animations 5 and 6 through 8 frames); in hud sprite 2,
    animations 23..25 (the menu's text highlight, 8-pixel pieces) are one 8x18 box each."""
    mods = [box(20, 20, 1, 2), box(160, 20, 1), box(60, 20, 1, 2), box(16, 16, 3, 2), box(8, 18, 3)]
    frames = []
    for f in range(64):
        if f == 0 or sid == 1:
            parts = [(1, x, y, 0) for y in range(0, 240, 20) for x in (0, 160)] if sid in (0, 1) else [(2, -30, -20, 0)]
        else:
            parts = [(f % 2 * 2 + (f % 4 == 3), -10, -20, 0)]
        frames.append((parts, [(-10, -20, 20, 20), (0, 0, 0, 0)]))
    anims = [[((a + k) % 64, 3, 0, 0, 0) for k in range(8)] for a in range(64)]
    if sid == 2:
        frames.append(([(4, 0, 0, 0)], [(0, 0, 8, 18), (0, 0, 0, 0)]))
        for a in (23, 24, 25):
            anims[a] = [(64, 3, 0, 0, 0)]
    pals = [[T, shade(fill, 8 - p), shade(edge, 8), 0xFF202020] for p in range(8)]
    return sprite(mods, frames, anims, pals)


def tile_colour(t):
    if t == 0:
        return 0x000000
    if t >= 18:
        return 0x808890  # walls, solid
    if t >= 10 or t == 7:
        return 0x906030  # ground
    return HUES[t % len(HUES)]


def layer_sprite(sid):
    """Level layer sprite for /15: frame 0 = a 320x240 backdrop (colour bands),
    frame t (1..255) = a 20x20 tile at the top-left origin coloured by tile id t."""
    colours = sorted(set(tile_colour(t) for t in range(1, 256)))
    sky = [0x203060, 0x304080, 0x4060A0, 0x6080C0]
    n = len(colours)
    mods = [box(20, 20, i + 1, n + 1) for i in range(n)] + [box(20, 20, n + 2 + i) for i in range(4)]
    parts0 = [(n + min(3, y // 60), x, y, 0) for y in range(0, 240, 20) for x in range(0, 320, 20)]
    frames = [(parts0, [(0, 0, 320, 240)])]
    for t in range(1, 256):
        frames.append(([(colours.index(tile_colour(t)), 0, 0, 0)], [(0, 0, 20, 20)]))
    anims = [[(k, 1, 0, 0, 0) for k in range(4)] for _ in range(8)]
    base = [T] + [0xFF000000 | c for c in colours] + [0xFF101010] + [0xFF000000 | c for c in sky]
    pals = [base] + [[T] + [shade(c, 6) for c in base[1:]] for _ in range(7)]
    return sprite(mods, frames, anims, pals)


# ---------------------------------------------------------------- font
FONT = """
32 00 00 00 00 00 00 00 00|33 04 04 04 04 04 00 04 00|34 0A 0A 00 00 00 00 00 00|35 0A 1F 0A 0A 1F 0A 00 00
36 04 0F 14 0E 05 1E 04 00|37 19 1A 02 04 08 0B 13 00|38 08 14 14 08 15 12 0D 00|39 04 04 00 00 00 00 00 00
40 02 04 08 08 08 04 02 00|41 08 04 02 02 02 04 08 00|42 00 04 15 0E 15 04 00 00|43 00 04 04 1F 04 04 00 00
44 00 00 00 00 00 04 04 08|45 00 00 00 1F 00 00 00 00|46 00 00 00 00 00 00 04 00|47 01 01 02 04 08 10 10 00
48 0E 11 13 15 19 11 0E 00|49 04 0C 04 04 04 04 0E 00|50 0E 11 01 06 08 10 1F 00|51 1F 01 02 06 01 11 0E 00
52 02 06 0A 12 1F 02 02 00|53 1F 10 1E 01 01 11 0E 00|54 06 08 10 1E 11 11 0E 00|55 1F 01 02 04 08 08 08 00
56 0E 11 11 0E 11 11 0E 00|57 0E 11 11 0F 01 02 0C 00|58 00 00 04 00 00 04 00 00|59 00 00 04 00 00 04 04 08
60 02 04 08 10 08 04 02 00|61 00 00 1F 00 1F 00 00 00|62 08 04 02 01 02 04 08 00|63 0E 11 01 02 04 00 04 00
64 0E 11 17 15 17 10 0E 00|65 0E 11 11 1F 11 11 11 00|66 1E 11 11 1E 11 11 1E 00|67 0E 11 10 10 10 11 0E 00
68 1E 11 11 11 11 11 1E 00|69 1F 10 10 1E 10 10 1F 00|70 1F 10 10 1E 10 10 10 00|71 0E 11 10 17 11 11 0F 00
72 11 11 11 1F 11 11 11 00|73 0E 04 04 04 04 04 0E 00|74 07 02 02 02 02 12 0C 00|75 11 12 14 18 14 12 11 00
76 10 10 10 10 10 10 1F 00|77 11 1B 15 15 11 11 11 00|78 11 11 19 15 13 11 11 00|79 0E 11 11 11 11 11 0E 00
80 1E 11 11 1E 10 10 10 00|81 0E 11 11 11 15 12 0D 00|82 1E 11 11 1E 14 12 11 00|83 0F 10 10 0E 01 01 1E 00
84 1F 04 04 04 04 04 04 00|85 11 11 11 11 11 11 0E 00|86 11 11 11 11 11 0A 04 00|87 11 11 11 15 15 15 0A 00
88 11 11 0A 04 0A 11 11 00|89 11 11 0A 04 04 04 04 00|90 1F 01 02 04 08 10 1F 00|91 0E 08 08 08 08 08 0E 00
92 10 10 08 04 02 01 01 00|93 0E 02 02 02 02 02 0E 00|94 04 0A 11 00 00 00 00 00|95 00 00 00 00 00 00 1F 00
96 08 04 00 00 00 00 00 00|97 00 00 0E 01 0F 11 0F 00|98 10 10 1E 11 11 11 1E 00|99 00 00 0E 10 10 11 0E 00
100 01 01 0F 11 11 11 0F 00|101 00 00 0E 11 1F 10 0E 00|102 06 09 08 1C 08 08 08 00|103 00 00 0F 11 11 0F 01 0E
104 10 10 16 19 11 11 11 00|105 04 00 0C 04 04 04 0E 00|106 02 00 06 02 02 02 12 0C|107 10 10 12 14 18 14 12 00
108 0C 04 04 04 04 04 0E 00|109 00 00 1A 15 15 11 11 00|110 00 00 16 19 11 11 11 00|111 00 00 0E 11 11 11 0E 00
112 00 00 1E 11 11 1E 10 10|113 00 00 0F 11 11 0F 01 01|114 00 00 16 19 10 10 10 00|115 00 00 0F 10 0E 01 1E 00
116 08 08 1C 08 08 09 06 00|117 00 00 11 11 11 13 0D 00|118 00 00 11 11 11 0A 04 00|119 00 00 11 11 15 15 0A 00
120 00 00 11 0A 04 0A 11 00|121 00 00 11 11 11 0F 01 0E|122 00 00 1F 02 04 08 1F 00|123 02 04 04 08 04 04 02 00
124 04 04 04 04 04 04 04 00|125 08 04 04 02 04 04 08 00|126 00 00 08 15 02 00 00 00
"""
GLYPHS = {}
for g in FONT.replace('\n', '|').split('|'):
    if g.strip():
        v = g.split()
        GLYPHS[int(v[0])] = [int(r, 16) for r in v[1:]]
# Font text colours by palette number (setPalette 0..4 are used; 8 given).
INKS = [0xFFFFFF, 0xFFE040, 0x80E0FF, 0xFF9030, 0xA0A0A0, 0x60FF60, 0xFF6060, 0x8080FF]


def font_sprite(shadow):
    """Glyph for char c = module c-32 (and frame c-32); 5x8 ink, optional shadow at +1,+1."""
    w, h = (7, 9) if shadow else (6, 9)
    mods = []
    for c in range(32, 127):
        px = bytearray(w * h)
        for y, row in enumerate(GLYPHS[c]):
            for x in range(5):
                if row & (0x10 >> x):
                    if shadow:
                        px[(y + 1) * w + x + 1] = 2
                    px[y * w + x] = 1
        mods.append((4, h, bytes(4 * h)) if c == 32 else (w, h, bytes(px)))
    frames = [([(m, 0, 0, 0)], [(0, 0, mods[m][0], h)]) for m in range(len(mods))]
    anims = [[(0, 1, 0, 0, 0)]]
    pals = [[T, 0xFF000000 | ink, 0xFF000000] for ink in INKS]
    return sprite(mods, frames, anims, pals)


def char_map():
    return b''.join(s16(c - 32 if 32 <= c <= 126 else -1) for c in range(256))


def logo_sprite():
    """Boot logo: frame 0 and frame 1 = a framed box centred on the origin."""
    mods = [box(120, 40, 1, 2), box(60, 10, 2)]
    frames = [([(0, -60, -20, 0)], [(-60, -20, 120, 40)]),
              ([(0, -60, -20, 0), (1, -30, -5, 0)], [(-60, -20, 120, 40)])]
    pals = [[T, 0xFF304080, 0xFFE0E0E0]]
    return sprite(mods, frames, [[(0, 2, 0, 0, 0), (1, 2, 0, 0, 0)]], pals)


# ---------------------------------------------------------------- texts
def read_texts():
    tables, cur = [], None
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            if line.startswith('['):
                cur = []
                tables.append(cur)
                continue
            num, _, text = line.partition(' ')
            assert int(num) == len(cur), 'text ids must run without gaps: %s' % line
            cur.append(text.replace('\\n', '\n'))
    return tables


def text_table(lines):
    b = u16(len(lines))
    for s in lines:
        e = s.encode('utf-8')
        b += u16(len(e)) + e
    return b


# ---------------------------------------------------------------- sounds
def wav(notes, rate=8000):
    """notes: [(frequency Hz or 0 for rest, seconds)] -> 8-bit mono PCM RIFF WAVE."""
    data = bytearray()
    for freq, sec in notes:
        n = int(rate * sec)
        for i in range(n):
            env = min(1.0, (n - i) / 400.0)
            v = 0 if freq == 0 else (1 if math.sin(2 * math.pi * freq * i / rate) >= 0 else -1)
            data.append(128 + int(40 * v * env))
    fmt = b'fmt ' + u32(16) + u16(1) + u16(1) + u32(rate) + u32(rate) + u16(1) + u16(8)
    body = b'WAVE' + fmt + b'data' + u32(len(data)) + bytes(data)
    return b'RIFF' + u32(len(body)) + body


def tune(base, steps, beat=0.18):
    return wav([(base * 2 ** (s / 12.0) if s is not None else 0, beat) for s in steps])


def sounds():
    bank = [b''] * 34
    melody = [0, 4, 7, 12, 7, 4, 0, None, 2, 5, 9, 5, 2, None]
    for i in range(10):  # music 0..9
        bank[i] = tune(220 * 2 ** (i / 12.0), melody if i % 2 == 0 else melody[::-1])
    for i in range(10, 34):  # effects
        bank[i] = wav([(440 + 40 * (i - 10), 0.06)])
    bank[22] = wav([(880, 0.04)])                   # menu move
    bank[23] = wav([(660, 0.05), (990, 0.08)])      # confirm
    bank[17] = wav([(440, 0.1), (330, 0.1), (220, 0.2)])  # loss
    return bank


# ---------------------------------------------------------------- levels
LEVEL_TYPES = [4, 3, 4, 4, 3, 4, 4, 4]
EMPTY, GROUND, LEDGE, SOLID, WALL = 0, 10, 19, 20, 18  # 19..23 are climbable (the walk climbs them), 18 only blocks


def rec(kind, x, y, action=0, flags=0, extra=None, delta=0, p4=0):
    """Object record: count byte + s16 values [kind, deltaX, x, y, p4, action, flags, p7 ...];
    every record carries 14 values (p7.. default 0, p9 = -1 unless given)."""
    v = [kind, delta, x, y, p4, action, flags] + [0, 0, -1, 0, 0, 0, 0]
    for i, val in (extra or {}).items():
        v[i] = val
    return u8(len(v)) + b''.join(s16(a) for a in v)


def script_block(scripts, texts):
    """scripts: [(id, [(firstLine, lastLine[, commands])])] -> one entry (type 0) per script, one
    command line per range: s16 wait 0, u8 command count, opcode 32 s16 2 (BACK may skip), then
    per level line n opcode 13: u8 portrait (the line's leading digit in texts), s16 n, s16 -1 (box
    placed by portrait/hero), then the commands after the boxes: (21, actor id, action) or (22,
    screen). texts: the level's text table (table level+1)."""
    b = u8(len(scripts))
    for sid, ranges in scripts:
        b += u16(sid) + u8(1) + u16(0)
        b += u8(0) + u8(0) + u16(len(ranges))
        for first, last, *cmds in ranges:
            cmds = cmds[0] if cmds else []
            b += s16(0) + u8(1 + last - first + 1 + len(cmds)) + u8(32) + s16(2)
            for n in range(first, last + 1):
                b += u8(13) + u8(int(texts[n][0])) + s16(n) + s16(-1)
            for op, *args in cmds:
                b += u8(op) + b''.join(s16(a) for a in args)
    return b


def flip_bits(n):
    return bytes((n + 3) // 4)


def size(w, h):
    return u16(w) + u16(h)


def platform_level(lv):
    """48x16 tiles: solid floor (rows 14-15), side walls, a wall block, a raised step with a
    ledge corner, a floating ledge; the objects are the records below."""
    W, H = 48, 16
    col = bytearray([EMPTY] * (W * H))
    def put(x, y, v): col[x + y * W] = v
    for x in range(W):
        put(x, 14, SOLID); put(x, 15, SOLID)
    for y in range(H):
        put(0, y, WALL); put(W - 1, y, WALL)
    for y in range(12, 14):          # wall block, 2 tiles high (a 3-high one is out of reach past the enemy backing against it)
        put(20, y, SOLID); put(21, y, SOLID)
    for x in range(27, 32):          # raised step, 2 tiles high, ledge corner at its top left
        put(x, 12, SOLID); put(x, 13, SOLID)
    put(27, 12, LEDGE)
    for x in range(34, 39):          # floating ground ledge
        put(x, 10, GROUND)
    tiles = bytes(c if c else 0xFF for c in col)   # tile id = collision value, 0xFF = none
    bg = bytes(1 + (y * 4) // H for y in range(H) for x in range(W))
    floor_y = 14 * 20
    objs = [rec(0, 40, floor_y),                                        # hero
            rec(15, 120, floor_y, action=18),                           # text post: lines 3..5
            rec(15, 200, floor_y, action=0, extra={7: -1}),             # pickup (meter)
            rec(15, 240, floor_y, action=0, extra={7: -1}),             # pickup (meter)
            rec(9, 320, floor_y, action=3, p4=0, extra={7: 3, 8: 1, 9: -1}),  # enemy, patrols 3 tiles left, 1 right ([8] also picks slotForType9)
            rec(13, 290, floor_y - 18, action=22),                      # enemy projectile (a drop): hits the hero on contact and is gone
            rec(4, 380, floor_y, action=0, extra={7: 3, 9: 0}),         # lever linked to the platform (id 3): Up snaps the hero to it (state 6)
            rec(2, 460, floor_y),                                       # checkpoint
            rec(5, 500, floor_y - 40, action=4, extra={9: 1, 12: 20, 13: 40}),  # text trigger: script 1 (box x..x+[12], y..y+[13])
            rec(7, 520, floor_y, action=11, delta=4),                   # timed hazard (id 4): idle in state 11; script 1 sets action 10
            rec(55, 560, floor_y - 40, delta=1),                        # path node id 1
            rec(5, 660, 228, delta=2, extra={12: 20, 13: 52}),          # platform rail (id 2): still trigger, its box bounds the ride
            rec(4, 660, floor_y, action=57, delta=3, extra={7: 2, 9: 1, 10: -1}),  # platform (id 3, kind 4 state 57): on the rail, rises 1 px/tick once stood on
            rec(5, 760, 160, action=8, extra={9: 2, 12: 20, 13: 40}),   # door on the floating ledge: script 2, whose screen change opens the results
            rec(13, 780, floor_y, action=13),                           # pickup: unlocks the grapple (mode 4)
            rec(72, 820, 160, extra={7: 1, 8: 0, 9: 0, 10: 128, 11: -1}),  # grapple point [7..11]: type 1 (swing), speed, angle step, range 128 (the slide ends on the floor), held id
            rec(5, 860, floor_y - 40, action=4, extra={9: -1, 12: 20, 13: 40})]  # level end (results); no exit door (state 17 has no way out)
    if lv == 7:
        objs.insert(-1, rec(72, 170, 100, delta=5, extra={7: 1, 8: 0, 9: 0, 10: 0, 11: -1}))  # the boss's anchor, id 5 (range 0: the hero cannot grapple it)
        objs.insert(-1, rec(16, 170, floor_y, action=1, extra={7: 0, 8: 5}))  # boss: rank 0, waits in state 1, linked to id 5
    # the step's pickups stand past x 600, where its ledge climb (state 74) ends the hero's pull-up
    objs += [rec(13, 615, 240, action=0),                              # pickup: unlocks mode 1 (so the right soft key can switch back to it)
             rec(13, 635, 240, action=11)]                             # pickup: unlocks mode 2 (attack 286)
    scripts = [(1, [(1, 2, [(21, 4, 10)])]), (2, [(6, 7, [(22, 15)])])]  # 21: hazard 4 takes action 10; 22: screen 15
    return W, H, col, tiles, bg, objs, scripts


def flying_level(lv):
    """Type 3: 16x60 tiles scrolling upwards at one map pixel per camera pixel (background and
    collision as tall as the overlay); full-width ledges every 13 rows, since getTile reads the
    collision through the 17x13 tile cache; three waves of enemies patrolling on the ledges,
    pickups, a text trigger and the level end at the top."""
    W, H = 16, 60
    # The background is the layer drawTileRows caches, 17 columns wide; getTile reads the
    # collision map through that cache's cells, so both are 17 x H.
    ledge = lambda y: y % 13 == 0
    col = bytes(SOLID if ledge(y) else EMPTY for y in range(H) for x in range(W + 1))
    over = bytes(4 if (x * 7 + y * 3) % 23 == 0 else 0xFF for y in range(H) for x in range(W))
    bg = bytes(SOLID if ledge(y) else 1 + (y // 20) for y in range(H) for x in range(W + 1))
    start_y = H * 20 - 40
    objs = [rec(0, 160, start_y, action=3)]          # hero: take-off (state 3), then flying (4)
    for wave in range(3):
        y = (39 - wave * 13) * 20 - 1                 # feet just above ledge rows 39, 26, 13
        for i in range(3):
            objs.append(rec(9, 80 + i * 80, y, action=3, extra={7: 2, 8: 1, 9: -1}))
        objs.append(rec(15, 160, y + 100, action=0, extra={7: -1}))
    objs += [rec(5, 0, start_y - 160, action=4, extra={9: 1, 12: 320, 13: 40}),  # text trigger: script 1 (box x..x+[12], y..y+[13], the width of the map)
             rec(5, 0, 20, action=4, extra={9: -1, 12: 320, 13: 40})]             # level end (results) at the top; no exit door (state 17 has no way out)
    return W, H, col, over, bg, objs, [(1, [(1, 3)])]


def level_pack(lv):
    if LEVEL_TYPES[lv] == 3:
        W, H, col, over, bg, objs, scripts = flying_level(lv)
        bw = W + 1
        tiles, tw, th = b'', 0, 0
    else:
        W, H, col, tiles, bg, objs, scripts = platform_level(lv)
        bw = W
        over = bytes(0xFF for _ in range(W * H))
    e = [b''] * 14
    e[0] = b''.join(objs)
    e[1], e[2] = bytes(col), size(bw, len(col) // bw)
    if tiles:
        e[4], e[5], e[6] = tiles, size(W, H), flip_bits(W * H)
    e[7] = script_block(scripts, read_texts()[lv + 1])
    e[8], e[9], e[10] = bg, size(bw, len(bg) // bw), flip_bits(len(bg))
    e[11], e[12], e[13] = over, size(W, H), flip_bits(W * H)
    return e


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    write(0, [b''])
    write(1, [logo_sprite(), font_sprite(True), char_map(), font_sprite(False)])
    hud = [(0x203050, 0xE0E0E0), (0x182040, 0x405080), (0x406080, 0xE0E0E0),
           (0x505050, 0xE0E000), (0x604020, 0xE0E0E0), (0x304060, 0xE0E0E0)]
    write(2, [screen_sprite(i, f, e) for i, (f, e) in enumerate(hud)])
    write(3, [actor_sprite(i) for i in range(74)])
    write(4, [b''] * 16)
    write(5, [b''])
    for lv in range(8):
        write(6 + lv, level_pack(lv))
    write(14, [text_table(t) for t in read_texts()])
    write(15, [layer_sprite(i) for i in range(16)])
    write(16, [b'', b''])
    write(17, sounds())


if __name__ == '__main__':
    main()
