#!/usr/bin/env bash
# Starts the app in its host (Robolectric) beside the stand-in server (stubs/server).
#   ./start.sh                 the main screen only
#   ./start.sh FILE            the lines of FILE, one after another
#   ./start.sh LINE [LINE...]  these lines
set -euo pipefail
cd "$(dirname "$0")"
H=$PWD/target/host
mkdir -p "$H"
if [ $# -eq 1 ] && [ -f "$1" ]; then cp "$1" "$H/lines"; else printf '%s\n' "$@" > "$H/lines"; fi
mvn -B -q -Dstyle.color=never -DskipTests test-compile 2>&1 | sed 's/\x1b\[[0-9;]*m//g'

# the server's names lead to this machine (build/tls.sh, run by the build)
T=$PWD/target/tls
net="-Djdk.net.hosts.file=$T/hosts -Djavax.net.ssl.trustStore=$T/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in"

mkdir -p "$H/bucket" "$H/card"
java $net -cp target/classes server.StandInServer stubs/data "$H/bucket" "$T/server.p12" stand-in > "$H/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q "stand-in server on" "$H/server.log" && break; sleep 0.2; done

mvn -B -q -Dstyle.color=never surefire:test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false \
    -DhostArgs="-Dhost.lines=$H/lines -Dhost.card=$H/card" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^\[Robolectric\] WARN\|^SLF4J' || true
echo "== what the stand-in server was asked ($H/server.log)"
cat "$H/server.log"
