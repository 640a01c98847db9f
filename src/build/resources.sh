#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX and Cordova AARs, puts their
# classes on the class path, and compiles the app's, Capacitor's and the AARs' res with Debian's
# aapt into the resource APK that Robolectric loads, with the R classes that library code needs.
# Arguments: Capacitor's src/main folder, the folder of the copied AARs, Maven's target folder.
set -euo pipefail
# aapt warns for each use of the extra lStar attribute; the warnings are left out.
exec 2> >(grep -v '^ResourceType W' >&2)
capacitor=$1 aars=$2 target=$3
project=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" && mkdir -p "$work/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Each AAR: its classes into the main output (test-only ones into the test output), its res as
# given, but with the <id name=".."/> shorthand that aapt 1 rejects written out in full.
res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/aar/$name" && unzip -qo "$aar" -d "$work/aar/$name"
  classes=$target/classes
  [[ $name == monitor-* ]] && classes=$target/test-classes
  [ -f "$work/aar/$name/classes.jar" ] && unzip -qo "$work/aar/$name/classes.jar" -d "$classes"
  if [ -d "$work/aar/$name/res" ]; then
    find "$work/aar/$name/res" -name '*.xml' -path '*/values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/aar/$name/res")
  fi
done

# android:attr/lStar (API 31) is not in Debian's framework-res: a framework package of that one
# attribute, at its platform id, is linked as a second base.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$work/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x0101063f" />
</resources>
EOF
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" \
  -F "$work/lstar.apk"

# aapt 1 does not know foregroundServiceType="shortService": it gets a copy without it.
sed -E 's/\s*android:foregroundServiceType="shortService"//' "$project/src/main/AndroidManifest.xml" \
  > "$work/AndroidManifest.xml"
mkdir -p "$work/assets"
cp -r "$capacitor/assets/." "$work/assets/"
[ -d "$project/src/main/assets" ] && cp -r "$project/src/main/assets/." "$work/assets/"

# The committed app R.java stays: R is generated for Capacitor's and the AARs' packages only.
aapt package -f -m --auto-add-overlay \
  -M "$work/AndroidManifest.xml" \
  -I "$framework" -I "$work/lstar.apk" \
  -S "$project/src/main/res" -S "$capacitor/res" "${res_args[@]}" \
  -A "$work/assets" \
  -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -F "$work/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=app.sylator.assistant
EOF
