#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the classpath, compiles the app's and
# the AARs' resources with Debian's aapt into target/resources.ap_ (read by Robolectric), and
# compiles the libraries' R classes. The app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/gen"

# AARs: classes.jar and libs/*.jar into the main or test output folder.
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for a in "$t"/aars/"$scope"/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$out"
      done
      # aapt v1 reads no aapt2-only syntax: rewrite it in the unpacked copy.
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/"\@id\//"\@+id\//g;'
    fi
    if [ "$scope" = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# One aapt run over the app's res (first, so it wins) and every library's.
first=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --custom-package "$first" --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${res[@]}" \
  -J "$t/gen" -F "$t/resources.ap_"
find "$t/gen" -name R.java > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"
