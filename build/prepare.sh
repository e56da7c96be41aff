#!/bin/bash
# Build step run by Maven before compiling: plain Maven does not use aar files, so this unpacks
# each aar dependency, puts its classes into target/classes and runs Debian's aapt once over the
# app's and every aar's resources (R.java into target/generated-sources/r, the resource package
# into target/resources.ap_ for Robolectric).
set -e
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/generated-sources/r
RES=()
PKGS=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            # Exit code 11 only means no META-INF entry was there to exclude.
            unzip -qo "$jar" -d target/classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
        fi
    done
    if [ -d "$dir/res" ]; then
        RES+=(-S "$dir/res")
    fi
    PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# Test-only aars: their classes.jar goes on the test classpath (surefire additionalClasspathElements).
for aar in target/test-aar/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$EXTRA" \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_
# The permissions make aapt write a Manifest class; the app's own Manifest.java holds the same names.
rm -f target/generated-sources/r/tv/wizzard/podcastapp/Manifest.java
