#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes to target/aar-classes, res/ to aapt) and runs Debian's aapt
# over the app's manifest and resources: R for the app's and the libraries' packages, the binary
# resources for Robolectric, and Robolectric's test_config.properties.
# Usage: build/resources.sh <file listing the dependency paths in order, ':'-separated>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resdirs=() packages=()
for aar in $(tr ':' '\n' < "$1" | grep '\.aar$'); do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
    done
    [ -d "$dir/res" ] || continue
    # aapt 1 reads no aapt2 syntax: plain <id>, format= on android: attrs, API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    # Declares the library's ids first, so that its layouts may name them before they are defined.
    if [ -s "$dir/R.txt" ]; then
        { echo '<resources>'
          awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt"
          echo '</resources>'; } > "$dir/res/values/aar-ids.xml"
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    resdirs+=(-S "$dir/res")
done

extra=com.st.dit.etnamodule:com.st.dit.etnablemodule
for p in "${packages[@]}"; do extra=$extra:$p; done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.st.dit.stbletoolbox
PROPS
