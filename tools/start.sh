#!/usr/bin/env bash
# Starts the stand-in backend (stubs/server) on 127.0.0.2, then the app under Robolectric: the start
# saves that address through the app's own setting and launches MainActivity with ZhuayinApp.
# What the first screen shows goes to target/start/main-screen.txt and main-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
url=http://127.0.0.2:${PORT:-8765}
python3 stubs/server/backend.py --host 127.0.0.2 --port "${PORT:-8765}" &
trap 'kill $!' EXIT
args="-Dbackend.url=$url"
# Robolectric's native graphics (a real picture of the screen) has no Arm library in this version.
[ "$(uname -m)" = x86_64 ] && args="$args -Drobolectric.graphicsMode=NATIVE"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.args=$args"
ls -l target/start
