#!/usr/bin/env bash
# Run by Maven (see pom.xml). Unpacks the AARs that maven-dependency-plugin copied under target/.
#   main <framework-res.apk>: puts each AAR's classes on the class path (target/classes), then
#        makes R (target/generated-sources/r) and the resource APK that Robolectric loads
#        (target/alertable.ap_) with aapt from src/main/res, stubs/res and each AAR's res.
#   test: puts the test-scope AARs' classes into target/test-classes.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target

unpack() { # $1: folder holding one copied AAR; unpacks it into $1/x once
  local dir=$1 aar
  aar=$(ls "$dir"/*.aar)
  if [ ! -d "$dir/x" ]; then
    mkdir -p "$dir/x"
    (cd "$dir/x" && jar xf "$aar")
    # aapt v1 reads <id name="x"/> in values as an error; it takes the <item> form.
    if [ -d "$dir/x/res" ]; then
      find "$dir/x/res" -name '*.xml' -path '*values*' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
}

classes_into() { # $1: AAR folder, $2: class output folder
  mkdir -p "$2"
  for jar in "$1"/x/classes.jar "$1"/x/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
  rm -rf "$2/META-INF"
}

case "$1" in
  main)
    framework=$2
    res=(-S "$base/src/main/res" -S "$base/stubs/res")
    packages=com.androidadvance.topsnackbar
    for dir in "$target"/aar/*/; do
      dir=${dir%/}
      unpack "$dir"
      classes_into "$dir" "$target/classes"
      [ -d "$dir/x/res" ] && res+=(-S "$dir/x/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      packages="$packages:$pkg"
    done
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
      -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
      -F "$target/alertable.ap_" --extra-packages "$packages"
    ;;
  test)
    for dir in "$target"/aar-test/*/; do
      [ -d "$dir" ] || continue
      dir=${dir%/}
      unpack "$dir"
      classes_into "$dir" "$target/test-classes"
    done
    ;;
esac
