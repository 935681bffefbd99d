#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, links the app's and the libraries' resources with Debian's
# aapt into R.java and target/minesweeper.ap_, and tells Robolectric where these are.
set -euo pipefail
t=$PWD/target
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    rm "$aar"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$t/classes"
        # Two AARs ship the same module file name: keep each under its own.
        for m in $(unzip -Z1 "$jar" | grep 'kotlin_module$'); do
            mv "$t/classes/$m" "$t/classes/META-INF/$(basename "$d")-$(basename "$m")"
        done
    done
    if [ -d "$d/res" ]; then
        # Rewrites that let aapt v1 read resources written by newer tools.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I "$t/framework/android-all-14.jar" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/minesweeper.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/minesweeper.ap_
android_custom_package=com.ixnenor.minesweeper
EOF
