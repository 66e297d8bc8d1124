#!/usr/bin/env bash
# Unzips each AAR in $1 into a folder of its name, makes its res readable to Debian's aapt 1
# (no <id name="x"/> tag), and lists the AARs' manifest packages in $1/packages.txt.
set -euo pipefail
cd "$1"
: > packages.txt
for aar in *.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] || (cd "$dir" && mkdir -p empty && jar cf classes.jar -C empty .)
  if [ -d "$dir/res" ]; then
    { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> packages.txt
  fi
done
