#!/bin/sh
# Unpacks the aar dependencies into the class path, compiles the resources with aapt into R and
# the resource apk, and builds the native library of src/main/c/ with gcc.
set -e
mkdir -p target/generated-sources/r target/classes target/native src/main/assets stubs
RES=""; PKGS="com.calravio.pickitcommon:com.pelratia.gallery"
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $RES \
  --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J target/generated-sources/r -F target/resources.ap_
if ls src/main/c/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o target/native/libImageProcessing.so src/main/c/*.c
fi
