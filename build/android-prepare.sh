#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for, in generate-sources:
# unpacks each AAR that maven-dependency-plugin copied to target/aar, puts its classes on the
# class path (target/classes), and runs Debian's aapt over the app's and the libraries' resources
# to make R for each package and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither aapt2's short <id name="x"/> nor attributes newer than its
        # framework-res (API 29), such as android:lStar (API 31).
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<id name="\([^"]*\)" />|<item type="id" name="\1"/>|g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# SwitchCompat reads ColorStateListItem_android_lStar, which aapt v1 cannot make: give it the
# index of ColorStateListItem_lStar, the same attribute under the library's own name.
find "$target/generated-sources/r" -name R.java | while read -r r; do
    grep -q 'ColorStateListItem_lStar' "$r" || continue
    index=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$r" | head -n 1)
    sed -i "s|\(public static final int ColorStateListItem_lStar *=\)|public static final int ColorStateListItem_android_lStar=$index;\n        \1|" "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.lorrizo.drive
EOF
