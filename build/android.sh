#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the support library AARs, makes R with aapt
# and compiles the LAME JNI library. Arguments: the JDK's java.home.
set -e
cd "$(dirname "$0")/.."
T=target
JAVA_HOME_DIR=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native
RES=()
PKGS=()
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d $T/test-classes ;;
            *) unzip -q -o "$dir/classes.jar" -d $T/classes ;;
        esac
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"

gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    src/main/c/lame_jni.c -lmp3lame -o $T/native/liblamejni.so
