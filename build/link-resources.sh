#!/usr/bin/env bash
# Build step run by Maven after the AARs are copied to target/aars: unpacks their classes onto the
# class path and links the app's, Capacitor's and the AARs' resources and assets with aapt v1.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 links against framework-res 29: folders for API 30 and later are left out.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # aapt v1 rejects <id name=…/>, and framework-res 29 has no android:lStar: a local attr keeps the
  # R field that androidx.core reads.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  resources+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A src/main/assets -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
# The app's own R stays the checked-in one.
rm "$target/generated-sources/r/com/elreren/wallet/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.elreren.wallet
PROPERTIES
