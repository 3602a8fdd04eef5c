#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path: this unpacks each AAR's
# classes.jar (main ones into target/classes, Robolectric's test ones into target/test-classes),
# lets Debian's aapt build R for the app and for every AAR package from their resources, packs
# the resource apk and writes the test_config.properties that Robolectric reads it from.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for aar in "$t"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/x/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
        if [ $kind = main ] && [ -d "$d/res" ]; then
            # Debian's aapt (v1) does not know <id name="…"/>.
            find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.zensatra.demo
PROPS
