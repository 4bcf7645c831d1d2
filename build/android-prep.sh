#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: puts the classes of the Android libraries
# (AARs, copied by maven-dependency-plugin) on the class path, and makes R and the resource
# package with Debian's aapt.   Usage: build/android-prep.sh main|test
set -euo pipefail
cd "$(dirname "$0")/.."
scope=$1
out=target/classes
[ "$scope" = test ] && out=target/test-classes
mkdir -p "$out"
for aar in $(find target/aar/$scope -name '*.aar' | sort); do
  dir=target/aar-unpacked/${aar#target/aar/}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
[ "$scope" = test ] && exit 0
# A library's resources come before those of the libraries it depends on.
res=()
for lib in design appcompat-v7 recyclerview-v7 transition coordinatorlayout cardview-v7 support-compat; do
  res+=(-S "$(find target/aar-unpacked -type d -path "*/$lib/*/res" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.transition:android.support.coordinatorlayout:android.support.v7.cardview:android.support.compat \
  -J target/generated-sources/r -F target/app-resources.ap_
