#!/usr/bin/env bash
# Runs the replacement server (stubs/server) on its own, on 127.0.0.1 ports 80 and 443, answering from a
# data file: bash tools/server-start.sh [data.json]   (default: stubs/server/sample-data.json).
# Clients name tools/server-hosts with -Djdk.net.hosts.file and target/server/truststore.p12
# (password changeit) with -Djavax.net.ssl.trustStore; the server makes the trust store when absent.
set -euo pipefail
cd "$(dirname "$0")/.."
GSON=$(find ~/.m2/repository/com/google/code/gson/gson -name 'gson-*.jar' | sort | tail -1)
mkdir -p target/server/classes
javac -nowarn -d target/server/classes -cp "$GSON" stubs/server/ReplacementServer.java
exec java -Djavax.net.ssl.trustStore=target/server/truststore.p12 -cp "target/server/classes:$GSON" \
  server.ReplacementServer "${1:-stubs/server/sample-data.json}"
