#!/usr/bin/env bash
# Development helper: links resources and compiles src/main/java (+ stubs/otpview) with javac into
# a private folder, printing every error. Usage: scripts/dev-compile.sh OUT_DIR [path-filter-regex]
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=${1:?out dir}; FILTER=${2:-.}
mkdir -p "$OUT/r" "$OUT/classes"
[ -d target/aar ] || mvn -B -q generate-sources >/dev/null
res_args=(); packages=()
for dir in target/aar-unpacked/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res"); packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" -F "$OUT/resources.ap_" --extra-packages "$extra" || exit 1
CP="target/classes:$(ls ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar)"
for j in $(find ~/.m2/repository -name '*.jar' -path '*androidx*annotation*' -o -name 'collection-1.1.0.jar' -o -name 'core-common-2.1.0.jar' -o -name 'lifecycle-common*2.3.1.jar' -o -name 'kotlin-stdlib*1.4.31.jar' -o -name 'okhttp-3.10.0.jar' -o -name 'okio-1.14.0.jar' -o -name 'disklrucache-4.12.0.jar' -o -name 'annotations-4.12.0.jar' -o -name 'firebase-encoders-17.0.0.jar' -o -name 'firebase-annotations-16.0.0.jar' | grep -v sources); do CP="$CP:$j"; done
find src/main/java stubs/otpview "$OUT/r" -name '*.java' > "$OUT/sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -cp "$CP" -d "$OUT/classes" @"$OUT/sources.txt" 2>&1 | grep -E "^(src|stubs)/" | grep -E "$FILTER"
