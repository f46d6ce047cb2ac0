#!/usr/bin/env bash
# Builds the resource table and R classes with Debian's aapt: the app's res/ and each AAR's res/.
# Usage: aapt.sh <unpacked AARs> <build directory> <framework-res.apk>
set -euo pipefail
aars=$1 out=$2 framework=$3
res=() packages=()
for d in "$aars"/*/; do
  case "$d" in */monitor/|*/espresso-idling-resource/) continue;; esac
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$p" = androidx.core ] || packages+=("$p")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --rename-manifest-package com.lanvibex.smscontroller -F "$out/resources.ap_"
