#!/usr/bin/env bash
# Run by Maven (antrun) before compiling: unpacks each AAR of the class path, puts its jars on the class paths that
# kotlinc and surefire get, and links the resources with aapt (R.java of the libraries, resources.apk for Robolectric).
# $1 = Maven's compile class path, $2 = Maven's test class path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd); out=$base/target/android; mkdir -p "$out/aar" "$out/assets" "$out/config/com/android/tools"
unpack() { # $1 = folder of AARs (copied by the dependency plugin): prints the jars of each, one a line
  local a d j
  for a in "$1"/*.aar; do
    d=$out/aar/$(basename "$a" .aar)
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then echo "$j"; fi; done
  done
}
{ echo "$1"; unpack "$out/aars-main"; } | paste -sd: > "$out/main.cp"
{ echo "$2"; unpack "$out/aars-test"; } | paste -sd: > "$out/test.cp"
{ unpack "$out/aars-test"; echo "$out/config"; } | paste -sd, > "$out/test.jars"
# Resources of the compile-scope AARs, fixed for aapt v1.
res=(); pkgs=()
for p in "$out"/aars-main/*.aar; do
  d=$out/aar/$(basename "$p" .aar)
  if [ -d "$d/res" ]; then
    [ -f "$d/.fixed" ] || { find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +; touch "$d/.fixed"; }
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
gen=$base/target/generated-sources/aapt; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.apk"
# The hand-written R classes stay the only R of their packages.
rm -f "$gen/com/taltetia/motorista/R.java" "$gen/com/taltetia/core/R.java" "$gen/com/taltetia/platform/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.taltetia.motorista\n' \
  "$out/resources.apk" "$base/src/main/AndroidManifest.xml" "$out/assets" > "$out/config/com/android/tools/test_config.properties"
