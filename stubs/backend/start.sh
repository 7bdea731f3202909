#!/bin/bash
# Starts the backend stand-in (Server.java) on 127.0.0.1:443 in the background. It makes the
# stand-in's self-signed certificate for the app's backend names and a trust store holding it,
# and copies data/ to the run's folder (BACKEND_DIR, default target/backend), where the server
# keeps what it receives under received/.
set -e
cd "$(dirname "$0")/../.."
DIR=${BACKEND_DIR:-target/backend}
mkdir -p "$DIR"
bash stubs/backend/stop.sh
rm -rf "$DIR/data" "$DIR/received"
cp -r stubs/backend/data "$DIR/data"
if [ ! -f "$DIR/server.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -dname CN=backend.example -ext SAN=dns:backend.example,dns:app-server.example,dns:forms.example \
    -keystore "$DIR/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias backend -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/server.cer"
  rm -f "$DIR/truststore.jks"
  keytool -importcert -noprompt -alias backend -file "$DIR/server.cer" -keystore "$DIR/truststore.jks" -storepass changeit
fi
nohup java stubs/backend/Server.java "$DIR" 443 > "$DIR/server.out" 2>&1 &
echo $! > "$DIR/server.pid"
for i in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "backend stand-in started"; exit 0; fi
  sleep 0.5
done
cat "$DIR/server.out"
exit 1
