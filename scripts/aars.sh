#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars on the class paths (main AARs into target/classes,
# test AARs into target/test-classes), then links the app's resources with every AAR's res/ into
# target/app.ap_ and writes R for the app and each library package to target/generated-sources/r.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            # unzip exits 11 when a jar holds nothing but META-INF, as support-v4's does.
            unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/app.ap_"
