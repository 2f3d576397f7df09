#!/usr/bin/env bash
# The start: runs the app as a phone would. Robolectric is the phone (stubs/phone), the kettle
# stand-in (stubs/kettle) runs beside it. Usage: bash start.sh [SSID]  (the phone's network,
# "Smart-Kettle" by default). Type the user's taps on standard input, or give them from a file.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
CP="target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)"
java -cp "$CP" com.cylaro.stubs.Kettle 127.0.0.1 127.0.0.2 &
KETTLE=$!
trap 'kill $KETTLE 2>/dev/null' EXIT
java -Dkettle.host=127.0.0.1 -Dphone.log="${PHONE_LOG:-false}" -Drobolectric.usePreinstrumentedJars=false \
  -Dphone.wifi="${1:-Smart-Kettle}" -cp "$CP" com.cylaro.stubs.Phone
