#!/usr/bin/env bash
# Starts the app in its host (Robolectric) beside the stand-in server.
#   ./start.sh                 the main screen only
#   ./start.sh FILE            the lines of FILE, one after another
#   ./start.sh LINE [LINE...]  these lines
set -euo pipefail
cd "$(dirname "$0")"
H=$PWD/target/host
mkdir -p "$H"
if [ $# -eq 1 ] && [ -f "$1" ]; then cp "$1" "$H/lines"; else printf '%s\n' "$@" > "$H/lines"; fi
mvn -B -q -DskipTests test-compile
mvn -B -q surefire:test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false \
    -DhostArgs="-Dhost.lines=$H/lines" 2>&1 | grep -v '^\[Robolectric\] WARN\|^SLF4J'
