#!/usr/bin/env bash
# Starts the app under Robolectric (MainActivity through its lifecycle, stand-in servers running,
# endpoint settings pointing at them) and reads bridge calls from standard input; see README.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=src/test/offline-hosts \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore com.pelneza.app.TryApp
