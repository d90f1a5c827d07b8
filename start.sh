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
mvn -B -q -DskipTests test-compile

# the server's names lead to this machine: a hosts file and a trust store for a certificate made here
names="api.vocab-app.example api.vendor.example notes-bucket.storage.example cdn.notes-app.example www.evernote.com app.yinxiang.com"
for name in $names; do echo "127.0.0.1 $name"; done > "$H/hosts"
if [ ! -f "$H/server.p12" ]; then
    keytool -genkeypair -keystore "$H/server.p12" -storetype PKCS12 -storepass stand-in -alias server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
        -ext "SAN=$(for n in $names; do printf 'dns:%s,' "$n"; done | sed 's/,$//')" >/dev/null 2>&1
    keytool -exportcert -keystore "$H/server.p12" -storepass stand-in -alias server -file "$H/server.cer" >/dev/null 2>&1
    rm -f "$H/trust.p12"
    keytool -importcert -noprompt -keystore "$H/trust.p12" -storetype PKCS12 -storepass stand-in -alias server \
        -file "$H/server.cer" >/dev/null 2>&1
fi
net="-Djdk.net.hosts.file=$H/hosts -Djavax.net.ssl.trustStore=$H/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in"

mkdir -p "$H/bucket"
java $net -cp target/classes server.StandInServer stubs/data "$H/bucket" "$H/server.p12" stand-in > "$H/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q "stand-in server on" "$H/server.log" && break; sleep 0.2; done

mvn -B -q surefire:test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false \
    -DhostArgs="-Dhost.lines=$H/lines $net" 2>&1 | grep -v '^\[Robolectric\] WARN\|^SLF4J'
