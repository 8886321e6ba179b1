#!/usr/bin/env bash
# Makes the replacement server's self-signed certificate (every host of tools/server-hosts as a
# subject alternative name): target/server/server.p12 (the server's key) and
# target/server/truststore.p12 (the certificate alone, for -Djavax.net.ssl.trustStore). Password: changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/server
[ -s $OUT/server.p12 ] && [ -s $OUT/truststore.p12 ] && exit 0
mkdir -p $OUT
SAN=$(grep -v '^#' tools/server-hosts | awk 'NF {printf "%sdns:%s", (n++ ? "," : ""), $2}'),ip:127.0.0.1
rm -f $OUT/server.p12 $OUT/truststore.p12 $OUT/server.crt
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=replacement server" -ext "san=$SAN" \
  -keystore $OUT/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore $OUT/server.p12 -storepass changeit -file $OUT/server.crt
keytool -importcert -noprompt -alias server -file $OUT/server.crt \
  -keystore $OUT/truststore.p12 -storetype PKCS12 -storepass changeit
