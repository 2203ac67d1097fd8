#!/usr/bin/env python3
"""Writes the 59 placeholder sounds src/main/res/raw/snd00.wav .. snd58.wav (16-bit mono PCM WAV,
which MediaPlayer and SoundPool both play). Music slots (0 title, 40-43 stage loops, 50) get a quiet
two-note loop of 0.5 s, effects a short beep whose pitch differs per index."""
import math, os, struct, wave

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'raw')
RATE = 8000
MUSIC = {0, 40, 41, 42, 43, 50}           # title, stage loops (GameData.stageMusic), 50


def tone(parts, amp):
    frames = bytearray()
    for freq, secs in parts:
        n = int(RATE * secs)
        for i in range(n):
            fade = min(1.0, i / 80.0, (n - i) / 80.0)
            frames += struct.pack('<h', int(amp * fade * math.sin(2 * math.pi * freq * i / RATE)))
    return bytes(frames)


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in range(59):
        if i in MUSIC:
            base = 220 + 20 * (i % 12)
            data = tone([(base, 0.25), (base * 1.25, 0.25)], 3000)
        else:
            data = tone([(400 + 30 * i, 0.12)], 6000)
        with wave.open(os.path.join(OUT, 'snd%02d.wav' % i), 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(RATE)
            w.writeframes(data)


if __name__ == '__main__':
    main()
