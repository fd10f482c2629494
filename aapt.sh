#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars
# and target/test-aars, puts their classes on the class path, and has Debian's aapt write R.java
# (app and libraries) and the resource package target/resources.ap_ that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar $t/test-aar $t/generated-sources/r
mkdir -p $t/aar $t/test-aar $t/classes $t/test-aar-classes $t/generated-sources/r
unpack() { # aar, folder to unpack it in, folder for its classes
  local d=$2/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$3"; done
  return 0
}
for a in $t/aars/*.aar; do unpack "$a" $t/aar $t/classes; done
for a in $t/test-aars/*.aar; do unpack "$a" $t/test-aar $t/test-aar-classes; done
# The first -S wins, so the app's own resources come first, then the libraries that override others.
res=(-S src/main/res)
for n in material constraintlayout appcompat appcompat-resources fragment core; do
  for d in $t/aar/$n-[0-9]*/res; do [ -d "$d" ] && res+=(-S "$d"); done
done
pkgs=()
for d in $t/aar/*; do
  [ -d "$d/res" ] && [[ " ${res[*]} " != *" $d/res "* ]] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
