#!/bin/sh
# Stand-in for the song host, which can't be had: serves the placeholder tracks in stubs/songs
# (silent MP3s, one with an ID3v1 tag, and a silent WAV) on 127.0.0.1:8765, the port that
# src/main/res/values/arrays.xml names.
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")/songs"
