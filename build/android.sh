#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin has copied every AAR into
# target/aar. Unpacks each and puts each AAR's classes on the class path (target/classes), compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_, compiles the R classes that aapt
# writes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools
rm -rf $t/r-src && mkdir -p $t/r-src

res_args=(-S src/main/res)
packages=()
rm -rf $t/aar-unpacked
for aar in $t/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)/
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ]; then
        # Debian's aapt predates the <id name=".."/> shorthand, and its framework (API 29) has no
        # android:lStar.
        find "${dir}res" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
            -e 's|<attr name="android:lStar"/>||; s|android:lStar="[^"]*"||' {} +
        res_args+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
    fi
done

rm -rf $t/classes/META-INF/versions $t/classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -m -J $t/r-src \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I $framework \
    --extra-packages "$extra" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r-src -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.deepledger
PROPS
