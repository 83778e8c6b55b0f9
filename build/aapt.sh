#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR under Debian's aapt: makes R for the app
# and for each library package, the resource apk Robolectric reads, and puts the AARs' classes on the
# class path (target/classes). Called by pom.xml in generate-sources with the build directory.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] && (cd "$out/classes" && unzip -qo "$d/classes.jar")
  # aapt 1 rejects <id name="x"/> in library values files
  if [ -d "$d/res/values" ]; then
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=mic.app.gastosdecompras
PROPS
