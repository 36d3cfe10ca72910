#!/bin/sh
# Runs Debian's aapt over src/main/res and the AARs' res: writes R.java for the app's packages and
# each AAR's package into target/src-included, the resource package target/resources.ap_, and the
# test_config.properties through which Robolectric finds them. Called by pom.xml: aapt.sh TARGET PACKAGE
set -e
target=$1; package=$2; base=$(cd "$(dirname "$0")" && pwd)
res="-S $base/src/main/res"; extra=com.qualeno.app
for d in "$target"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  case "$d" in */androidx.*) continue;; esac  # play-services' androidx 1.0.0 clashes with the support library
  res="$res -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && extra="$extra:$pkg"
done
assets=; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/src-included" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
