#!/usr/bin/env bash
# Links the app's resources with those of every unzipped AAR by Debian's aapt 1: writes R.java for
# com.pririlix.dorrevan and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
root="$1"; aars="$2"; out="$3"
mkdir -p "$out/generated-sources/r"
res=(-S "$root/src/main/res")
for d in "$aars"/*/res; do res+=(-S "$d"); done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" \
  --extra-packages "$(paste -sd: "$aars/packages.txt")" \
  -F "$out/resources.ap_"
