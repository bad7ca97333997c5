#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and compiles
# the app's, Capacitor's and the AARs' resources with aapt into target/app.apk and R.java sources.
set -e
cd "$(dirname "$0")/../.."
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
mkdir -p target/classes target/r target/aar
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -f "$dir/res/values/values.xml" ]; then
    sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|; s|<id name=|<item type="id" name=|g' "$dir/res/values/values.xml"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res") && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
