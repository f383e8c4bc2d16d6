#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and compiles the app's resources with theirs (Debian's aapt):
# R sources for the app and each library package, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$aars/test/classes" "$target/generated-sources/r"

res_args=()
packages=(com.galnedex.contacts)
for aar in "$aars"/main/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
    fi
done
for aar in "$aars"/test/*.aar; do
    unzip -qo -p "$aar" classes.jar > "$aars/test/classes.jar"
    unzip -qo "$aars/test/classes.jar" -d "$aars/test/classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
