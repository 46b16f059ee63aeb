#!/bin/bash
# Hands the Android AARs to the Maven build and compiles the app's resources with Debian's aapt:
# each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, its res/ is compiled
# with src/main/res (test-only AARs' classes go to target/test-classes), R.java for the app and for each AAR's package goes to
# target/generated-sources/r, and the resource package that Robolectric loads to target/resources.ap_.
set -euo pipefail
T="$1"; FRAMEWORK="$2"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r"
res_args=(); packages=()
for file in "$T"/aar/*.aar; do
  aar="${file%.aar}"
  if [ ! -f "$aar/.unpacked" ]; then
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar" && rm -rf META-INF)
    done
    touch "$aar/.unpacked"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
# test-only AARs (androidx.test, which Robolectric needs): their classes go to target/test-classes
mkdir -p "$T/test-classes"
for file in "$T"/aar-test/*.aar; do
  [ -f "$file" ] || continue
  (cd "$T/test-classes" && unzip -o -q "$file" classes.jar -d "$T/aar-test" && jar xf "$T/aar-test/classes.jar" && rm -rf META-INF)
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.brivevio.caster
PROPS
