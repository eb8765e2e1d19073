#!/usr/bin/env bash
# Makes a release for the update server stand-in (stubs/servers/UpdateServer.java): an APK of the app's package
# with a higher versionCode, made with aapt and signed with apksigner by a key that keytool makes once in <folder>.
#   stubs/make-release.sh <folder> [versionCode, default 2] [package, default com.example.app]
# Writes <folder>/<releaseId>.apk and <folder>/signer.pem (the signer's certificate, to give the example as the
# installed app's), and prints the request's fields as shell assignments.
set -euo pipefail
dir=$1 version=${2:-2} package=${3:-com.example.app}
build=$(mktemp -d)
mkdir -p "$dir" "$build/assets"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s"/>\n' \
  "$package" "$version" "$version" > "$build/AndroidManifest.xml"
head -c 150000 /dev/urandom > "$build/assets/payload.bin" # some bulk, so that a paced download takes a while
aapt package -f -0 bin -M "$build/AndroidManifest.xml" -A "$build/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$build/unsigned.apk"
[ -f "$dir/signer.p12" ] || keytool -genkeypair -keystore "$dir/signer.p12" -storepass android -alias signer -keyalg RSA \
  -dname CN=signer -validity 3650 2>/dev/null
id=$(cat /proc/sys/kernel/random/uuid)
apksigner sign --ks "$dir/signer.p12" --ks-pass pass:android --out "$dir/$id.apk" "$build/unsigned.apk"
keytool -exportcert -rfc -keystore "$dir/signer.p12" -storepass android -alias signer > "$dir/signer.pem"
rm -rf "$build" "$dir/$id.apk.idsig"
echo "releaseId=$id"
echo "sizeBytes=$(stat -c %s "$dir/$id.apk")"
echo "sha256=$(sha256sum "$dir/$id.apk" | cut -d' ' -f1)"
echo "certificateSha256=$(keytool -exportcert -keystore "$dir/signer.p12" -storepass android -alias signer | sha256sum | cut -d' ' -f1)"
