#!/usr/bin/env bash
# Runs the program Test as a user would, against the OPS stand-in (stubs/), on a clean checkout:
# builds what it needs, starts the stand-in, makes the run folder 001_ops/target/run holding "E:"
# with ops.xsl in it, runs Test there with its HTTP proxy pointing at the stand-in, then stops the
# stand-in. Test leaves E:/opsdata.xml and E:/opsdata.html in the run folder.
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
mvn -B -ntp -q compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$ROOT/001_ops/target/runtime.cp" -pl 001_ops -am
PORT="${OPS_STUB_PORT:-18765}"
LOG="$ROOT/001_ops/target/stub.log"
java -cp stubs/target/classes org.briravio.stubs.ops.OpsStubServer "$PORT" > "$LOG" 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for i in $(seq 1 50); do grep -q listening "$LOG" && break; sleep 0.1; done
RUN="$ROOT/001_ops/target/run"
rm -rf "$RUN" && mkdir -p "$RUN/E:"
cp 001_ops/src/main/xsl/ops.xsl "$RUN/E:/"
cd "$RUN"
java -cp "$ROOT/001_ops/target/classes:$(cat "$ROOT/001_ops/target/runtime.cp")" \
     -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" Test
echo "Output: $RUN/E:/opsdata.xml and $RUN/E:/opsdata.html"
