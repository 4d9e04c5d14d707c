#!/usr/bin/env bash
# Makes the update job's test data in target/test-data: the hosts file that points updates.example
# at a loopback address, the server's self-signed updates.example certificate (PKCS12, also the
# trust store), the installed app's signing key and another key, and an update APK (package
# com.lanneto.app, version 42 "1.4.2", no uses-sdk) v1-signed with each key by jarsigner.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/test-data
[ -f "$out/app-42-other.apk" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
echo "127.0.0.2 updates.example" > "$out/hosts"
key() { keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass changeit -alias "$1" \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}" 2>/dev/null; }
key updates.example updates.example -ext san=dns:updates.example
key release "Lanneto release"
key other "Someone else"
keytool -exportcert -keystore "$out/release.p12" -storepass changeit -alias release -file "$out/release.cer"
cat > "$out/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.lanneto.app"
    android:versionCode="42" android:versionName="1.4.2" />
XML
aapt package -f -M "$out/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
for signer in release other; do
    cp "$out/unsigned.apk" "$out/app-42-$signer.apk"
    jarsigner -keystore "$out/$signer.p12" -storepass changeit "$out/app-42-$signer.apk" "$signer" >/dev/null
done
