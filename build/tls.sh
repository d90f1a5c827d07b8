#!/usr/bin/env bash
# Leads the servers' fixed names to this machine, for the stand-in server and the tests' own servers:
# target/tls/hosts (JVM hosts file) and a self-signed certificate for those names, made here with
# keytool (server.p12) and trusted through target/tls/trust.p12. Password: stand-in.
set -euo pipefail
T="$(cd "$(dirname "$0")/.." && pwd)/target/tls"
mkdir -p "$T"
names="api.vocab-app.example api.vendor.example notes-bucket.storage.example cdn.notes-app.example www.evernote.com app.yinxiang.com"
for name in $names; do echo "127.0.0.1 $name"; done > "$T/hosts"
[ -f "$T/trust.p12" ] && exit 0
rm -f "$T/server.p12"
keytool -genkeypair -keystore "$T/server.p12" -storetype PKCS12 -storepass stand-in -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=$(for n in $names; do printf 'dns:%s,' "$n"; done | sed 's/,$//')" >/dev/null 2>&1
keytool -exportcert -keystore "$T/server.p12" -storepass stand-in -alias server -file "$T/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$T/trust.p12" -storetype PKCS12 -storepass stand-in -alias server \
    -file "$T/server.cer" >/dev/null 2>&1
