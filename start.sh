#!/bin/bash
# Starts the app under Robolectric. Arguments: files to share into the app.
set -e
paths=()
for p in "$@"; do paths+=("$(realpath -- "$p")"); done
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.telrevan.android.thirdeye.ThirdEyeStart "${paths[@]}"
