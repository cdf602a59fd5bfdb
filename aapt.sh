#!/usr/bin/env bash
# Run by the build (pom.xml) with Capacitor's src/main as $1: unpacks each AAR and puts its classes on
# the class path, then aapt compiles the app's, Capacitor's and the AARs' res into target/resources.ap_
# and writes the libraries' R classes; the app's own R is checked in (res/values/public.xml pins it).
# Robolectric's own AARs go onto the test class path.
set -e
cap=$1
[ -d "$cap" ] || npm ci
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes target/test-classes/com/android/tools
res=; pkgs=com.getcapacitor.android
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d target/classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name=.../> tags.
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # androidx.viewpager's R is checked in.
  [ "$p" = androidx.viewpager ] || pkgs=$pkgs:$p
done
for a in target/test-aars/*.aar; do unzip -p "$a" classes.jar > target/test.jar; unzip -qo target/test.jar -d target/test-classes; done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I target/android-all-14-robolectric-10818077.jar -S src/main/res -S "$cap/res" $res \
  -A "$cap/assets" -J target/generated-sources/r -F target/resources.ap_ --extra-packages $pkgs
rm target/generated-sources/r/com/lantelio/islamic/R.java
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lantelio.islamic\n' \
  "$PWD/src/main/AndroidManifest.xml" "$cap/assets" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
