#!/usr/bin/env python3
"""Writes the placeholder images src/main/assets/<name>.png for every name the game loads: the name
tables in ResourceTable.java plus the literal names (logo, md, ef38, ui_ss6, ditem<N>). Each is one
solid shape sized for its use; buttons that the code hit-tests carry a word for what they do.
Run: python3 tools/make_assets.py   (from the repository root or anywhere)."""
import colorsys, os, re, sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pngdraw import Canvas

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'com', 'melnetix', 'nakedking1googleF', 'ResourceTable.java')
OUT = os.path.join(ROOT, 'src', 'main', 'assets')
LITERALS = ['logo', 'md', 'ef38', 'ui_ss6'] + ['ditem%d' % i for i in range(3)]

WHITE, BLACK, DARK = (255, 255, 255), (0, 0, 0), (40, 30, 20)
PANEL, PANEL_EDGE = (250, 236, 200), (150, 100, 50)      # light panels: the code writes dark text on them


def hue(h, s=0.6, v=0.85):
    r, g, b = colorsys.hsv_to_rgb((h % 360) / 360.0, s, v)
    return int(r * 255), int(g * 255), int(b * 255)


def darker(c, f=0.6):
    return tuple(int(x * f) for x in c[:3])


def names():
    src = open(SRC, encoding='utf-8').read()
    out = []
    for m in re.finditer(r'static String\[\](?:\[\])? \w+ = (.*?);\n', src, re.S):
        out += re.findall(r'"([^"]+)"', m.group(1))
    out += LITERALS
    seen, res = set(), []
    for n in out:
        if n not in seen:
            seen.add(n)
            res.append(n)
    return res


# --- shapes -----------------------------------------------------------------------------------
def button(w, h, word, color, textc=WHITE):
    c = Canvas(w, h)
    c.rounded(0, 0, w, h, min(w, h) // 5, darker(color))
    c.rounded(3, 3, w - 3, h - 3, min(w, h) // 5, color)
    if word:
        c.fit_text(word, w / 2, h / 2, w - 16, h - 12, textc)
    return c


def plate(w, h, color, edge=None):
    c = Canvas(w, h)
    c.rounded(0, 0, w, h, min(w, h) // 8, edge or darker(color))
    c.rounded(5, 5, w - 5, h - 5, min(w, h) // 8, color)
    return c


def disc(w, h, color, word=None, textc=WHITE):
    c = Canvas(w, h)
    c.ellipse(0, 0, w, h, darker(color))
    c.ellipse(3, 3, w - 3, h - 3, color)
    if word:
        c.fit_text(word, w / 2, h / 2, w * 0.7, h * 0.5, textc)
    return c


def block(w, h, color):
    c = Canvas(w, h)
    c.rect(0, 0, w, h, color)
    return c


def figure(w, h, color, frame, c=None, x=0, y=0):
    """A unit sprite: one rounded body standing on the bottom centre (GameData.hitboxes 50,100);
    frames lean a little."""
    c = c or Canvas(w, h)
    lean = (frame % 4) * 3 - 4
    bw = w * 6 // 10
    x0 = x + (w - bw) // 2 + lean
    c.rounded(x0, y + h // 10, x0 + bw, y + h, bw // 2, darker(color))
    c.rounded(x0 + 3, y + h // 10 + 3, x0 + bw - 3, y + h - 3, bw // 2, color)
    return c


def unit_color(i, j=0, skin=''):
    if skin:                                  # alternative skins of units 15/17/19: teal
        return hue(170 + i, 0.6, 0.9 - 0.08 * (j % 4))
    base = 200 if i <= 20 else (345 if i <= 55 else 270)   # allies blue, enemies red, the rest purple
    return hue(base + (i * 7) % 40, 0.65, 0.9 - 0.08 * (j % 4))


def arrow(w, h, color, left):
    c = Canvas(w, h)
    pts = [(w, 0), (0, h / 2), (w, h)] if left else [(0, 0), (w, h / 2), (0, h)]
    c.polygon(pts, color)
    return c


def digit(ch, w, h, color):
    c = Canvas(w, h)
    k = 1
    while (k + 1) * 5 <= w - 3 and (k + 1) * 7 <= h - 3:
        k += 1
    c.text(ch, w / 2 + 1, h / 2 + 1, k, darker(color, 0.3))      # shadow
    c.text(ch, w / 2, h / 2, k, color)
    return c


def atlas():
    """md: DrawUtils.drawUnitIcon cuts cells 100 px wide, ten per row; cell (d%10, d/10) shows
    unit d (its sprite colour, its id)."""
    c = Canvas(1000, 800)
    for d in range(80):
        x, y = (d % 10) * 100, (d // 10) * 100
        figure(100, 100, unit_color(d), 1, c, x, y)
        c.text(str(d), x + 50, y + 60, 3, WHITE)
    return c


# --- what each name is ------------------------------------------------------------------------
MUI = {3: 'PLAY', 4: 'PLAY', 5: 'CONTINUE', 6: 'CONTINUE', 7: 'HELP', 8: 'HELP', 9: 'DATA', 10: 'DATA',
       11: 'MORE', 12: 'MORE', 17: 'MAIL', 18: 'LINK', 19: 'GIFT'}
MODE = {1: 'FREE', 2: 'DUNGEON', 3: 'STORY', 4: 'FREE', 5: 'DUNGEON', 6: 'EASY', 7: 'NORMAL',
        8: 'HARD', 9: 'EASY', 10: 'NORMAL', 11: 'HARD'}


def spec(n):
    m = re.match(r'([a-z_]+?)(\d*)([a-z]*)(?:_(\d+))?$', n)
    fam, skin = m.group(1), m.group(3)
    i = int(m.group(2) or 0)
    j = int(m.group(4) or 0)

    if n == 'logo':
        return button(480, 240, 'LOGO', (60, 90, 170))
    if n == 'md':
        return atlas()
    if fam == 'bg_map':                       # [0] sky, [1] ground; drawn twice side by side at scale 2
        if j == 0:
            return block(320, 360, hue(200 + i * 9, 0.35, 0.95))
        return block(320, 110, hue(100 - i * 8, 0.5, 0.55))
    if fam == 'n':
        if i < 30:                            # digit tiles: colour row 0 white, 1 yellow, 2 red
            return digit(str(i % 10), 30, 40, [(255, 255, 255), (255, 220, 60), (255, 90, 70)][i // 10])
        if i == 37:
            return disc(60, 60, (230, 40, 40), 'NEW')
        if i == 38:
            return disc(60, 60, (230, 230, 230))
        if i == 39:
            c = Canvas(60, 60)
            c.rect(28, 6, 32, 30, (200, 30, 30))
            return c
        if i == 41:
            return digit(':', 20, 40, (255, 255, 255))
        if i == 43:                           # popup panel, scaled 1.25/1.5, dark text on it
            return plate(560, 360, PANEL, PANEL_EDGE)
        if i == 45:                           # tip window, white text on it
            return plate(460, 170, (40, 60, 110), (20, 30, 60))
        if i in (47, 49):
            return button(160, 110, 'OK', (60, 160, 60) if i == 49 else (70, 140, 90))
        if i in (48, 50):
            return button(160, 110, 'NO', (190, 60, 50) if i == 50 else (170, 80, 70))
        return disc(60, 60, hue(i * 23, 0.5, 0.9))
    if fam == 'ui_op':                        # 0 sound, 1 music, 2 the "off" mark
        if i == 0:
            return button(80, 100, 'SND', (60, 150, 200))
        if i == 1:
            return button(80, 100, 'BGM', (150, 90, 200))
        if i == 2:
            c = Canvas(80, 80)
            c.polygon([(0, 8), (8, 0), (80, 72), (72, 80)], (220, 20, 20))
            c.polygon([(72, 0), (80, 8), (8, 80), (0, 72)], (220, 20, 20))
            return c
        return button(100, 100, 'OPT%d' % i, hue(40 * i, 0.5, 0.7))
    if fam == 'ui_mui':
        if i == 0:                            # menu panel: pages write dark text on it
            return plate(500, 520, PANEL, PANEL_EDGE)
        if i in (1, 2):                       # the rollers above and below the opening panel
            return plate(560, 60, (120, 80, 50))
        if i in (13, 14):
            return arrow(36, 60, (230, 100, 30), i == 14)
        if i == 16:
            return plate(180, 70, (90, 120, 170))
        if i in (17, 18, 19):
            return button(110, 110, MUI[i], [(220, 160, 40), (70, 160, 90), (200, 80, 140)][i - 17])
        if i == 20:
            return plate(440, 64, PANEL, PANEL_EDGE)
        if i in MUI:                          # odd: normal row, even: highlighted row
            return button(320, 80, MUI[i], (200, 140, 40) if i % 2 == 0 else (110, 80, 50))
        return disc(80, 80, hue(30 * i, 0.5, 0.8))
    if fam == 'ui_mode':
        if i in MODE:
            # 1/2: the locked modes (grey), 4/5 the same modes unlocked; 9-11 the highlighted difficulty rows
            col = (120, 120, 120) if i in (1, 2) else ((200, 140, 40) if i >= 9 else (110, 80, 50))
            return button(320, 80, MODE[i], col)
        return plate(320, 80, (110, 80, 50))
    if fam == 'title':
        return [button(420, 90, 'TAP TO START', (180, 60, 40)), disc(300, 120, (250, 200, 40)),
                button(640, 120, 'MYGAME', (60, 40, 120)), button(160, 60, 'LITE', (40, 140, 200))][i]
    if fam == 'ui_dlg':                       # speech box: [0] body, [1] its lower edge
        return plate(560, 160, PANEL, PANEL_EDGE) if i == 0 else block(560, 12, PANEL_EDGE)
    if n == 'ui_su0':                         # splash dialog panel, scaled 1.7, dark text on it
        return plate(400, 300, PANEL, PANEL_EDGE)
    if n == 'ui_ss6':
        return plate(600, 200, (250, 210, 60))
    if fam == 'mon_m':                        # unit frames, 100x100 anchored bottom centre
        return figure(100, 100, unit_color(i, j, skin), j)
    if fam in ('nm', 'nme'):                  # portraits
        return disc(200, 200, unit_color(i + 1, 0, '') if fam == 'nme' else hue(200 + i * 5, 0.3, 0.95))
    if fam == 'help':
        return plate(300, 230, hue(40 * i, 0.3, 0.9))
    if fam == 'msl':
        c = Canvas(40, 20)
        c.ellipse(0, 2, 40, 18, hue(30 + i * 5, 0.8, 1.0))
        return c
    if fam == 'ef':
        return disc(64, 64, hue(40 + i * 11, 0.7, 1.0))
    if fam == 'item':
        return disc(40, 40, (250, 200, 40) if i == 4 else hue(60 * i, 0.6, 0.95))
    if fam == 'bld':
        return plate(200, 250, hue(25 + i * 13, 0.4, 0.6))
    if fam == 'ui_bld':                       # castle upgrade popup (popup 5)
        return ui_bld(i)
    if fam == 'buf':
        return disc(50, 50, hue(50 * i, 0.7, 0.9))
    if fam == 'cp':
        return plate(80, 80, hue(15 * i, 0.5, 0.85))
    if fam in ('kitem', 'ditem'):
        return disc(100, 100, hue(45 * i + (20 if fam == 'ditem' else 0), 0.7, 0.95))
    if fam == 'mc':
        return disc(60, 60, hue(5 * i, 0.5, 0.9))
    if n == 'ui_map0':                        # stage map background, drawn x2 over the whole screen
        return plate(640, 360, (215, 225, 170), PANEL_EDGE)
    if fam == 'ui_map':
        return disc(80, 80, hue(120 + 12 * i, 0.5, 0.8))
    if fam == 'ui_su':                        # lobby/shop pieces (GameScene auraBitmaps)
        return ui_su(i)
    if fam == 'ui_ui':                        # battle HUD pieces (GameScene enemyBitmaps/uiBitmaps)
        return ui_ui(i)
    if fam == 'ui_gm':                        # in-game menu rows (rect 41, 115 apart): gm0-4 normal, gm5-9 highlighted
        word = {0: 'UPGRADE', 1: 'MAP', 2: 'RANKING', 4: 'QUIT', 5: 'UPGRADE', 6: 'MAP', 7: 'RANKING', 9: 'QUIT'}.get(i)
        return button(320, 80, word, (200, 140, 40) if i >= 5 else (110, 80, 50))
    if fam == 'cnt':                          # countdown digits
        return disc(100, 100, (250, 200, 40), str(i), DARK)
    if fam in ('ui_gd', 'ui_rui'):            # panels and banners not yet placed: light, so dark text stays readable
        return plate(100, 100, hue(37 * i + len(fam) * 50, 0.25, 0.95), PANEL_EDGE)
    if fam in ('gd', 'adv', 'logo'):
        return plate(100, 100, hue(37 * i + len(fam) * 50, 0.4, 0.75))
    return plate(80, 80, (200, 0, 200))       # unknown family: loud magenta


def bar(w, h, color):
    c = Canvas(w, h)
    c.rect(0, 0, w, h, color)
    return c


def ui_bld(i):
    """ui_bld*: the castle upgrade popup: card frame 0 and tier cards 1-5 (two side by side, 200 apart),
    tier plates 6-10 (x0.8), arrow 11 (x2), progress bar frame 12 and fills 14-15 (200 wide), and the
    upgrade button 13 (x2 over rect 46, 200x100)."""
    if i == 0:
        return plate(150, 220, (110, 80, 50))
    if i <= 5:
        return plate(110, 100, hue(25 + i * 40, 0.5, 0.8))
    if i <= 10:
        return plate(120, 30, hue(25 + i * 40, 0.5, 0.6))
    if i == 11:
        return disc(24, 30, (250, 200, 40), '>', DARK)
    if i == 12:
        return plate(208, 20, DARK)
    if i == 13:
        return button(100, 50, 'UPGRADE', (60, 150, 70))
    return bar(200, 12, (250, 200, 40) if i == 14 else (60, 190, 80))


def ui_su(i):
    """ui_su*: the lobby and shop. Small pieces are drawn scaled (x2 to x2.7), so their size times
    the scale is the rectTable rectangle they are hit-tested by."""
    if i in (1, 2, 3, 4):                     # x2..2.7: rect 17 / 18 / 83 (200x100)
        word = {1: 'MAP', 2: 'MAP', 3: 'CLOSE', 4: 'SHOP'}[i]
        return button(80, 40, word, (110, 110, 110) if i == 2 else [(60, 150, 70), (190, 80, 50), (200, 140, 40)][i % 3])
    if i == 11:                               # top left, rect 48
        return button(220, 90, 'EXIT', (90, 90, 110))
    if i in (5, 30):                          # lobby evolve control, x2.5 over rect 23: 5 below the cap, 30 ready
        return button(80, 40, 'EVOLVE', (140, 140, 140) if i == 5 else (60, 150, 70))
    if i == 6:
        return plate(200, 60, PANEL, PANEL_EDGE)
    if i in (7, 8):                           # shop item frame, x1.5: 7 selected, 8 not (yellow prices on them)
        return plate(100, 100, (60, 100, 170) if i == 7 else (120, 95, 70), (250, 230, 120) if i == 7 else None)
    if i in (9, 10):                          # party slot (rect 19, 120x120) / product frame
        return plate(120, 120, (110, 150, 200) if i == 9 else (140, 140, 150))
    if i == 12:                               # status bar background
        return bar(300, 20, (50, 40, 30))
    if 13 <= i <= 15 or i == 31:              # status bar fills
        return bar(300, 20, [(220, 60, 50), (60, 170, 60), (60, 120, 220), (240, 200, 50)][i - 13 if i < 16 else 3])
    if 16 <= i <= 18 or i == 32:              # stat icons
        return disc(40, 40, [(220, 60, 50), (60, 170, 60), (60, 120, 220), (240, 200, 50)][i - 16 if i < 19 else 3])
    if 19 <= i <= 23:                         # page titles
        return plate(300, 70, hue(30 + 50 * (i - 19), 0.5, 0.8))
    if 24 <= i <= 27:                         # unit grade icons
        return disc(60, 40, hue(50 + 60 * (i - 24), 0.8, 0.95))
    if i == 28:
        return plate(500, 80, PANEL, PANEL_EDGE)
    if i in (33, 34):                         # shop buy button, x2
        return button(80, 40, 'BUY', (60, 150, 70))
    if i == 35:                               # "new/event" tag
        return button(80, 36, 'NEW', (220, 40, 40))
    if i == 37:                               # big banner, x1.7
        return plate(400, 120, (250, 210, 60))
    if i == 39:                               # gold coin
        return disc(60, 60, (250, 200, 40))
    return disc(80, 80, hue(9 * i, 0.6, 0.9))


def ui_ui(i):
    """ui_ui*: the battle HUD and the stage map."""
    if i in (0, 1):                           # unit health bar back / fill
        return bar(60, 8, (40, 40, 40) if i == 0 else (80, 200, 80))
    if i == 2:                                # lock mark, x2
        return disc(30, 30, (120, 120, 120))
    if i in (3, 4, 5):                        # cursor frames: a ring, so the unit under it shows
        c = Canvas(70, 70)
        c.ellipse(0, 0, 70, 70, hue(50, 0.9, 0.8 + 0.1 * (i - 3)))
        c.ellipse(8, 8, 62, 62, (0, 0, 0, 0))
        return c
    if i in (6, 7):                           # unit slot (lobby grid 130x160 apart, summon bar 130 apart) / locked
        return plate(116, 150, (200, 170, 120) if i == 6 else (110, 110, 110))
    if i in (8, 20):                          # round button, up / down
        return disc(90, 90, (90, 150, 210) if i == 8 else (60, 100, 160))
    if i == 10:                               # charge fill inside a slot (clipped to the charge height)
        return bar(106, 144, (90, 140, 220, 150))
    if i == 22:                               # charged: a glowing frame round the slot, open inside (cost digits show)
        c = Canvas(112, 148)
        c.rounded(0, 0, 112, 148, 16, (255, 240, 120))
        c.rounded(6, 6, 106, 142, 12, (0, 0, 0, 0))
        return c
    if i in (13, 31):                         # coin and power counters at the top left (yellow / white digits)
        return plate(140, 44, (30, 70, 40) if i == 13 else (60, 30, 70))
    if i in (11, 12):
        return disc(50, 50, (220, 60, 50) if i == 11 else (60, 170, 60))
    if i == 14:                               # top right menu button, rect 0
        return button(100, 100, 'MENU', (90, 90, 110))
    if i == 15:                               # castle health panel, x1.2
        return plate(200, 70, (60, 50, 40))
    if i == 16:
        return bar(200, 16, (200, 60, 50))
    if i in (17, 19):                         # stage number plates at the top
        return plate(150 if i == 17 else 60, 50, (60, 50, 40))
    if i == 18:
        return bar(20, 6, WHITE)
    if i in (21, 32):                         # control pad
        return disc(160, 160, (80, 80, 90) if i == 32 else (130, 130, 140))
    if i in (23, 34):                         # list rows
        return plate(500, 90, PANEL, PANEL_EDGE)
    if i in (24, 25):                         # pointing hand / arrow frames
        return arrow(50, 50, (250, 220, 60), False) if i == 24 else arrow(50, 50, (250, 180, 40), False)
    if i in (26, 27):                         # result stars: empty, earned
        return disc(100, 100, (90, 90, 90) if i == 26 else (250, 210, 40))
    if i == 28:
        return button(100, 80, '<', (90, 90, 110))
    if i == 29:
        return button(100, 80, '>', (90, 90, 110))
    if i == 30:                               # stage map node
        return disc(60, 60, (220, 80, 60))
    if i == 33:                               # back icon (MenuScreen, rect 48)
        return button(200, 80, 'BACK', (90, 90, 110))
    if i == 35:                               # event card frame (rect 7, 100x100, 150 apart), halo, banner
        return plate(100, 100, (240, 220, 170), PANEL_EDGE)
    if i == 36:
        c = Canvas(110, 110)
        c.rounded(0, 0, 110, 110, 12, (255, 255, 200, 90))
        return c
    if i == 37:
        return plate(400, 80, (200, 60, 50))
    return plate(100, 100, hue(10 * i, 0.5, 0.7))


def main():
    os.makedirs(OUT, exist_ok=True)
    all_names = names()
    for n in all_names:
        with open(os.path.join(OUT, n + '.png'), 'wb') as f:
            f.write(spec(n).png())
    print(len(all_names), 'images')


if __name__ == '__main__':
    main()
