#!/usr/bin/env bash
# Unpacks the app's Android libraries (AARs) and links all resources with Debian's aapt (v1):
# each AAR's classes go to target/classes, R.java for com.w38s and every library package goes to
# target/generated-sources/r, and the linked resources to target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAR_DIR=target/aar
OUT=target/aar-unpacked
mkdir -p "$OUT" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$AAR_DIR"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$OUT/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 does not know the <id> tag that newer libraries write
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d target/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$extra"
