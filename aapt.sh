#!/bin/bash
# Unpacks the AARs that Maven copied to target/deps onto the class path, then links the app's,
# Capacitor's and the AARs' resources and assets with Debian's aapt into target/res.apk, writing
# R.java for the library packages. The app keeps its own src/main/java/com/sydelia/app/R.java.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar gen assets && mkdir -p aar gen classes assets
res=() pkgs=com.getcapacitor.android
for a in deps/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt1 knows no <id name=...> tag.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
cp -r ../src/main/assets/. $cap/assets/. assets
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S $cap/res "${res[@]}" -A assets -F res.apk -m -J gen --extra-packages $pkgs
rm gen/com/sydelia/app/R.java
