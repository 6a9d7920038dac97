#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class paths, and links the app's resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
for aar in $(cd "$t/aars" && find . -name '*.aar' | sort); do
  dir="$t/aar/$(echo "${aar#./}" | tr / _)"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$t/aars/$aar")
  case "$aar" in ./androidx/test/*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
# The stand-in game server's certificate for its https side (pom.xml has the tests trust it).
[ -f "$t/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -dname CN=game-server.example \
  -ext SAN=dns:game-server.example -storetype PKCS12 -keystore "$t/standin.p12" -storepass standin -noprompt
