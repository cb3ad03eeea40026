#!/bin/sh
# Run by Maven (pom.xml) after it copied the support library AARs to target/aar-files: unpacks
# them, puts their classes in target/classes (Robolectric's own AARs in target/test-classes), which
# are on the class paths, and has aapt make R and target/resources.ap_ from the app's and the AARs'
# resources.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=""
pkgs=""
for a in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case "$d" in */androidx.test*) c=$t/test-classes ;; *) c=$t/classes ;; esac
  unzip -qo "$d/classes.jar" -d "$c"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
