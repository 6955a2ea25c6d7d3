#!/usr/bin/env bash
# Brings up the stand-in OCR server (stubs/OcrServer.java) on this machine, runs the given command,
# then stops the server by its process id. The server's key pair and the test JVM's trust store
# are made here with keytool, in stubs/work/ (not committed).
set -u
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"
mkdir -p "$work"
if [ ! -f "$work/truststore.p12" ]; then
  rm -f "$work/server.p12" "$work/server.crt"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=ocr.shouji.sogou.com -ext SAN=dns:ocr.shouji.sogou.com,dns:ai.qq.com \
    -storetype PKCS12 -storepass changeit -keypass changeit -keystore "$work/server.p12" || exit 1
  keytool -exportcert -alias server -storetype PKCS12 -storepass changeit \
    -keystore "$work/server.p12" -file "$work/server.crt" || exit 1
  keytool -importcert -noprompt -alias server -storetype PKCS12 -storepass changeit \
    -file "$work/server.crt" -keystore "$work/truststore.p12" || exit 1
fi
java "$here/OcrServer.java" "$work/server.p12" > "$work/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for i in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    break
  fi
  kill -0 $pid 2>/dev/null || { echo "OCR stand-in failed to start:"; cat "$work/server.log"; exit 1; }
  sleep 0.5
done
"$@"
