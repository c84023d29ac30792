#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, which
# Maven puts on every class path) and links the app's resources with each library's into
# target/app.ap_, writing R.java for the app and every library to target/generated-sources/r.
set -e
cd "$(dirname "$0")"
top=$PWD/target
rm -rf "$top/aar-x" "$top/generated-sources/r"
mkdir -p "$top/aar-x" "$top/classes" "$top/generated-sources/r"
res=() packages=()
for aar in "$top"/aar/*.aar; do
    dir=$top/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$top/classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf "$top/classes/META-INF"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J "$top/generated-sources/r" -F "$top/app.ap_"
