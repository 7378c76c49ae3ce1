#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (v1) against the framework-res.apk, next to the
# resources of every AAR the build copied into target/aars. It leaves:
#   target/classes               the AARs' classes (classes.jar and libs/*.jar unpacked)
#   target/generated-sources/r   the libraries' R classes (the app keeps its own R.java)
#   target/resources.ap_         the compiled resources and assets, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar $T/libres $T/pubres $T/generated-sources/r $T/rtmp
mkdir -p $T/aar $T/libres $T/pubres/values $T/generated-sources/r $T/rtmp $T/classes
packages=()
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" $T/libres/$name
    # aapt v1 takes neither <id name="x"/> nor a format on a re-declared android: attr
    find $T/libres/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    resdirs+=(-S $T/libres/$name)
  fi
done
# pin every resource that res/ defines to the id the app's R.java gives it
java build/PublicIds.java src/main/java/com/dranodex/scosche/rhythmsync/R.java src/main/res src/main/java > $T/pubres/values/public.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S $T/pubres -S src/main/res "${resdirs[@]}" -A src/main/assets -I "$FRAMEWORK" \
  --extra-packages "$extra" -J $T/rtmp -F $T/resources.ap_
rm -rf $T/rtmp/com/dranodex
cp -r $T/rtmp/. $T/generated-sources/r/
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dranodex.scosche.rhythmsync
PROPS
# the test libraries' AARs (androidx.test) only give classes, for surefire's class path
rm -rf $T/test-aar-classes; mkdir -p $T/test-aar-classes
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > $T/test-aar.jar && unzip -q -o $T/test-aar.jar -x 'META-INF/*' -d $T/test-aar-classes
done
rm -f $T/test-aar.jar
