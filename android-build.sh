#!/usr/bin/env bash
# Run by pom.xml in generate-sources, with the compile class path as $1. Maven puts no AAR on a
# class path, so this unzips each AAR's classes into target/classes, compiles the resources with
# aapt into target/app.ap_ (the package Robolectric loads) and compiles the R classes and
# Cordova's framework (cordova-android from npm, see package.json) beside them.
set -e
t=target
[ -d node_modules/cordova-android ] || npm install --no-audit --no-fund
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
res=()
packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt takes ids only as <item type="id" .../>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes -cp "$1:$t/classes" \
  $(find $t/r node_modules/cordova-android/framework/src -name '*.java')
