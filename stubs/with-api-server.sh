#!/usr/bin/env bash
# Runs a command with the API stand-in (stubs/ApiServer.java) listening on 127.0.0.1:443, then
# stops the server. A certificate for the app's host names is made in .stub/ on first use, with
# the trust store that the pom's test settings name. The server's log goes to .stub/api.log.
set -uo pipefail
cd "$(dirname "$0")/.."
dir=.stub
mkdir -p "$dir"
if [ ! -f "$dir/trust.p12" ]; then
    names=$(awk '$1 == "127.0.0.1" && $2 != "localhost" { printf "%sdns:%s", sep, $2; sep = "," }' stubs/hosts)
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 30 -dname CN=api.service.example \
        -ext "SAN=$names" -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit >/dev/null 2>&1 &&
    keytool -exportcert -rfc -alias api -keystore "$dir/server.p12" -storepass changeit -file "$dir/api.crt" >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias api -file "$dir/api.crt" -storetype PKCS12 \
        -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1 || { echo "could not make the certificate"; exit 1; }
fi
java stubs/ApiServer.java "$dir/server.p12" changeit "$dir/uploads" stubs/salesagents.txt > "$dir/api.log" 2>&1 &
server=$!
for _ in $(seq 100); do
    grep -q listening "$dir/api.log" && break
    kill -0 "$server" 2>/dev/null || { cat "$dir/api.log"; exit 1; }
    sleep 0.2
done
"$@"
status=$?
kill "$server"
wait "$server" 2>/dev/null
exit $status
