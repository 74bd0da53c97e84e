#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources, once target/aar/ holds each AAR: unpacks them,
# puts their classes on the class path (target/classes), compiles the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_ (the apk that Robolectric loads) and
# writes the AARs' R classes. The app's own R is the hand-written R.java.
set -e
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/aapt
mkdir -p "$out/classes" "$gen"

res=(-S src/main/res)
packages=
for aar in "$out"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages=${packages:+$packages:}$package
    fi
done

aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$gen" -m --extra-packages "$packages"
rm -f "$gen/com/draronor/app/R.java"
