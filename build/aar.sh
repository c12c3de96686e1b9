#!/bin/bash
# Maven puts no AAR on a class path: unpack the AARs that maven-dependency-plugin copied into
# target/aar, put their classes into target/classes, and build R classes and the resource APK
# with aapt for the app and every library (see ../shared/BUILD.md).
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # Debian's aapt v1 reads neither <id name=../> nor android:lStar (API 31; framework-res is API 29).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|android:lStar|android_lStar|g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
