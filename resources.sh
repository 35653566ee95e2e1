#!/usr/bin/env bash
# What Maven has no plugin for, run before it compiles: Capacitor from npm, the classes of the
# AARs in target/aar, and one aapt run over all res/ for the resource APK and the R classes.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --silent
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x
mkdir -p target/aar-x target/classes target/gen target/test-classes/com/android/tools
res=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar")
  unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither the <id> tag nor API 31's android:lStar.
    find "$dir/res" -path '*/values*' -type f -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
# --custom-package keeps the committed net.garvilin.peek.R and gives Capacitor its R.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" \
  "${res[@]}" -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.apk -J target/gen --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties
