#!/usr/bin/env bash
# Run by pom.xml, as no Android build runs here. "main": unpacks the app's AARs, puts their
# classes beside the app's, makes R and the compiled resources with aapt and tells Robolectric
# where they lie. "test": puts the classes of the test-scope AARs beside the tests.
set -euo pipefail
t=target
mkdir -p $t/aar/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
if [ "$1" = test ]; then
    for a in $t/aar/test/*.aar; do
        unzip -qo "$a" classes.jar -d $t/aar/x && unzip -qo $t/aar/x/classes.jar -d $t/test-classes
    done
    exit 0
fi
res=(-S src/main/res)
packages=()
for a in $t/aar/main/*.aar; do
    d=$t/aar/unpacked/$(basename "$a" .aar)
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt v1 rejects a format on an android: attr as a second definition (constraintlayout)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    res+=(-S "$d/res")
    packages+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=sk.talberel.babygames
END
