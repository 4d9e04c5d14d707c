#!/usr/bin/env bash
# Puts each AAR's classes on the class path and links the app's, Capacitor's and the AARs'
# resources into one resource APK (target/app.apk) with Debian's aapt; writes R classes for
# Capacitor's and the AARs' packages (the app's own R.java is committed).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/android-extra"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/android-extra/res/values"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    dir="$t/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */monitor-*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        # aapt2's short form of an id item, which aapt v1 cannot read.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done

# Debian's framework-res.apk is Android 10: declare the newer framework attributes the AARs use.
cat > "$t/android-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$t/android-extra/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <attr name="windowSplashScreenBackground" format="color" />
    <attr name="windowSplashScreenAnimatedIcon" format="reference" />
    <attr name="windowSplashScreenAnimationDuration" format="integer" />
    <attr name="windowSplashScreenIconBackgroundColor" format="color" />
    <public type="attr" name="lStar" id="0x01010647" />
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c" />
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d" />
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e" />
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630" />
</resources>
XML
aapt package -f -x -M "$t/android-extra/AndroidManifest.xml" -S "$t/android-extra/res" \
    -F "$t/android-extra.apk"

mkdir -p "$t/assets"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
    -I "$t/android-extra.apk" -I "$framework" \
    -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "${packages#*:}" \
    -F "$t/app.apk" 2> >(grep -v 'ResourceType W' >&2)
