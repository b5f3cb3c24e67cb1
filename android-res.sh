#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build, without Gradle or the Android SDK.
# Maven runs it in generate-sources, after maven-dependency-plugin:build-classpath wrote the path of every
# AAR to target/aars.txt. It unzips each AAR, extracts its classes into target/classes, and links the app's
# and the AARs' resources with Debian's aapt2 against framework-res.apk into target/android/resources.apk
# (read by Robolectric) and target/generated-sources/r/**/R.java (the app's R in com.prirovio.alquran and
# the R of each library package whose classes use one).
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
cd "${1:-.}"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt2 unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: $tool missing (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/android" "$T/classes"
overlays=(); packages=()
# Maven lists each dependency before its own ones; aapt2 lets a later -R override an earlier one, so walk the
# list backwards: a library then overrides what it depends on, and the app, linked last, overrides everything.
mapfile -t aars < <(tr ':' '\n' < "$T/aars.txt" | grep '\.aar$' | tac)
for aar in "${aars[@]}"; do
  group=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  dir="$T/aar-unpacked/${group}_$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # grep -c, not -q: -q would stop early and, under pipefail, fail the pipe with unzip's SIGPIPE
  if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a -c -F "${pkg//.//}/R\$" >/dev/null; then
    packages+=("$pkg")
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.flata"
    overlays+=(-R "$dir.flata")
  fi
done
aapt2 compile --dir src/main/res -o "$T/aar-unpacked/app.flata"
extra=(); if [ -d src/main/assets ]; then extra+=(-A src/main/assets); fi
if [ ${#packages[@]} -gt 0 ]; then extra+=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
# the manifest's package is the runtime id (BuildConfig.APPLICATION_ID); the app's R stays in com.prirovio.alquran.
aapt2 link -o "$T/android/resources.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R "$T/aar-unpacked/app.flata" --auto-add-overlay --custom-package com.prirovio.alquran \
  "${extra[@]}" --java "$T/generated-sources/r"
