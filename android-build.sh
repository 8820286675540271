#!/usr/bin/env bash
# Does the Android part of the build that Gradle would: installs Capacitor from npm, unpacks the
# AARs that Maven copied to target/aar (their classes into target/classes, where compile and tests
# see them) and links every resource with Debian's aapt into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/public $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/public/values $T/generated-sources/r
res=() packages=()
for aar in $T/aar/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # This aapt (API 29) rejects aapt2's <id name=…/> tag and doesn't know android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
done
# Pins the ids of the committed R.java, so that they are the ids in the built table.
{
    echo '<resources>'
    awk '/class [a-z]+ \{/ { type = $(NF - 1) }
        /static int/ { split($NF, f, /[=;]/); name = f[1]; if (type == "style") gsub(/_/, ".", name)
            printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, f[2] }' src/main/java/sr/parkpay/enforcement/R.java
    echo '</resources>'
} > $T/public/values/public.xml
# R is generated for Capacitor and the libraries only: the app's own R.java is committed.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S $T/public -S src/main/res -S $CAP/res "${res[@]}" -A src/main/assets -A $CAP/assets \
    -m -J $T/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
