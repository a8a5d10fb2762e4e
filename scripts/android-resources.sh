#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar
# (classes into target/classes, test-only ones into target/test-classes) and runs Debian's aapt
# over the app's, Capacitor's and the AARs' resources, giving the R classes and target/resources.ap_.
# Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android

unpack() { # $1: aar, $2: folder its classes go to
  local name x
  name=$(basename "$1" .aar)
  x="$t/aar/x/$name"
  unzip -q -o "$1" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  # support-compat (Parse's notifications) only adds classes: its resources clash with androidx core's.
  if [ "$2" = "$t/classes" ] && [[ $name != support-compat-* ]] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 rejects the short <id name="x"/> form that aapt2-made AARs use.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$x/res")
    packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
  fi
}

for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do
  [ -e "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  -A src/main/assets -A "$capacitor/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$packages"
