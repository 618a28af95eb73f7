#!/bin/sh
# Stand-in for the podcast host: serves the RSS feeds, audio files and status page of this folder over HTTP on
# localhost:8642, the address the R.array.Podcast3081x_track_files feed and live-stream entries point at.
# Usage: sh stubs/podcast-host/serve.sh   (stop with Ctrl-C)
cd "$(dirname "$0")" && exec python3 -m http.server 8642 --bind 127.0.0.1
