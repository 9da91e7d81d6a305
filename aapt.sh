#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path and makes R for the app and every library with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-unpacked $t/aar-test-classes
mkdir -p $t/classes $t/aar-unpacked $t/aar-test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qqo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Test-only AARs (androidx.test:monitor for Robolectric): classes for surefire's class path.
for aar in $t/aar/test/*.aar; do
    if [ -f "$t/aar/main/$(basename "$aar")" ]; then continue; fi
    unzip -p "$aar" classes.jar > $t/aar-test.jar
    unzip -qqo $t/aar-test.jar -d $t/aar-test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package who.use.my.wifi.appcompany \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/speedtest.ap_
