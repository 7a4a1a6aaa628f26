#!/usr/bin/python3
"""Builds the game's binary resources into src/main/resources from the readable sources in tools/.

  menus/menuNN.json -> /menuNN.bin    the packed menu files GameRenderer reads
  font: DejaVu Sans (Debian's fonts-dejavu-core) -> /menufont.png, /menufont.rff, /menufontpal.bin
  placeholder art -> /logo0.png .. /logo2.png (flat colour), /snd0.wav .. /snd8.wav (short tones)

Run with Debian's python3 and python3-pil: /usr/bin/python3 tools/build_resources.py
"""
import json, math, os, struct, wave
from PIL import Image, ImageDraw, ImageFont

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
FONT_TTF = '/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'
FIRST_CHAR, LAST_CHAR = 32, 255
# Colour rows of the font palette: row n is font frame n in the menu files.
FONT_COLOURS = [(255, 255, 255), (255, 220, 60), (20, 20, 20), (150, 150, 150),
                (90, 220, 90), (230, 70, 60), (120, 180, 255), (255, 160, 40)]


def out(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def build_font():
    """One row of glyphs, white on transparent, with its widths in the .rff file."""
    font = ImageFont.truetype(FONT_TTF, 12)
    ascent, descent = font.getmetrics()
    height = ascent + descent
    chars = [chr(c) for c in range(FIRST_CHAR, LAST_CHAR + 1)]
    widths = [max(1, int(round(font.getlength(c)))) if c.isprintable() else 4 for c in chars]
    img = Image.new('P', (sum(widths), height), 0)
    img.putpalette([0, 0, 0, 255, 255, 255])
    draw = ImageDraw.Draw(img)
    x = 0
    for c, w in zip(chars, widths):
        if c.isprintable():
            draw.text((x, 0), c, font=font, fill=1)
        x += w
    path = os.path.join(OUT, 'menufont.png')
    img.save(path, transparency=0, bits=1)
    out('menufont.rff', struct.pack('<BHH', height, FIRST_CHAR, len(chars)) + bytes(widths))
    rows = b''.join(bytes((0, 0, 0) + c) for c in FONT_COLOURS)
    out('menufontpal.bin', struct.pack('<4sHH', b'PAL1', 6, len(FONT_COLOURS)) + rows)


def flat_png(name, w, h, colour):
    Image.new('RGB', (w, h), colour).save(os.path.join(OUT, name))


def tone(name, freq, ms):
    with wave.open(os.path.join(OUT, name), 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(8000)
        n = 8000 * ms // 1000
        w.writeframes(bytes(128 + int(40 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(n)))


# ---- menus -----------------------------------------------------------------------------------

ITEM_TYPES = {'sprite': 1, 'image': 3, 'box': 5, 'bar': 6, 'text': 7, 'wrap': 8, 'number': 12}
KEYS = {'left': 0, 'right': 1, 'up': 2, 'down': 3, 'fire': 4, 'rsoft': 5, 'lsoft': 6, 'zero': 7}
ACTIONS = {'goto-save': 0, 'goto': 1, 'back-save': 2, 'back': 3, 'inc': 4, 'dec': 5, 'command': 6, 'set': 7}


def rgb(v):
    return bytes(((v >> 16) & 255, (v >> 8) & 255, v & 255))


def item_bytes(it):
    t = ITEM_TYPES[it['type']]
    vis = it.get('visible', 1)
    w, h = it.get('w', 0), it.get('h', 0)
    if t == 5:
        return bytes((t, vis, w, h)) + rgb(it['fill']) + rgb(it.get('border', it['fill'])) + \
            rgb(it.get('shadow', 0)) + bytes((0x80 if 'shadow' in it else 0, 255))
    if t in (7, 8):
        ptr = it['text'] if 'cell' not in it else 0x8000 | it['cell']
        b = bytes((t, vis, w, h)) + struct.pack('>H', ptr) + bytes((it.get('idx', 0), it.get('font', 0), it.get('colour', 0)))
        if t == 8:
            b += bytes((it.get('centre', 0),)) + rgb(it.get('background', 0xfffffe))
        return b
    if t == 12:
        return bytes((t, vis, it.get('digits', 0), it.get('pad', 0), it.get('font', 0), it.get('colour', 0))) + struct.pack('>i', it.get('value', 0))
    if t == 1:
        return bytes((t, vis, it['sprite'], it.get('cell', 0), it.get('row', 0)))
    if t == 3:
        return bytes((t, vis, it['sprite'], it.get('row', 0)))
    if t == 6:
        return bytes((t, vis, it['sprite'], it['tiles'], it['max'])) + struct.pack('>i', it.get('value', 0)) + bytes((it.get('row', 0),))
    raise ValueError(it)


def patches(lst):
    b = bytes((len(lst),))
    for p in lst:
        if 'flag' in p:
            b += bytes((p['item'], p['off'], 0x80 | p['size'], p['flag']))
        elif 'scrollable' in p:
            b += bytes((p['item'], p['off'], 0x40 | p['size'], p['scrollable']))
        else:
            b += bytes((p['item'], p['off'], len(p['bytes']))) + bytes(p['bytes'])
    return b


def box(n):
    return struct.pack('<hhhh', n.get('x', 0), n.get('y', 0), n.get('w', 0), n.get('h', 0))


class MenuBuilder:
    def __init__(self, spec):
        self.spec = spec
        self.refs = []     # node bytes of each reference target, built after the scenes

    def node(self, n):
        kind = n.get('kind', 'box')
        if kind == 'box':
            flags = 0
            extra = b''
            if n.get('item') is not None:
                flags |= 0x80
                extra += bytes((n['item'],))
            if n.get('alt') is not None:
                flags |= 0x40
                extra += bytes((n['alt'],))
            if n.get('scroll'):
                flags |= 0x20
                extra += b'\0'
            if n.get('hscroll'):
                flags |= 0x10
            if n.get('overlay') is not None:
                flags |= 0x08
                extra += bytes((n['overlay'],))
            kids = n.get('children', [])
            return bytes((flags,)) + box(n) + bytes((len(kids),)) + extra + b''.join(self.node(k) for k in kids)
        if kind == 'leaf':
            item = n.get('item')
            return bytes((2,)) + box(n) + bytes((255 if item is None else item, n.get('anchor', 0) | n.get('layout', 0) << 2))
        # a selectable: a reference to another node, with its script
        ref = len(self.refs)
        self.refs.append(n)
        b = bytes((0x83,)) + box(n) + bytes((ref,)) + patches(n.get('patches', []))
        s = n.get('script', {})
        header = (s.get('event', 255) << 24) | ((s.get('rightstep', 0) & 63) << 18) | ((s.get('leftstep', 0) & 63) << 12)
        acts = b''
        for a in s.get('actions', []):
            key, action, arg = a[0], a[1], a[2] if len(a) > 2 else 0
            acts += bytes((KEYS[key] << 4 | ACTIONS[action], arg))
            if action == 'set':
                acts += bytes((a[3],))
        return b + struct.pack('<I', header & 0xffffffff) + bytes((len(acts),)) + acts

    def slot(self, s):
        if not s:
            return b'\0'
        body = bytes((s['max'],)) + struct.pack('<H', s['extent']) + b''.join(struct.pack('<H', v) for v in s['values'])
        return bytes((len(body),)) + body

    def text_item(self, **kw):
        kw.setdefault('type', 'text')
        self.spec['items'].append(kw)
        return len(self.spec['items']) - 1

    def expand(self, sc):
        """Turns a "list" scene (a title and rows of choices) into counters, items and nodes.

        Items 0, 1 and 2 of every menu are the background, the selected row and a plain row. A
        row is {"text": id, "event": code, "fire": [action, arg], "flag": f, "values": id}: with a
        flag, left and right step flags[f] and the row shows text values + flags[f] beside it. A
        row with "inner" nodes shows those instead of a label; the row's patches hold for them.
        """
        lst = sc.pop('list')
        kids = []
        rh = lst.get('h', 22)       # row height; the label stays centred in a shorter row
        ty = 3 - (22 - rh) // 2
        y = lst.get('y', 70)
        if 'title' in lst:
            t = self.text_item(text=lst['title'], colour=1)
            kids.append({'kind': 'leaf', 'x': 0, 'y': y - 36, 'w': 240, 'h': 20, 'item': t, 'anchor': 2})
        for row in lst.get('rows', []):
            acts = []
            inner = []
            if 'flag' in row:
                acts += [['left', 'dec', row['flag']], ['right', 'inc', row['flag']]]
            if 'fire' in row:
                acts.append(['fire'] + row['fire'])
            acts += row.get('keys', [])
            if 'back' in lst:
                acts.append(['rsoft'] + lst['back'])
            label = row['item'] if 'item' in row else self.text_item(text=row['text'])
            patches = []
            if 'values' in row:
                inner.append({'kind': 'leaf', 'x': 8, 'y': 3, 'w': 184, 'h': 20, 'item': label, 'anchor': 0})
                v = self.text_item(text=row['values'], colour=1)
                patches.append({'item': v, 'off': 5, 'size': 1, 'flag': row['flag']})
                inner.append({'kind': 'leaf', 'x': 8, 'y': 3, 'w': 184, 'h': 20, 'item': v, 'anchor': 1})
            else:
                inner.append({'kind': 'leaf', 'x': 0, 'y': ty, 'w': 200, 'h': 20, 'item': label, 'anchor': 2})
            plain = 'inner' in row
            if plain:
                inner = row['inner']
            kids.append({'kind': 'ref', 'x': 20, 'y': y, 'w': 200, 'h': rh, 'patches': patches + row.get('patches', []),
                         'script': {'event': row.get('event', 255), 'actions': acts},
                         'node': {'w': 200, 'h': rh, 'item': None if plain else 2, 'alt': None if plain else 1,
                                  'children': inner}})
            y += lst.get('step', 26)
        if not lst.get('rows') and 'back' in lst:
            # A scene with nothing to choose still needs a script for its back key.
            kids.append({'kind': 'ref', 'script': {'actions': [['rsoft'] + lst['back'], ['lsoft'] + lst['back'], ['fire'] + lst['back']]},
                         'node': {'kind': 'leaf'}})
        sc['items'] = len(lst.get('rows', []))
        sc['root'] = {'x': 0, 'y': 0, 'w': 240, 'h': 320, 'item': lst.get('background', 0),
                      'children': kids + lst.get('extra', [])}

    def scene(self, sc):
        if 'list' in sc:
            self.expand(sc)
        counters = b''.join(bytes((c[0], c[1])) + struct.pack('<i', c[2]) for c in sc.get('counters', []))
        root = self.node(sc['root'])
        return bytes((sc.get('font', 0), sc.get('colour', 0), sc.get('left', 28) & 255, sc.get('right', 28) & 255,
                      sc.get('bar', 255), sc.get('layout', 0x52), sc.get('items', 0), len(counters))) + counters + \
            b'\0\0' + self.slot(sc.get('hslot')) + self.slot(sc.get('vslot')) + root

    def build(self):
        spec = self.spec
        scenes = [self.scene(sc) if sc else None for sc in spec['scenes']]
        ref_nodes = []
        i = 0
        while i < len(self.refs):      # a target may hold selectables of its own
            r = self.refs[i]
            ref_nodes.append(b'\0' + patches(r.get('selected', [])) + self.node(r['node']))
            i += 1
        items = [item_bytes(it) for it in spec['items']]
        table = b''
        pos = 2 * len(items)
        for it in items:
            table += struct.pack('<H', pos)
            pos += len(it)
        chunk = table + b''.join(items)
        fonts = b''.join(bytes((f, 0, 0, 0, 0, 0)) for f in spec['fonts'])
        buttons = bytes((len(spec['buttons']),)) + b''.join(
            b[0].encode('latin-1') + b'\0' + b[1].encode('latin-1') + b'\0' + b'\0' for b in spec['buttons'])
        # layout: header, scene table, scenes, ref table, refs, item chunk, fonts, buttons
        data = bytearray(17)
        scene_table_at = len(data)
        data += bytes((len(scenes),)) + b'\0\0' * len(scenes)
        empty = None
        for k, s in enumerate(scenes):
            if s is None:
                continue
            struct.pack_into('<H', data, scene_table_at + 1 + 2 * k, len(data))
            data += s
        ref_table_at = len(data)
        data += b'\0\0' * len(ref_nodes)
        for k, r in enumerate(ref_nodes):
            struct.pack_into('<H', data, ref_table_at + 2 * k, len(data))
            data += r
        chunk_at = len(data)
        data += chunk
        fonts_at = len(data)
        data += fonts
        buttons_at = len(data)
        data += buttons
        struct.pack_into('<HHHHHHHHB', data, 0, 0, scene_table_at, ref_table_at, chunk_at, fonts_at, 0, buttons_at, 0,
                         spec.get('start', 0))
        return bytes(data)


def build_menus():
    for name in sorted(os.listdir(os.path.join(HERE, 'menus'))):
        if name.endswith('.json'):
            with open(os.path.join(HERE, 'menus', name)) as f:
                spec = json.load(f)
            out(name[:-5] + '.bin', MenuBuilder(spec).build())


# ---- team data -------------------------------------------------------------------------------

FIRST = ['Adam', 'Ben', 'Carl', 'Dan', 'Eli', 'Finn', 'Gus', 'Hal', 'Ivo', 'Jon', 'Kai', 'Leo', 'Max',
         'Ned', 'Olly', 'Pip', 'Ray', 'Sam', 'Tom', 'Vic', 'Will', 'Zak']
LAST = ['Ash', 'Bell', 'Crane', 'Dale', 'Ford', 'Gray', 'Hale', 'Irons', 'Judd', 'Kerr', 'Lowe',
        'Marsh', 'Nash', 'Oakes', 'Pike', 'Reed', 'Stone', 'Tate', 'Vance', 'Webb', 'York', 'Quill']
# Position codes of the 20 players: 0 keeper, 1 defender, 2 midfielder, 3 forward.
POSITIONS = [0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 1, 1, 2, 2, 2, 3, 3]


def player(seed, index, rating):
    """One player record: position and name, ten 6-bit attributes, shirt number, looks."""
    first = FIRST[(seed * 7 + index * 3) % len(FIRST)]
    last = LAST[(seed * 5 + index * 11) % len(LAST)]
    name = ('%s. %s' % (first[0], last)).encode('utf-8')[:15]
    base = max(8, min(55, (rating - 40) * 63 // 50))
    attrs = [max(1, min(63, base + ((seed * 13 + index * 17 + k * 7) % 15) - 7)) for k in range(10)]
    a = sum(attrs[k] << (6 * k) for k in range(5))
    b = sum(attrs[5 + k] << (6 * k) for k in range(5)) | ((index % 4) << 30)
    return bytes((POSITIONS[index] << 4 | len(name),)) + name + struct.pack('<II', a, b) + \
        bytes((index + 1, (seed + index) % 4))


def build_teams():
    colours = {}
    table = b''
    leagues = []
    with open(os.path.join(HERE, 'teams.txt')) as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            if line.startswith('colours:'):
                for k, entry in enumerate(line[8:].split()):
                    cname, value = entry.split('=')
                    rgbhex, kind = value.split(':')
                    v = int(rgbhex, 16)
                    colours[cname] = k
                    table += bytes((v & 255, (v >> 8) & 255, v >> 16, int(kind)))
            elif line.startswith('league '):
                leagues.append([])
            else:
                leagues[-1].append([p.strip() for p in line.split('|')])
    data = bytearray(bytes((len(leagues),)) + b'\0\0' * len(leagues) + table)
    seed = 0
    for g, teams in enumerate(leagues):
        struct.pack_into('<H', data, 1 + 2 * g, len(data))
        at = len(data)
        data += bytes((len(teams),)) + b'\0\0' * len(teams)
        for t, (name, short, kit1, kit2, formation, rating) in enumerate(teams):
            struct.pack_into('<H', data, at + 1 + 2 * t, len(data))
            rec = name.encode('utf-8')[:16].ljust(16, b'\0') + short.encode('ascii')[:3].ljust(3, b'\0')
            for kit in (kit1, kit2):
                shirt, shorts, socks = [colours[c] for c in kit.split('/')]
                rec += bytes((shorts, shirt, shorts, socks))
            rec += bytes((int(formation) << 4 | 2, 0x43, int(rating)))
            data += rec + b''.join(player(seed, i, int(rating)) for i in range(20))
            seed += 1
    out('tdata.bin', bytes(data))


# ---- match art -------------------------------------------------------------------------------
# Blank placeholder art for the match view: flat single-colour frames of the sizes the drawing
# code needs. Palette-swapped sheets are indexed PNGs whose pixels use the palette entry the game
# recolours (e.g. entry 1, the shirt, on the player sheets). Some names are taken from the Java
# sources, so that each file sits where the code loads it.

def java_names():
    src = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'Platform.java')).read()
    import re
    base = re.search(r'String spriteBase = "([^"]+)"', src).group(1)
    anim = re.search(r'String strName = "([^"]+)"', src).group(1)
    map_name = re.search(r'ResourceLoader\.readResource\("([^"]+)"', src).group(1)
    return base, anim, map_name


def indexed_png(name, w, h, colours, fill=1, transparent=True, pixels=None):
    """An indexed PNG of w x h filled with palette entry fill; entry 0 is transparent."""
    img = Image.new('P', (w, h), fill)
    pal = []
    for c in colours:
        pal += list(c)
    img.putpalette(pal)
    if pixels:
        pixels(img)
    kw = {'transparency': 0} if transparent else {}
    img.save(os.path.join(OUT, name.lstrip('/')), **kw)


def spr(name, cells, w, h, colours=((0, 0, 0), (255, 255, 255)), fill=1, pixels=None, pivot=None):
    """A .spr file with one frame per cell, the frames side by side in one PNG sheet."""
    indexed_png(name[:-4] + '.png', w * cells, h, colours, fill, True, pixels)
    def chunk(tag, data):
        return tag.encode('ascii') + struct.pack('<H', len(data)) + data
    data = b'SPR1' + chunk('HD', struct.pack('<HHB', cells, 0, 1))
    data += chunk('FR', bytes([1] * cells))
    if pivot:
        data += chunk('Fs', b''.join(struct.pack('<HH', pivot[0], pivot[1]) for _ in range(cells)))
    data += chunk('Ss', b''.join(struct.pack('<HH', i * w, 0) for i in range(cells)))
    data += chunk('Ds', b''.join(struct.pack('<HH', w << 1, h << 1) for _ in range(cells)))
    out(name.lstrip('/'), data)


def palette_file(name, rows):
    """A palette file: an 8-byte header with the row length at bytes 4-5, then RGB rows."""
    out(name.lstrip('/'), struct.pack('<4sHH', b'PAL1', 3 * len(rows[0]), len(rows)) +
        b''.join(bytes(c) for row in rows for c in row))


GREEN = (40, 140, 50)
BODY_FRAMES = 4


def build_match_art():
    base, anim, map_name = java_names()
    flat_png('ball.png', 14, 80, (250, 250, 250))
    flat_png('tunnel_sideonview.png', 60, 40, (90, 90, 90))
    flat_png('stand_shadow.png', 139 * 16, 16, (30, 90, 35))
    flat_png('stippleblock.png', 8, 8, (20, 20, 20))
    flat_png('score.png', 60, 16, (20, 20, 60))
    flat_png('plrname.png', 100, 14, (20, 20, 60))
    flat_png('microgamegreen.png', 20, 8, (40, 200, 40))
    # The pitch: every map tile is flat grass from grass.png; the crowd is one tile of colour 0.
    w, h = 139, 44
    out(map_name.lstrip('/'), bytes((0, 0, w, h)) + struct.pack('<hbB', 0, 0, 0) * (w * h))
    indexed_png('pitch_crowd.png', 16, 16, [(120, 120, 120)] * 16, 0, False)
    out('pitch_crowd.chr', b'\0\0' * 2224)
    def stripes(img):
        for y in range(80):
            for x in range(64):
                img.putpixel((x, y), (y // 16) & 1)
    indexed_png('grass.png', 64, 80, [(40, 140, 50), (50, 160, 60)], 0, False, stripes)
    palette_file('grasspal.bin', [[(40, 140, 50), (50, 160, 60)], [(30, 120, 40), (45, 150, 55)], [(40, 140, 50), (50, 160, 60)]])
    white = ((0, 0, 0), (255, 255, 255))
    spr('corner_flag.spr', 4, 6, 14, ((0, 0, 0), (230, 200, 40)))
    spr('corner_shad.spr', 4, 8, 4, ((0, 0, 0), (20, 60, 20)))
    spr('adboards.spr', 8, 48, 10, ((0, 0, 0), (200, 200, 210)))
    spr('net.spr', 4, 40, 30, white)
    spr('net_shad_multibox_new.spr', 2, 40, 8, ((0, 0, 0), (20, 60, 20)))
    spr('net_wobble_l.spr', 3, 20, 30, white)
    spr('net_wobble_r.spr', 3, 20, 30, white)
    # The power bar: 4-pixel cells, 0 to 3 the bar itself and 4 its moving marker.
    def skill_bar(img):
        for x in range(20):
            for y in range(12):
                img.putpixel((x, y), 2 if x >= 16 else 1)
    spr('skill_bar.spr', 5, 4, 12, ((0, 0, 0), (90, 90, 90), (255, 230, 0)), pixels=skill_bar)
    spr('pointers_new.spr', 6, 10, 10, ((0, 0, 0), (255, 255, 0)))
    palette_file('pointers_newpal.bin', [[(0, 0, 0), c] for c in ((255, 255, 0), (255, 120, 0), (80, 200, 255), (255, 40, 40))])
    # The shoot-out's kick markers: cell 0 a kick to come, 1 a miss, 2 a goal.
    def kick_markers(img):
        for x in range(24):
            for y in range(8):
                img.putpixel((x, y), 1 + x // 8)
    spr('penalties.spr', 3, 8, 8, ((0, 0, 0), (150, 150, 150), (220, 40, 40), (40, 200, 60)), pixels=kick_markers)
    spr('mcards.spr', 6, 6, 8, ((0, 0, 0), (250, 220, 0)))
    spr('formation.spr', 16, 8, 8, [(0, 0, 0)] + [(255, 255, 255)] * 9)
    spr('replay_icons.spr', 8, 12, 12, white)
    spr('replay_buttons.spr', 8, 16, 12, white)
    spr('crosshair.spr', 2, 12, 12, ((0, 0, 0), (255, 40, 40)))
    spr('manager.spr', 12, 24, 24, ((0, 0, 0), (220, 180, 150)))
    spr('shadows.spr', 65, 12, 6, ((0, 0, 0), (20, 70, 25)))
    spr('mudleft.spr', 2, 8, 4, ((0, 0, 0), (90, 70, 40)))
    spr('mudright.spr', 2, 8, 4, ((0, 0, 0), (90, 70, 40)))
    palette_file('mudleftpal.bin', [[(0, 0, 0), (90, 70, 40)], [(0, 0, 0), (70, 60, 35)]])
    spr('skidmarks.spr', 4, 8, 4, ((0, 0, 0), (60, 100, 40)))
    palette_file('skidmarkspal.bin', [[(0, 0, 0), (60, 100, 40)], [(0, 0, 0), (50, 90, 35)], [(0, 0, 0), (60, 100, 40)]])
    spr('crowdflag.spr', 8, 6, 6, [(0, 0, 0)] + [(200, 200, 200)] * 9)
    for i in range(1, 7):
        spr('mlb%02d.spr' % i, 1, 24, 24, ((0, 0, 0), (200, 200, 200)))
    # The kit preview: entry 0 clear, then four kit colours in three shades each.
    indexed_png('mshirt.png', 24, 24, [(0, 0, 0)] + [(200, 200, 200)] * 12, 1)
    # Players: 31-colour sheets; entry 1 is the shirt, 10 the shorts, 13 the socks.
    player = [(0, 0, 0)] + [(128, 128, 128)] * 30
    def body(img):
        for f in range(BODY_FRAMES):
            for y in range(12, 17):
                for x in range(10):
                    img.putpixel((f * 10 + x, y), 10)
            for y in range(17, 20):
                for x in range(10):
                    img.putpixel((f * 10 + x, y), 13)
    for group in ('goalkeeper', 'outfield', 'default_group'):
        spr(base + group + '_pg00.spr', BODY_FRAMES, 10, 20, player, 1, body, (5, 19))
        for page in (1, 2, 3):
            spr(base + group + '_pg0%d.spr' % page, BODY_FRAMES, 10, 20, player, 0, None, (5, 19))
        out((base + group + '_lookup').lstrip('/'), struct.pack('<%dH' % BODY_FRAMES, *([BODY_FRAMES] * BODY_FRAMES)))
        spr('ball_' + {'goalkeeper': 'goalkeeper', 'outfield': 'outfield', 'default_group': 'common'}[group] + '.spr',
            BODY_FRAMES, 4, 4, white, 0, None, (2, 2))
    spr('legs.spr', 2, 10, 6, player, 13)
    spr('legskin.spr', 2, 10, 6, player, 13)
    build_animations(anim)


ANIMATIONS = 130
LOOPING = 1


def build_animations(name):
    """Every animation has frames in all eight directions: four frames of two ticks, contact on
    tick 4, looping; the frames are the body cells 0 to 3 of the default group."""
    data = bytearray(b'ANI' + bytes((2, 0x1 | 0x4)))
    data += struct.pack('<H', ANIMATIONS) + b'\0\0' + b'\0\0' * ANIMATIONS + b'\0\0'
    for a in range(ANIMATIONS):
        data += bytes((0xff, 0, LOOPING, 4, 8, 2)) + struct.pack('<H', BODY_FRAMES)
        for d in range(8):
            data += bytes((d,)) + bytes(range(BODY_FRAMES))
    out(name.lstrip('/'), bytes(data))


if __name__ == '__main__':
    build_font()
    for i, c in enumerate([(20, 60, 140), (30, 120, 50), (150, 30, 30)]):
        flat_png('logo%d.png' % i, 160, 100, c)
    for i in range(9):
        tone('snd%d.wav' % i, 440 + 110 * i, 250 if i else 1500)
    grey = Image.new('P', (240, 320), 0)
    grey.putpalette([128, 128, 128])
    grey.save(os.path.join(OUT, 'mbg.png'), bits=1)
    build_menus()
    build_teams()
    build_match_art()
