#!/usr/bin/env bash
# Build step run by Maven in generate-sources, after dependency:copy. Unpacks the AndroidX AARs and
# jars from target/libs into target/classes (and Robolectric's AARs from target/test-libs into
# target/test-classes), writes the manifest with the build's time stamp, and runs Debian's aapt
# once over the app's and the libraries' resources: target/resources.ap_ and the libraries' R
# classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r

unjar() { unzip -qo "$1" -x module-info.class 'META-INF/versions/*' -d "$2"; }

res=() packages=()
for dir in libs test-libs; do
    out=$t/classes
    [ $dir = test-libs ] && out=$t/test-classes
    for jar in $t/$dir/*.jar; do [ -e "$jar" ] && unjar "$jar" $out; done
    for aar in $t/$dir/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$jar" ] && unjar "$jar" $out; done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -d "$d/res" ]; then
            # aapt 1 reads no <id name=".."/>, nor attributes newer than framework-res (API 29).
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res+=(-S "$d/res")
        fi
    done
done

sed "s/@BUILD_STAMP@/$(date -u +%Y%m%d-%H%M)/" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -I $framework \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
rm -f $t/generated-sources/r/com/calvedex/bbs/R.java
