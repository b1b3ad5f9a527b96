#!/usr/bin/env bash
# The Android part of the build that Maven cannot do itself (pom.xml calls it in the generate-sources phase):
# unpacks the AAR libraries onto the classpath, compiles the AIDL, has aapt produce R and resources.ap_,
# writes BuildConfig and the configuration for Robolectric.
set -euo pipefail
ROOT=${1:-.}
T="$ROOT/target"
PKG=cz.eltelio.halberstat.waiter
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN_R="$T/generated-sources/r"
GEN_AIDL="$T/generated-sources/aidl"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$GEN_R" "$GEN_AIDL" "$T/assets"

# unpacks the classes of an AAR ($1) into a directory ($2); META-INF/services files are merged, not overwritten
unpack() {
    local aar=$1 out=$2 dir="$T/aar/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        local tmp="$dir/jar" && rm -rf "$tmp" && mkdir -p "$tmp" && unzip -q -o "$jar" -d "$tmp"
        if [ -d "$tmp/META-INF/services" ]; then
            mkdir -p "$out/META-INF/services"
            for s in "$tmp"/META-INF/services/*; do
                cat "$s" >> "$out/META-INF/services/$(basename "$s")"
            done
            rm -rf "$tmp/META-INF/services"
        fi
        cp -r "$tmp"/. "$out"/ && rm -rf "$tmp"
    done
}

rm -rf "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

find "$ROOT/stubs/aidl" -name '*.aidl' -exec aidl --lang=java -I"$ROOT/stubs/aidl" -o "$GEN_AIDL" {} \;

RES=(-S "$ROOT/src/main/res")
PACKAGES=()
for dir in "$T"/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] && [ -f "$T/aars/main/$(basename "$dir").aar" ] || continue
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -J "$GEN_R" -F "$T/resources.ap_"

VERSION=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$ROOT/src/main/AndroidManifest.xml")
mkdir -p "$GEN_R/${PKG//.//}"
cat > "$GEN_R/${PKG//.//}/BuildConfig.java" <<EOF
package $PKG;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$PKG";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "$VERSION";
}
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath "$ROOT/src/main/AndroidManifest.xml")
android_merged_assets=$(realpath "$T/assets")
android_resource_apk=$(realpath "$T/resources.ap_")
android_custom_package=$PKG
EOF
