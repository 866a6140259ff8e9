#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (their classes go to the class paths) and runs Debian's aapt once to make
# R for the app and every library, and the resource APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt and android-framework-res are missing: run build/install.sh" >&2; exit 1; }
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
    # AARs of the app go with the app's classes, test-only ones (androidx.test) with the test classes
    out="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && out="$T/classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ -f "$T/aars/main/$name.aar" ] && [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app-resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.ap_
android_custom_package=com.fentalio.simaid
PROPS
