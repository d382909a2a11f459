#!/usr/bin/env bash
# Puts each AAR's classes on the class path (Maven leaves AARs off it) and, for the main scope, has
# Debian's aapt make R from the app's resources and every AAR's resources.
# Usage: tools/aars.sh main FRAMEWORK_RES_APK | tools/aars.sh test   (run from the project root by Maven)
set -euo pipefail
cd "$(dirname "$0")/.."
scope=$1
t=target
out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
work=$t/aar-work/$scope
rm -rf "$work"; mkdir -p "$work" "$out"

# unzip's exit 11 means nothing matched, which is not an error.
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }

add_jar() {
  local jar=$1 tmp=$work/jar
  rm -rf "$tmp"; mkdir -p "$tmp"
  uz "$jar" -d "$tmp"
  # Service files are appended, not overwritten, so each library's entries stay.
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$out/META-INF/services"
    for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$out/META-INF/services/$(basename "$s")"; echo >> "$out/META-INF/services/$(basename "$s")"; done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -r "$tmp"/. "$out"/
}

res_dirs=(); packages=()
for aar in "$t"/aars/"$scope"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  # A test AAR that the main scope has already unpacked is left alone.
  [ "$scope" = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
  d=$work/$name; mkdir -p "$d"
  uz "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$d"
  [ -f "$d/classes.jar" ] && add_jar "$d/classes.jar"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && add_jar "$j"; done
  if [ "$scope" = main ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt (v1) reads neither <id name="x"/> nor the API 31 attr android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_dirs+=(-S "$d/res")
    fi
  fi
done

if [ "$scope" = main ]; then
  fw=$2
  mkdir -p $t/generated-sources/r
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$fw" \
    -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/app.ap_
fi
