#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's phone window, with the stand-ins of stubs/:
# the ad and MADI server stand-in runs first, on 127.0.0.1:$STUB_PORT, as the JVM's HTTP proxy.
set -e
cd "$(dirname "$0")"
PORT=${STUB_PORT:-8077}
mvn -q -DskipTests package dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/classpath.txt
java -cp target/classes stubs.StubServer "$PORT" stubs/ads.txt &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --propertiesjad src/main/jad/IQHappyHolidays.jad unnamed.IQHappyHolidays
