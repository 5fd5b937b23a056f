#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes, test-only ones to target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and the R classes, and writes the
# test_config.properties that tells Robolectric where they are.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/test-aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

unpack() { # aar, classes dir
    local dir="$T/${AAR_DIR:-aar}/$(basename "$1" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do AAR_DIR=test-aar unpack "$a" "$T/test-classes"; done

# Two fixes aapt v1 needs in Instabug's own resources.
sed -i 's/<string name="instabug_str_bugreport_file_size_limit_warning_message"/& formatted="false"/' \
    "$T"/aar/instabug-core-*/res/values-fi/values-fi.xml
find "$T"/aar/instabug-*/res -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

packages=""
resdirs=()
for dir in "$T"/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages${packages:+:}$pkg"
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$packages" \
    -S src/main/res "${resdirs[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.zalterio
PROPS
