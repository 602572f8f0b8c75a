#!/bin/sh
# Makes the test catalogue in stubs/music: tagged one-minute tone MP3s (over 0.8 MB each), a lyric
# beside one of them and the solid PNG pictures the music server serves. Needs sox, lame, python3.
set -e
cd "$(dirname "$0")/music"
song() { # file, tone Hz, then lame's tag options
	f=$1; hz=$2; shift 2
	sox -V1 -D -n -r 44100 -c 2 -b 16 -t wav - synth 60 sine "$hz" sine "$((hz * 5 / 4))" gain -9 |
		lame --quiet -b 128 --id3v2-only --id3v2-utf16 "$@" - "$f.mp3"
}
song "Blue River" 330 --tt "Blue River" --ta "Anna Lind" --tl "Coastline"
song "Golden Field" 392 --tt "Golden Field" --ta "Bo Chen" --tl "Coastline"
song "Night Train" 440 --tt "Night Train" --ta "Carl Moss" --tl "City Lights"
song "Xiao Yu" 262 --tt "小雨" --tl "Home Demos"
cat > "Blue River.lrc" <<'LRC'
[ti:Blue River]
[ar:Anna Lind]
[00:01.00]Down by the blue river
[00:12.50]the morning comes slow
[00:24.00]boats on the water
[00:36.50]where the cold winds blow
[00:48.00]Down by the blue river
LRC
python3 - <<'PY'
import struct, zlib
def png(name, w, h, rgb):
	row = b"\0" + bytes(rgb) * w
	chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
	with open(name, "wb") as f:
		f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))
png("news.png", 640, 240, (46, 110, 170))
png("starlist.png", 640, 240, (170, 70, 110))
png("topcharts.png", 640, 240, (60, 140, 80))
png("story.png", 640, 320, (120, 90, 160))
png("cover.png", 300, 300, (200, 140, 50))
PY
