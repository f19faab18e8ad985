#!/usr/bin/env bash
# Runs a command (by default the whole build and its tests) with the servers the tests reach:
# Azurite (npm) for Azure Blob Storage and stubs/store for the Play Store listing, over HTTPS on
# loopback. The JVM finds them through target/servers/hosts and trusts their test certificate
# (pom.xml's surefire settings); the URLs in the code stay as they are. Needs root for port 443.
set -eu
cd "$(dirname "$0")/.."
dir=target/servers
mkdir -p "$dir/store"
[ -x "$dir/node_modules/.bin/azurite-blob" ] ||
  npm install --prefix "$dir" --no-save --no-audit --no-fund azurite@3.35.0 >/dev/null
rm -f "$dir"/*.pem "$dir"/*.p12
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/cert.pem" -days 2 \
  -subj "/CN=prod-storage.example" \
  -addext "subjectAltName=DNS:prod-storage.example,DNS:uat-storage.example,DNS:play.google.com" 2>/dev/null
keytool -importcert -noprompt -alias test -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -out "$dir/store.p12" -passout pass:changeit
printf '127.0.0.1 localhost prod-storage.example uat-storage.example\n127.0.0.2 play.google.com\n' > "$dir/hosts"

export AZURE_KEY STORE_DIR="$PWD/$dir/store"
AZURE_KEY=$(head -c 64 /dev/urandom | base64 -w0)
AZURITE_ACCOUNTS="prod-storage:$AZURE_KEY;uat-storage:$AZURE_KEY" "$dir/node_modules/.bin/azurite-blob" \
  --blobHost 127.0.0.1 --blobPort 443 --cert "$dir/cert.pem" --key "$dir/key.pem" \
  --inMemoryPersistence --disableTelemetry --silent &
pids=$!
java stubs/store/StoreServer.java 127.0.0.2 443 "$dir/store.p12" changeit "$STORE_DIR" &
pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT
for host in 127.0.0.1 127.0.0.2; do
  for _ in $(seq 100); do (exec 3<>/dev/tcp/$host/443) 2>/dev/null && break; sleep 0.2; done
done
if [ $# -eq 0 ]; then set -- mvn -B test; fi
"$@"
