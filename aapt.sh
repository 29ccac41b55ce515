#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar into target/classes, then builds the app's
# resources, with Capacitor's and the AARs', into target/res.apk and every R class into target/gen.
set -e
cd target
rm -rf gen aars && mkdir -p gen classes aars
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S $cap/res" pkgs=com.getcapacitor.android
for f in aar/*; do
  case $f in *.jar) unzip -qo $f -d classes; continue;; esac
  d=aars/$(basename $f .aar) && unzip -qo $f -d $d && unzip -qo $d/classes.jar -d classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] || continue
  # aapt knows neither API 31's lStar nor the <id> tag
  find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res" pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A ../src/main/assets -A $cap/assets \
  --extra-packages $pkgs -J gen -F res.apk
