#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (see pom.xml): puts the AARs' classes on the class paths,
# makes R and the resource apk with aapt, and writes Robolectric's test_config.properties.
# Needs Debian's aapt, android-framework-res and unzip. Env: AAR_DIR, R_DIR, OUT, FRAMEWORK_RES.
set -e
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$R_DIR"
for kind in main test; do
  dest="$OUT/classes"; [ $kind = test ] && dest="$OUT/test-classes"
  for aar in "$AAR_DIR"/$kind/*.aar; do
    d="$AAR_DIR/unpacked/$kind/$(basename "$aar" .aar)"
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; fi
    done
  done
done
res=(); pkgs=()
for d in "$AAR_DIR"/unpacked/main/*; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" -J "$R_DIR" --custom-package com.example.gmwebview --extra-packages "$extra" -F "$OUT/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.gmwebview\n' \
  "$PWD/src/main/AndroidManifest.xml" "$OUT/resources.ap_" > "$OUT/test-classes/com/android/tools/test_config.properties"
