#!/usr/bin/env bash
# Does for Maven what the Android build would: puts each copied AAR's classes on a class path,
# makes R and the resource apk with Debian's aapt, tells Robolectric where they are, and builds
# the native library fftutils with gcc.
# Arguments: the build directory, aapt's framework-res.apk, the JDK's home (for jni.h).
set -euo pipefail
target=$1 framework=$2 jdk=$3
aar=$target/aar
rm -rf "$aar/x" && mkdir -p "$aar/x"
res=() packages=() all=()
for kind in main test; do
    jars=()
    for file in "$aar/$kind"/*.aar; do
        dir=$aar/x/$(basename "$file" .aar)
        unzip -q "$file" -d "$dir"
        jars+=("$dir/classes.jar")
        if [ -d "$dir/res" ]; then
            # Debian's aapt is API 29: it knows neither <id name=.../> in values nor android:lStar.
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's/<id name=("[^"]*") *\/>/<item type="id" name=\1\/>/g' \
                -e 's/ android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
    (IFS=:; echo -n "${jars[*]}") > "$aar/$kind.classpath"
    all+=("${jars[@]}")
done
# Surefire splits its additional class path elements at commas.
(IFS=,; echo -n "${all[*]}") > "$aar/surefire.classpath"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r" "$target/classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.soldavan.tuner
EOF

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/fftutils.c \
    -lfftw3 -lm -o "$target/native/libfftutils.so"
