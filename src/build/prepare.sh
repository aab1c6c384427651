#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the classpath (target/classes; androidx.test's on target/test-classes),
# makes R.java and target/app.ap_ with Debian's aapt, and builds native-lib with g++.
# Arguments: the JDK folder (for jni.h) and the folder for libnative-lib.so.
set -euo pipefail
jdk=$1 native=$2
x=target/aar-unpacked gen=target/generated-sources/r
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$native" target/classes target/test-classes
res=() pkgs=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $name in
    androidx.test.*) unzip -qo "$dir/classes.jar" -d target/test-classes; continue ;;
    *) unzip -qo "$dir/classes.jar" -d target/classes ;;
  esac
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr of a declare-styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F target/app.ap_
g++ -shared -fPIC -O2 -pthread -I"$jdk/include" -I"$jdk/include/linux" \
  src/main/cpp/native-lib.cpp -o "$native/libnative-lib.so"
