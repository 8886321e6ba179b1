#!/usr/bin/env bash
# The start command: builds, then launches the manifest's launcher activity under Robolectric as a
# phone's launcher would, follows each activity it starts, prints each screen's visible texts and
# writes a PNG of each screen under target/screens/ (src/start/java/start/StartApp.java).
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -Pstart test "$@"
