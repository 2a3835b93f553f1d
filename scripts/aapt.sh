#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR that copy-dependencies put in aar/main and aar/test,
# puts its classes on the class paths (target/classes, target/test-aar-classes), then has aapt
# write R for the app and every AAR package, and the resource apk that Robolectric reads.
# $1: the project folder; $2: the framework-res.apk to link against.
set -eu
mkdir -p classes test-aar-classes generated-sources/r
for kind in main test; do
  into=classes
  [ $kind = test ] && into=test-aar-classes
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d $into -x 'META-INF/*'; fi
    done
  done
done
args=()
pkgs=()
for dir in aar/main/*/; do
  if [ -d "${dir}res" ]; then
    args+=(-S "${dir}res")
    # aapt 1 does not know the <id name="x"/> shorthand of newer AARs.
    sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "${dir}"res/values*/*.xml
  fi
  pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -I "$2" \
  -S "$1/src/main/res" "${args[@]}" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
