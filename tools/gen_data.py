#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources/dh_res/.

Art is flat single-colour PNGs; the tables are StringTable files; sprites and the map are packed
in the ResourceLoader bundles s and m. Run it again after changing a table here.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'dh_res')


def png(width, height, *colours):
    """Flat colours, each filling an equal part of the width from the left."""
    row = b'\x00' + b''.join(bytes(rgb) * (width // len(colours)) for rgb in colours)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def table(entries):
    """StringTable: byte count, then per entry a UTF key, a byte value count and the values."""
    out = struct.pack('>b', len(entries))
    for key, values in entries:
        out += utf(key) + struct.pack('>b', len(values)) + b''.join(utf(v) for v in values)
    return out


def bundle(name, entries):
    """ResourceLoader: name.i holds the ids, name the length-prefixed entries in the same order."""
    index = struct.pack('>h', len(entries)) + b''.join(utf(key) + b'\x00' * 4 for key, _ in entries)
    write(name + '.i', index)
    write(name, b''.join(struct.pack('>i', len(data)) + data for _, data in entries))


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def frg(frames, width, height, rgb):
    """A strip: frame records (height, width, x, y in the strip) and the strip's PNG."""
    out = struct.pack('>b', len(frames))
    for h, w, x, y in frames:
        out += struct.pack('>bbBBB', 0, h, w, x, y)
    return out + png(width, height, rgb)


def sprite_dat(strip, pieces, names, frames=2):
    """One strip, one sequence per piece, and every named sprite playing its piece for frames frames."""
    out = struct.pack('>bb', 1, 0) + utf(strip) + struct.pack('>B', len(pieces))
    for i, (frame, dx, dy) in enumerate(pieces):
        out += struct.pack('>BBbbbb', i, 1, 0, frame, dx, dy)
    out += struct.pack('>b', len(names))
    for name, seq in names:
        out += utf(name) + struct.pack('>b', frames) + bytes([seq] * frames)
    return out


# ---------------------------------------------------------------- sprites
COLOURS = {0: (200, 40, 40), 2: (160, 60, 200), 3: (230, 150, 40), 4: (40, 120, 220),
           5: (120, 90, 60), 6: (40, 160, 140), 7: (90, 90, 90), 10: (110, 110, 110), 11: (150, 40, 90)}
SLOTS = {0: 22, 2: 17, 3: 17, 4: 29}
sprites = []
for t, rgb in COLOURS.items():
    sprites.append(('c%d.frg' % t, frg([(24, 16, 0, 0)], 16, 24, rgb)))
    sprites.append(('r%d.dat' % t, sprite_dat('c%d' % t, [(0, -8, -24)],
                                             [('r%d_%d' % (t, i), 0) for i in range(SLOTS.get(t, 16))])))
sprites.append(('gui.frg', frg([(8, 8, 0, 0), (8, 12, 0, 0)], 12, 8, (255, 220, 0))))
sprites.append(('allgui.dat', sprite_dat('gui', [(0, 0, 2), (1, 0, 0)],
                                        [('cursor', 0)] + [('r-2_%d' % i, 1) for i in range(4)])))
sprites.append(('starimg.frg', frg([(8, 8, 0, 0)], 8, 8, (255, 255, 120))))
sprites.append(('star.dat', sprite_dat('starimg', [(0, -4, -4)], [('star', 0)])))
SKILL_COLOURS = {1: (255, 80, 0), 2: (255, 160, 0), 3: (255, 40, 40), 4: (120, 120, 255), 5: (80, 255, 80),
                 6: (160, 255, 160), 7: (120, 200, 0)}
for s, rgb in SKILL_COLOURS.items():
    sprites.append(('e%d.frg' % s, frg([(16, 16, 0, 0)], 16, 16, rgb)))
    sprites.append(('eff%d.dat' % s, sprite_dat('e%d' % s, [(0, -8, -8)],
                                                [('eff%d' % s, 0), ('eff%d-0' % s, 0), ('eff%d-1' % s, 0)], 3)))
bundle('s', sprites)

# ---------------------------------------------------------------- map 0: 24 x 20 tiles
# tiles: 0 grass, 1 tree, 2 water, 3 path, 4 wall; trees and water are not walkable
TILES = [(60, 170, 60), (20, 90, 30), (40, 90, 200), (200, 180, 120), (130, 130, 130)]
W, H = 24, 20
grid = [[0] * W for _ in range(H)]
for y in range(H):
    for x in range(W):
        if x in (0, W - 1) or y in (0, H - 1):
            grid[y][x] = 1
grid[10] = [1] + [3] * (W - 2) + [1]
for y in range(3, 7):
    for x in range(3, 7):
        grid[y][x] = 2
for y in range(13, 17):
    grid[y][12] = 4
tiles_img = png(16 * len(TILES), 16, *TILES)
me = struct.pack('>bBBbbBB', 0, W - 1, H - 1, 0, 0, 1, len(TILES))
me += struct.pack('>BB', 16, 16) + utf('tiles') + struct.pack('>b', 0)
me += bytes(v for row in grid for v in row)
bits = [1 if grid[i // W][i % W] in (1, 2, 4) else 0 for i in range(W * H)]
for c in range(0, W * H, 64):
    word = sum(b << d for d, b in enumerate(bits[c:c + 64]))
    me += struct.pack('>q', word - (1 << 64) if word >= 1 << 63 else word)
bundle('m', [('0.me', me), ('tiles.png', tiles_img), ('9.png', png(16, 16, (0, 0, 0)))])

# ---------------------------------------------------------------- tables
write('heroes.s', table([
    ('start', ['500', '0', '8', '10', '3']),
    ('0', ['雷昂', '1', '0', '0', '1', '2']),
    ('1', ['艾拉', '1', '1', '2', '3', '4']),
    ('2', ['六号', '1', '0', '3', '1']),
    ('3', ['莱曼', '1', '2', '4', '6']),
]))
write('exp.s', table([(str(tier), ['%d,%d,%d,%d' % f(level) for level in range(1, 32)]) for tier, f in (
    (0, lambda l: (10 + 3 * l, 5 + 2 * l, 8 + l, 3 + l)),
    (1, lambda l: (6 + 2 * l, 3 + l, 5 + l, 6 + 2 * l)),
    (2, lambda l: (7 + 2 * l, 4 + l, 6 + l, 5 + l)))]))
write('skills.s', table([
    ('sk1', ['重斩', '用力劈砍面前的敌人。', '0', '0', '1', '1', '0', '1', '10', '8', '1', '0', '0', '1', '0']),
    ('sk2', ['横扫', '横扫面前的三格。', '0', '0', '3', '1,1,1', '-1,0,1', '1', '15', '5', '1', '0', '0', '3', '0']),
    ('sk3', ['火球', '烧灼身边四格的敌人。', '1', '1', '4', '1,-1,0,0', '0,0,1,-1', '1', '12', '10', '1', '0', '0', '4', '0']),
    ('sk4', ['雷击', '打击两格外的敌人。', '1', '1', '4', '2,-2,0,0', '0,0,2,-2', '2', '20', '15', '1', '0', '0', '4', '0']),
    ('sk5', ['治疗', '治疗身边的同伴。', '2', '0', '5', '1,-1,0,0,0', '0,0,1,-1,0', '1', '10', '30', '1', '0', '0', '5', '0']),
    ('sk6', ['强化治疗', '大量治疗身边的同伴。', '2', '0', '5', '1,-1,0,0,0', '0,0,1,-1,0', '1', '20', '60', '1', '0', '0', '5', '1']),
    ('sk7', ['毒液', '向四周喷出毒液。', '1', '1', '4', '1,-1,0,0', '0,0,1,-1', '1', '5', '3', '1', '0', '0', '4', '0']),
]))
ITEM = ['name', 'title', 'kind', 'slot', 'price', 'hp', 'mp', 'atk', 'def', 'acc', 'eva', 'level', 'up', 'cost']
def item(name, title, kind=2, slot=0, price=0, hp=0, mp=0, atk=0, dfn=0, acc=0, eva=0, level=0, up=-1, cost=0):
    return [name, title] + [str(v) for v in (kind, slot, price, hp, mp, atk, dfn, acc, eva, level, up, cost)]
write('items.s', table([
    ('40', item('龙心石', '强化装备用的宝石。')),
    ('101', item('铁剑', '普通的铁剑，村里的铁匠打造，结实耐用。', 1, 0, 100, atk=5, level=1, up=102, cost=10)),
    ('102', item('钢剑', '锋利的钢剑。', 1, 0, 300, atk=10, level=2, up=103, cost=30)),
    ('103', item('龙心剑', '传说中的剑。', 1, 0, 900, atk=18, acc=3, level=3)),
    ('111', item('皮甲', '结实的皮甲。', 1, 1, 80, dfn=4, level=1, up=112, cost=10)),
    ('112', item('锁子甲', '坚固的锁子甲。', 1, 1, 250, dfn=8, eva=1, level=2)),
    ('114', item('药草', '恢复50点HP。', 0, 0, 20, hp=50)),
    ('115', item('魔法水', '恢复30点MP。', 0, 0, 30, mp=30)),
]))
write('npcs.s', table([
    ('0', ['10', '村长', '5', '12', '6', '2', '0', '0',
           '欢迎来到半树村，年轻人。听说你们要去逆水城参加王国的斗士大赛？路上要小心，'
           '城外常有野狼出没。去找商人买些药草和装备吧，斗士会陪你们练习。祝你们好运！']),
    ('1', ['11', '商人', '6', '15', '12', '1', '1', '101,111,114,115', '要买点什么吗？']),
    ('2', ['12', '斗士', '7', '18', '8', '1', '2', '0', '想参加斗士大赛？先赢过我的伙伴们吧！']),
    ('3', ['13', '村民', '5', '6', '14', '0', '0', '0', '今天天气真好。']),
]))
enemy = lambda eid, name, t, speed, hp, mp, level, atk, dfn, acc, eva, skill, exp: [
    str(eid), name, str(t), str(speed), str(hp), str(mp), '0', '0', '0', '0', '1', str(level),
    str(atk), str(dfn), str(acc), str(eva), str(skill), '0', '0', str(exp)]
write('enemies.s', table([
    ('g0', ['50,17,8', '50,19,9', '51,19,7']),
    ('50', enemy(50, '野狼', 10, 3, 40, 10, 1, 9, 3, 5, 3, 7, 8)),
    ('51', enemy(51, '强盗', 11, 2, 60, 5, 2, 11, 4, 6, 4, 0, 12)),
]))
write('tips.s', table([('tips', [
    '提示：方向键先转身，再按一次才会前进。',
    '提示：面对村民按确认键可以和他交谈。',
    '提示：左右软键打开游戏菜单。',
    '提示：数字键0进入商城。',
    '提示：装备可以用龙心石强化。',
    '提示：战斗中按左软键使用技能。',
    '提示：药草可以恢复HP。',
    '提示：记得经常存档。',
    '提示：打倒敌人可以获得经验。'])]))

# ---------------------------------------------------------------- art
write('button.png', png(28, 12, (255, 230, 120)))
write('ft.png', png(120, 5, (120, 80, 40)))
write('fl.png', png(5, 60, (120, 80, 40)))
for i, rgb in enumerate([(90, 60, 30), (200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60),
                         (200, 60, 200), (60, 200, 200), (220, 220, 220)]):
    write('option%d.png' % i, png(120 if i == 0 else 100, 20 if i == 0 else 16, rgb))
for i in range(1, 4):
    write('fire%d.png' % i, png(40, 16, (255, 100 + 50 * i, 0)))
write('title.png', png(160, 90, (60, 30, 90)))
write('gil.png', png(100, 40, (40, 120, 40)))
for i in range(12):
    if i != 1:
        write('string/%d.png' % i, png(12, 12, (240, 240, 240)))
write('face/r0.png', png(40, 40, (230, 200, 170)))
# a valid MIDI file with one short note, for each piece of music
for i in range(3):
    track = bytes([0, 0x90, 60 + i * 4, 80, 96, 0x80, 60 + i * 4, 0, 0, 0xff, 0x2f, 0])
    write('%d.mid' % i, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
