"""Tiny palette-PNG canvas (no PIL here): solid shapes and a 5x7 block font, written with zlib."""
import struct, zlib

FONT = {
    'A': ["01110", "10001", "10001", "11111", "10001", "10001", "10001"],
    'B': ["11110", "10001", "10001", "11110", "10001", "10001", "11110"],
    'C': ["01110", "10001", "10000", "10000", "10000", "10001", "01110"],
    'D': ["11110", "10001", "10001", "10001", "10001", "10001", "11110"],
    'E': ["11111", "10000", "10000", "11110", "10000", "10000", "11111"],
    'F': ["11111", "10000", "10000", "11110", "10000", "10000", "10000"],
    'G': ["01110", "10001", "10000", "10111", "10001", "10001", "01111"],
    'H': ["10001", "10001", "10001", "11111", "10001", "10001", "10001"],
    'I': ["01110", "00100", "00100", "00100", "00100", "00100", "01110"],
    'J': ["00111", "00010", "00010", "00010", "00010", "10010", "01100"],
    'K': ["10001", "10010", "10100", "11000", "10100", "10010", "10001"],
    'L': ["10000", "10000", "10000", "10000", "10000", "10000", "11111"],
    'M': ["10001", "11011", "10101", "10101", "10001", "10001", "10001"],
    'N': ["10001", "10001", "11001", "10101", "10011", "10001", "10001"],
    'O': ["01110", "10001", "10001", "10001", "10001", "10001", "01110"],
    'P': ["11110", "10001", "10001", "11110", "10000", "10000", "10000"],
    'Q': ["01110", "10001", "10001", "10001", "10101", "10010", "01101"],
    'R': ["11110", "10001", "10001", "11110", "10100", "10010", "10001"],
    'S': ["01111", "10000", "10000", "01110", "00001", "00001", "11110"],
    'T': ["11111", "00100", "00100", "00100", "00100", "00100", "00100"],
    'U': ["10001", "10001", "10001", "10001", "10001", "10001", "01110"],
    'V': ["10001", "10001", "10001", "10001", "10001", "01010", "00100"],
    'W': ["10001", "10001", "10001", "10101", "10101", "10101", "01010"],
    'X': ["10001", "10001", "01010", "00100", "01010", "10001", "10001"],
    'Y': ["10001", "10001", "01010", "00100", "00100", "00100", "00100"],
    'Z': ["11111", "00001", "00010", "00100", "01000", "10000", "11111"],
    '0': ["01110", "10001", "10011", "10101", "11001", "10001", "01110"],
    '1': ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    '2': ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    '3': ["11111", "00010", "00100", "00010", "00001", "10001", "01110"],
    '4': ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    '5': ["11111", "10000", "11110", "00001", "00001", "10001", "01110"],
    '6': ["00110", "01000", "10000", "11110", "10001", "10001", "01110"],
    '7': ["11111", "00001", "00010", "00100", "01000", "01000", "01000"],
    '8': ["01110", "10001", "10001", "01110", "10001", "10001", "01110"],
    '9': ["01110", "10001", "10001", "01111", "00001", "00010", "01100"],
    ':': ["00000", "01100", "01100", "00000", "01100", "01100", "00000"],
    '+': ["00000", "00100", "00100", "11111", "00100", "00100", "00000"],
    '-': ["00000", "00000", "00000", "11111", "00000", "00000", "00000"],
    '!': ["00100", "00100", "00100", "00100", "00100", "00000", "00100"],
    '?': ["01110", "10001", "00001", "00010", "00100", "00000", "00100"],
    '<': ["00010", "00100", "01000", "10000", "01000", "00100", "00010"],
    '>': ["01000", "00100", "00010", "00001", "00010", "00100", "01000"],
    '.': ["00000", "00000", "00000", "00000", "00000", "01100", "01100"],
    ' ': ["00000"] * 7,
}


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.palette = [(0, 0, 0, 0)]          # index 0: transparent
        self.px = bytearray(w * h)

    def ink(self, rgba):
        if len(rgba) == 3:
            rgba = tuple(rgba) + (255,)
        if rgba not in self.palette:
            self.palette.append(rgba)
        return self.palette.index(rgba)

    def rect(self, x0, y0, x1, y1, rgba):
        c = self.ink(rgba)
        x0, y0, x1, y1 = max(0, x0), max(0, y0), min(self.w, x1), min(self.h, y1)
        for y in range(y0, y1):
            self.px[y * self.w + x0:y * self.w + x1] = bytes([c]) * max(0, x1 - x0)

    def ellipse(self, x0, y0, x1, y1, rgba):
        c = self.ink(rgba)
        cx, cy, rx, ry = (x0 + x1) / 2.0, (y0 + y1) / 2.0, (x1 - x0) / 2.0, (y1 - y0) / 2.0
        if rx <= 0 or ry <= 0:
            return
        for y in range(max(0, y0), min(self.h, y1)):
            dy = (y + 0.5 - cy) / ry
            if abs(dy) > 1:
                continue
            half = rx * (1 - dy * dy) ** 0.5
            a, b = int(round(cx - half)), int(round(cx + half))
            a, b = max(0, a), min(self.w, b)
            if b > a:
                self.px[y * self.w + a:y * self.w + b] = bytes([c]) * (b - a)

    def rounded(self, x0, y0, x1, y1, r, rgba):
        r = max(0, min(r, (x1 - x0) // 2, (y1 - y0) // 2))
        self.rect(x0 + r, y0, x1 - r, y1, rgba)
        self.rect(x0, y0 + r, x1, y1 - r, rgba)
        for cx, cy in ((x0, y0), (x1 - 2 * r, y0), (x0, y1 - 2 * r), (x1 - 2 * r, y1 - 2 * r)):
            self.ellipse(cx, cy, cx + 2 * r, cy + 2 * r, rgba)

    def polygon(self, pts, rgba):
        c = self.ink(rgba)
        ys = [p[1] for p in pts]
        for y in range(max(0, int(min(ys))), min(self.h, int(max(ys)) + 1)):
            yc = y + 0.5
            xs = []
            for i in range(len(pts)):
                (ax, ay), (bx, by) = pts[i], pts[(i + 1) % len(pts)]
                if (ay <= yc < by) or (by <= yc < ay):
                    xs.append(ax + (yc - ay) * (bx - ax) / (by - ay))
            xs.sort()
            for i in range(0, len(xs) - 1, 2):
                a, b = max(0, int(round(xs[i]))), min(self.w, int(round(xs[i + 1])))
                if b > a:
                    self.px[y * self.w + a:y * self.w + b] = bytes([c]) * (b - a)

    def text_size(self, s, k):
        return len(s) * 6 * k - k, 7 * k

    def text(self, s, cx, cy, k, rgba):
        """Draws s centred on (cx, cy) with k-pixel blocks."""
        s = s.upper()
        tw, th = self.text_size(s, k)
        x = int(cx - tw / 2)
        y = int(cy - th / 2)
        for ch in s:
            g = FONT.get(ch, FONT['?'])
            for row in range(7):
                for col in range(5):
                    if g[row][col] == '1':
                        self.rect(x + col * k, y + row * k, x + col * k + k, y + row * k + k, rgba)
            x += 6 * k

    def fit_text(self, s, cx, cy, maxw, maxh, rgba, kmax=8):
        k = kmax
        while k > 1 and (self.text_size(s, k)[0] > maxw or self.text_size(s, k)[1] > maxh):
            k -= 1
        self.text(s, cx, cy, k, rgba)

    def png(self):
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            raw += self.px[y * self.w:(y + 1) * self.w]
        plte = b''.join(bytes(p[:3]) for p in self.palette)
        trns = bytes(p[3] for p in self.palette)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', plte) + chunk(b'tRNS', trns) + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
                + chunk(b'IEND', b''))
